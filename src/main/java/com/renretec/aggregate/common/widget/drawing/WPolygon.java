/*
 * Draws a closed figure through the shape's points. getShape returns the java.awt.Polygon built
 * from them, which joins the last point back to the first.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Shape;

import com.renretec.aggregate.common.widget.Res;

/**
 * Closed figure through the points.
 */
public class WPolygon extends WAbstractShape
{
  public WPolygon(String name)
  {
    super(name, "polygon", Res.get().getString("wPolygon"), "gb_component_polygon", "ls_widgets_drawing");
  }
  
  @Override
  public Shape getShape()
  {
    return getPolygon();
  }
}

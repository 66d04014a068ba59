/*
 * Draws an ellipse that fills the component and ignores the points. Its size comes from the
 * component's width and height.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import com.renretec.aggregate.common.widget.Res;

/**
 * Ellipse filling the component.
 */
public class WEllipse extends WAbstractShape
{
  public WEllipse(String name)
  {
    super(name, "ellipse", Res.get().getString("wEllipse"), "gb_component_ellipse", "ls_widgets_drawing");
  }
  
  @Override
  public Shape getShape()
  {
    // The size is one less than the component's, so the outline's right and bottom edges stay on
    // the component's last pixel.
    return new Ellipse2D.Float(0, 0, getWidth() - 1, getHeight() - 1);
  }
}

/*
 * Draws an open line through the points in their order and never joins the last point back to the
 * first.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Shape;
import java.awt.geom.Path2D;

import com.renretec.aggregate.common.widget.Res;

/**
 * Open line through the points.
 */
public class WPolyline extends WAbstractShape
{
  public WPolyline(String name)
  {
    this(name, "polyline", Res.get().getString("wPolyline"));
  }
  
  /**
   * Lets a subclass supply its own key and description. The icon ID is formed from the key.
   */
  protected WPolyline(String name, String key, String description)
  {
    super(name, key, description, "gb_component_" + key, "ls_widgets_drawing");
  }
  
  @Override
  public Shape getShape()
  {
    int[] xs = getXPoints();
    int[] ys = getYPoints();
    Path2D.Float path = new Path2D.Float();
    for (int i = 0; i < Math.min(xs.length, ys.length); i++)
    {
      // The first point starts the path. With no points, the path stays empty.
      if (i == 0)
      {
        path.moveTo(xs[i], ys[i]);
      }
      else
      {
        path.lineTo(xs[i], ys[i]);
      }
    }
    return path;
  }
}

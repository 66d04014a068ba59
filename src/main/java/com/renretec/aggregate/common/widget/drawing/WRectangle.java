/*
 * Draws a rectangle that fills the component, with its corners rounded by the arc width and arc
 * height properties. These fire changes like the other shape properties.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

import com.renretec.aggregate.common.widget.Res;

/**
 * Rectangle, its corners rounded by arcWidth and arcHeight.
 */
public class WRectangle extends WAbstractShape
{
  public WRectangle(String name)
  {
    super(name, "rectangle", Res.get().getString("wRectangle"), "gb_component_rectangle", "ls_widgets_drawing");
  }
  
  @Override
  public Shape getShape()
  {
    // The arcs are 0 by default, which gives square corners. The size is one less than the
    // component's, so the right and bottom edges stay inside it.
    return new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 1, arcWidth, arcHeight);
  }

  private float arcWidth;
  private float arcHeight;
  
  public float getArcWidth()
  {
    return arcWidth;
  }
  
  public void setArcWidth(float arcWidth)
  {
    float old = this.arcWidth;
    this.arcWidth = arcWidth;
    firePropertyChange("arcWidth", old, arcWidth);
  }
  
  public float getArcHeight()
  {
    return arcHeight;
  }
  
  public void setArcHeight(float arcHeight)
  {
    float old = this.arcHeight;
    this.arcHeight = arcHeight;
    firePropertyChange("arcHeight", old, arcHeight);
  }
}

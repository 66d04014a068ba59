/*
 * Draws an arrow between the first two points. arrowSample builds a horizontal arrow of the
 * requested length from a shaft rectangle and a triangular head, and getShape rotates and moves it
 * onto the points. buildFromPolygon grows the component by the head width, and getShape offsets
 * the arrow by half that width, so the head fits inside the component.
 */
package com.renretec.aggregate.common.widget.drawing;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

import com.renretec.aggregate.common.widget.Res;

/**
 * Arrow from the first point to the second: a shaft of shaftWidth ending in a head of headWidth and
 * headLength.
 */
public class WArrow extends WAbstractShape
{
  private float shaftWidth = 10;
  private float headWidth = 20;
  private float headLength = 20;
  
  public WArrow(String name)
  {
    super(name, "arrow", Res.get().getString("wArrow"), "gb_component_arrow", "ls_widgets_drawing");
    setFilled(true);
  }
  
  /**
   * Arrow along the x axis from the origin to (length, 0), centred on the axis. A length shorter
   * than the head gives the head alone.
   */
  public static Area arrowSample(float shaftWidth, float length, float headWidth, float headLength)
  {
    // For example, a length of 50 with a head length of 20 gives a 30 long shaft. A length of 15
    // gives no shaft and a head only 15 long.
    float shaft = Math.max(length - headLength, 0);
    Area area = new Area(new Rectangle2D.Float(0, -shaftWidth / 2, shaft, shaftWidth));
    Path2D.Float head = new Path2D.Float();
    head.moveTo(shaft, -headWidth / 2);
    head.lineTo(Math.max(length, shaft), 0);
    head.lineTo(shaft, headWidth / 2);
    head.closePath();
    // The shaft and head are joined into one union, so a fill covers them as a single outline.
    area.add(new Area(head));
    return area;
  }
  
  /**
   * The arrow from the first to the second point, in component coordinates. The component is grown
   * by half the head width around the points.
   */
  @Override
  public Shape getShape()
  {
    int[] xs = getXPoints();
    int[] ys = getYPoints();
    // Fewer than two points give an empty shape. Points past the second are ignored.
    if (xs.length < 2 || ys.length < 2)
    {
      return new Area();
    }
    float length = (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
    AffineTransform tr = AffineTransform.getTranslateInstance(xs[0] + headWidth / 2, ys[0] + headWidth / 2);
    if (length > 0)
    {
      // Rotating by the vector turns the x axis toward the second point. A zero length leaves the
      // sample unrotated.
      tr.rotate(xs[1] - xs[0], ys[1] - ys[0]);
    }
    return tr.createTransformedShape(arrowSample(shaftWidth, length, headWidth, headLength));
  }
  
  @Override
  public void buildFromPolygon(java.awt.Polygon polygon)
  {
    super.buildFromPolygon(polygon);
    // For example, a base size of 43 by 18 with a head width of 20 becomes 63 by 38. A fractional
    // head width is truncated here.
    setWidth(getWidth() + (int) headWidth);
    setHeight(getHeight() + (int) headWidth);
  }
  
  public float getShaftWidth()
  {
    return shaftWidth;
  }
  
  public void setShaftWidth(float shaftWidth)
  {
    float old = this.shaftWidth;
    this.shaftWidth = shaftWidth;
    firePropertyChange("shaftWidth", old, shaftWidth);
  }
  
  public float getHeadWidth()
  {
    return headWidth;
  }
  
  public void setHeadWidth(float headWidth)
  {
    float old = this.headWidth;
    this.headWidth = headWidth;
    firePropertyChange("headWidth", old, headWidth);
  }
  
  public float getHeadLength()
  {
    return headLength;
  }
  
  public void setHeadLength(float headLength)
  {
    float old = this.headLength;
    this.headLength = headLength;
    firePropertyChange("headLength", old, headLength);
  }
}

/*
 * Holds a dial view as four fractions of the dial's frame, defaulting to the whole dial. Its plain
 * setters fire no events.
 */
package com.renretec.aggregate.common.widget.gauge;

/**
 * Part of a dial shown by a simple gauge, as fractions of the dial's frame (DialPlot.setView): the
 * whole dial is 0, 0, 1, 1; the upper half 0, 0, 1, 0.5.
 */
public class SimpleGaugeView implements Cloneable
{
  private double x;
  private double y;
  /**
   * Width and height default to 1 and x and y to 0, so a new view shows the whole dial.
   */
  private double width = 1;
  private double height = 1;
  
  public SimpleGaugeView()
  {
  }
  
  public SimpleGaugeView(double x, double y, double width, double height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
  
  public double getX()
  {
    return x;
  }
  
  public void setX(double x)
  {
    this.x = x;
  }
  
  public double getY()
  {
    return y;
  }
  
  public void setY(double y)
  {
    this.y = y;
  }
  
  public double getWidth()
  {
    return width;
  }
  
  public void setWidth(double width)
  {
    this.width = width;
  }
  
  public double getHeight()
  {
    return height;
  }
  
  public void setHeight(double height)
  {
    this.height = height;
  }
  
  @Override
  public SimpleGaugeView clone()
  {
    try
    {
      // All fields are primitives, so the shallow copy from Object.clone is a full copy.
      return (SimpleGaugeView) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // This is not reached, since the class implements Cloneable.
      throw new IllegalStateException(ex);
    }
  }
}

/*
 * Absolute placement with settable x, y and z-order. equals, hashCode and toString all use these
 * three values, so changing one while the object is a hash key makes the entry unfindable.
 */
package com.renretec.aggregate.common.widget;

/**
 * Absolute placement of a component: its top left corner in the container and its z-order (higher
 * values are painted above lower ones). The size is the component's own width and height.
 */
public class WAbsoluteConstraints extends WConstraints
{
  private int x;
  private int y;
  private int zOrder;
  
  public WAbsoluteConstraints()
  {
  }
  
  public WAbsoluteConstraints(int x, int y)
  {
    this.x = x;
    this.y = y;
  }
  
  public WAbsoluteConstraints(int x, int y, int zOrder)
  {
    this(x, y);
    this.zOrder = zOrder;
  }
  
  @Override
  public boolean isAbsolute()
  {
    return true;
  }
  
  public int getX()
  {
    return x;
  }
  
  public void setX(int x)
  {
    this.x = x;
  }
  
  public int getY()
  {
    return y;
  }
  
  public void setY(int y)
  {
    this.y = y;
  }
  
  public int getZOrder()
  {
    return zOrder;
  }
  
  public void setZOrder(int zOrder)
  {
    this.zOrder = zOrder;
  }
  
  @Override
  public WAbsoluteConstraints clone()
  {
    return (WAbsoluteConstraints) super.clone();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof WAbsoluteConstraints))
    {
      return false;
    }
    WAbsoluteConstraints o = (WAbsoluteConstraints) obj;
    // The instanceof test lets a subclass instance equal a WAbsoluteConstraints with the same
    // values.
    return x == o.x && y == o.y && zOrder == o.zOrder;
  }
  
  @Override
  public int hashCode()
  {
    // For x 10, y 20 and zOrder 1: (10 × 31 + 20) × 31 + 1 = 10231; toString then gives
    // "absolute[10,20 z1]".
    return (x * 31 + y) * 31 + zOrder;
  }
  
  @Override
  public String toString()
  {
    return "absolute[" + x + "," + y + " z" + zOrder + "]";
  }
}

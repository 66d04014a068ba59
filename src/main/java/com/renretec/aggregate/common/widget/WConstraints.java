/*
 * Abstract placement of a component in its container: subclasses tell absolute placement from grid
 * placement, and copies are made with clone.
 */
package com.renretec.aggregate.common.widget;

/**
 * Placement of a component inside its container. A container with the grid layout holds
 * WGridConstraints for its children, one with the absolute layout WAbsoluteConstraints.
 */
public abstract class WConstraints implements Cloneable
{
  /**
   * True for absolute (x, y, z-order) placement, false for grid placement.
   */
  public abstract boolean isAbsolute();
  
  @Override
  public WConstraints clone()
  {
    try
    {
      return (WConstraints) super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // This cannot happen while the class implements Cloneable; wrapping the exception lets clone
      // declare no checked exception.
      throw new IllegalStateException(ex);
    }
  }
}

/*
 * Holds a compass's heading value, its needle and rose colors and its needle type, and each setter
 * fires a property change carrying the prior value.
 */
package com.renretec.aggregate.common.widget.component;

import java.awt.Color;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WCompassContext;

/**
 * Compass: a needle pointing to a direction in degrees.
 */
public class WCompass extends WAbstractComponent
{
  private double value;
  private Color needleColor = Color.RED;
  private Color roseColor = Color.YELLOW;
  /**
   * There is no clone override, so the inherited clone copies these fields and shares the Color
   * objects with the original.
   */
  private int needleType = 0;
  
  public WCompass(String name)
  {
    super(name, "compass", WCompassContext.class, Res.get().getString("wCompass"), "gb_component_compass", "ls_widgets_compass");
    // Starts at 200 by 200 instead of the natural size.
    setWidth(200);
    setHeight(200);
  }
  
  public double getValue()
  {
    return value;
  }
  
  public void setValue(double value)
  {
    // The old value is boxed as a Double, so the base equality check compares the boxed values and
    // skips an event when the same heading is set twice.
    Object old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
  }
  
  public Color getNeedleColor()
  {
    return needleColor;
  }
  
  public void setNeedleColor(Color needleColor)
  {
    Object old = this.needleColor;
    this.needleColor = needleColor;
    firePropertyChange("needleColor", old, needleColor);
  }
  
  public Color getRoseColor()
  {
    return roseColor;
  }
  
  public void setRoseColor(Color roseColor)
  {
    Object old = this.roseColor;
    this.roseColor = roseColor;
    firePropertyChange("roseColor", old, roseColor);
  }
  
  public int getNeedleType()
  {
    return needleType;
  }
  
  public void setNeedleType(int needleType)
  {
    Object old = this.needleType;
    this.needleType = needleType;
    firePropertyChange("needleType", old, needleType);
  }
  }

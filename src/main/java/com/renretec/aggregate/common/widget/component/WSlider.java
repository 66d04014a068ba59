/*
 * Keeps a slider's settings as bean properties: the int range and value, the orientation, the tick
 * spacings and five painting or behaviour flags. Each setter stores its argument without checks
 * and fires a property change named after the property, with the old and new values. The range,
 * value and tick spacings are independent, so callers must keep the value within minimum and
 * maximum themselves.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WSliderContext;

/**
 * Slider choosing an integer value between a minimum and a maximum.
 */
public class WSlider extends WAbstractComponent
{
  private int minimum = 0;
  private int maximum = 100;
  /**
   * Starts in the middle of the default 0 to 100 range.
   */
  private int value = 50;
  private int orientation = SwingConstants.HORIZONTAL;
  /**
   * With the defaults, the range 0 to 100 holds 100 / 20 = 5 major steps, and each major step of
   * 20 holds 20 / 5 = 4 minor steps. Changing the range does not rescale these spacings.
   */
  private int majorTickSpacing = 20;
  private int minorTickSpacing = 5;
  private boolean paintTicks = true;
  private boolean paintLabels = true;
  /**
   * Off by default, so the value is not forced onto tick marks.
   */
  private boolean snapToTicks;
  private boolean inverted;
  /**
   * Unlike snapToTicks and inverted, which start false, the track, ticks and labels are all
   * painted by default.
   */
  private boolean paintTrack = true;
  
  public WSlider(String name)
  {
    // Default size 200 by 50, wide rather than tall, matching the horizontal default orientation.
    super(name, "slider", WSliderContext.class, Res.get().getString("wSlider"), "gb_component_slider", "ls_widgets_slider");
    setWidth(200);
    setHeight(50);
  }
  
  public int getMinimum()
  {
    return minimum;
  }
  
  public void setMinimum(int minimum)
  {
    Object old = this.minimum;
    this.minimum = minimum;
    firePropertyChange("minimum", old, minimum);
  }
  
  public int getMaximum()
  {
    return maximum;
  }
  
  public void setMaximum(int maximum)
  {
    Object old = this.maximum;
    this.maximum = maximum;
    firePropertyChange("maximum", old, maximum);
  }
  
  public int getValue()
  {
    return value;
  }
  
  public void setValue(int value)
  {
    // Any int is stored, including values outside minimum and maximum; the event carries the boxed
    // old and new values.
    Object old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(int orientation)
  {
    Object old = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", old, orientation);
  }
  
  public int getMajorTickSpacing()
  {
    return majorTickSpacing;
  }
  
  public void setMajorTickSpacing(int majorTickSpacing)
  {
    Object old = this.majorTickSpacing;
    this.majorTickSpacing = majorTickSpacing;
    firePropertyChange("majorTickSpacing", old, majorTickSpacing);
  }
  
  public int getMinorTickSpacing()
  {
    return minorTickSpacing;
  }
  
  public void setMinorTickSpacing(int minorTickSpacing)
  {
    Object old = this.minorTickSpacing;
    this.minorTickSpacing = minorTickSpacing;
    firePropertyChange("minorTickSpacing", old, minorTickSpacing);
  }
  
  public boolean isPaintTicks()
  {
    return paintTicks;
  }
  
  public void setPaintTicks(boolean paintTicks)
  {
    Object old = this.paintTicks;
    this.paintTicks = paintTicks;
    firePropertyChange("paintTicks", old, paintTicks);
  }
  
  public boolean isPaintLabels()
  {
    return paintLabels;
  }
  
  public void setPaintLabels(boolean paintLabels)
  {
    Object old = this.paintLabels;
    this.paintLabels = paintLabels;
    firePropertyChange("paintLabels", old, paintLabels);
  }
  
  public boolean isSnapToTicks()
  {
    return snapToTicks;
  }
  
  public void setSnapToTicks(boolean snapToTicks)
  {
    Object old = this.snapToTicks;
    this.snapToTicks = snapToTicks;
    firePropertyChange("snapToTicks", old, snapToTicks);
  }
  
  public boolean isInverted()
  {
    return inverted;
  }
  
  public void setInverted(boolean inverted)
  {
    Object old = this.inverted;
    this.inverted = inverted;
    firePropertyChange("inverted", old, inverted);
  }
    
  public boolean isPaintTrack()
  {
    return paintTrack;
  }
  
  public void setPaintTrack(boolean paintTrack)
  {
    Object old = this.paintTrack;
    this.paintTrack = paintTrack;
    firePropertyChange("paintTrack", old, paintTrack);
  }
}

/*
 * Holds a progress bar's settings: an int value with its minimum and maximum, the orientation,
 * whether the text is painted and whether the bar is indeterminate. Every setter stores its
 * argument unchecked and fires a property change named after the property. The value is not kept
 * between minimum and maximum, and minimum may be set above maximum.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WProgressBarContext;

/**
 * Progress bar: a value between a minimum and a maximum.
 */
public class WProgressBar extends WAbstractComponent
{
  private int value;
  private int minimum = 0;
  private int maximum = 100;
  /**
   * A SwingConstants orientation, horizontal by default.
   */
  private int orientation = SwingConstants.HORIZONTAL;
  private boolean stringPainted = true;
  /**
   * False by default, so a new bar shows a determinate value.
   */
  private boolean indeterminate;
  
  public WProgressBar(String name)
  {
    // Only the width is set, to 150; the height keeps whatever default the base class gives.
    super(name, "progressBar", WProgressBarContext.class, Res.get().getString("wProgressBar"), "gb_component_progressBar", "ls_widgets_progressBar");
    setWidth(150);
  }
  
  public int getValue()
  {
    return value;
  }
  
  public void setValue(int value)
  {
    Object old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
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
  
  public boolean isStringPainted()
  {
    return stringPainted;
  }
  
  public void setStringPainted(boolean stringPainted)
  {
    Object old = this.stringPainted;
    this.stringPainted = stringPainted;
    firePropertyChange("stringPainted", old, stringPainted);
  }
  
  public boolean isIndeterminate()
  {
    return indeterminate;
  }
  
  public void setIndeterminate(boolean indeterminate)
  {
    Object old = this.indeterminate;
    this.indeterminate = indeterminate;
    firePropertyChange("indeterminate", old, indeterminate);
  }
  }

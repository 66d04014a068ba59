/*
 * Holds a spinner's settings as double properties (value, minimum, maximum and step size) plus an
 * editable flag. Setters store their argument without range checks and fire a property change
 * named after the property. As a result, the value may lie outside the range or off the step grid.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WSpinnerContext;

/**
 * Spinner: a number between a minimum and a maximum, changed by steps.
 */
public class WSpinner extends WAbstractComponent
{
  private double value;
  private double minimum = 0;
  private double maximum = 100;
  /**
   * Step between values, 1 by default; zero or negative steps are not refused here.
   */
  private double stepSize = 1;
  private boolean editable = true;
  
  public WSpinner(String name)
  {
    super(name, "spinner", WSpinnerContext.class, Res.get().getString("wSpinner"), "gb_component_spinner", "ls_widgets_spinner");
    // Only the width is set, to 100; the height keeps the base default.
    setWidth(100);
  }
  
  public double getValue()
  {
    return value;
  }
  
  public void setValue(double value)
  {
    Object old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
  }
  
  public double getMinimum()
  {
    return minimum;
  }
  
  public void setMinimum(double minimum)
  {
    Object old = this.minimum;
    this.minimum = minimum;
    firePropertyChange("minimum", old, minimum);
  }
  
  public double getMaximum()
  {
    return maximum;
  }
  
  public void setMaximum(double maximum)
  {
    Object old = this.maximum;
    this.maximum = maximum;
    firePropertyChange("maximum", old, maximum);
  }
  
  public double getStepSize()
  {
    return stepSize;
  }
  
  public void setStepSize(double stepSize)
  {
    Object old = this.stepSize;
    this.stepSize = stepSize;
    firePropertyChange("stepSize", old, stepSize);
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    Object old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  }

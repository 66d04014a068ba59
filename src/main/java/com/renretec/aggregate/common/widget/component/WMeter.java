/*
 * Holds a meter component's settings as bean properties: the shown value, its minimum and maximum,
 * a units string, the dial angle and three colours. Each setter stores its argument and then fires
 * a property change named after the property, carrying the previous and the new value. No setter
 * checks ranges or nulls.
 */
package com.renretec.aggregate.common.widget.component;

import java.awt.Color;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WMeterContext;

/**
 * Meter: a needle over a dial showing a value in a range (drawn by the chart library's meter plot).
 */
public class WMeter extends WAbstractComponent
{
  /**
   * The shown value is stored as given. With the default range 0 to 100, a value of 150 stays 150,
   * because nothing in this class clamps it to minimum or maximum.
   */
  private double value;
  private double minimum = 0;
  private double maximum = 100;
  private String units = "";
  /**
   * Size of the dial's arc, 270 by default; any int is accepted.
   */
  private int meterAngle = 270;
  private Color needlePaint = Color.GREEN;
  private Color dialBackgroundPaint = Color.BLACK;
  private Color tickLabelPaint = Color.WHITE;
  
  /**
   * Registers the component under the key "meter" with WMeterContext as its context class. It also
   * passes a localized description, an icon id and a help id, then gives the component a default
   * size of 200 by 200.
   */
  public WMeter(String name)
  {
    super(name, "meter", WMeterContext.class, Res.get().getString("wMeter"), "gb_component_meter", "ls_widgets_meter");
    setWidth(200);
    setHeight(200);
  }
  
  public double getValue()
  {
    return value;
  }
  
  public void setValue(double value)
  {
    // The old value is boxed before the field changes so the event reports the previous reading.
    // Every setter below follows the same capture, assign, fire order.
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
  
  public String getUnits()
  {
    return units;
  }
  
  public void setUnits(String units)
  {
    Object old = this.units;
    this.units = units;
    firePropertyChange("units", old, units);
  }
  
  public int getMeterAngle()
  {
    return meterAngle;
  }
  
  public void setMeterAngle(int meterAngle)
  {
    Object old = this.meterAngle;
    this.meterAngle = meterAngle;
    firePropertyChange("meterAngle", old, meterAngle);
  }
  
  public Color getNeedlePaint()
  {
    return needlePaint;
  }
  
  public void setNeedlePaint(Color needlePaint)
  {
    Object old = this.needlePaint;
    this.needlePaint = needlePaint;
    firePropertyChange("needlePaint", old, needlePaint);
  }
  
  public Color getDialBackgroundPaint()
  {
    return dialBackgroundPaint;
  }
  
  public void setDialBackgroundPaint(Color dialBackgroundPaint)
  {
    Object old = this.dialBackgroundPaint;
    this.dialBackgroundPaint = dialBackgroundPaint;
    firePropertyChange("dialBackgroundPaint", old, dialBackgroundPaint);
  }
  
  public Color getTickLabelPaint()
  {
    return tickLabelPaint;
  }
  
  public void setTickLabelPaint(Color tickLabelPaint)
  {
    Object old = this.tickLabelPaint;
    this.tickLabelPaint = tickLabelPaint;
    firePropertyChange("tickLabelPaint", old, tickLabelPaint);
  }
  }

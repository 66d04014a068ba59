/*
 * Holds the settings shared by gauges drawn with the SteelSeries library: value and range,
 * threshold, title and unit texts, and visibility flags for LED, LCD and glow. It also holds log
 * scale and three library enum settings for number format, frame and background. Each setter
 * stores the value and fires a property change named exactly like the bean property.
 * WAbstractGaugeContext publishes and reflects on that same name, so renaming a getter or setter
 * breaks its context variable.
 */
package com.renretec.aggregate.common.widget.gauge;

import eu.hansolo.steelseries.tools.BackgroundColor;
import eu.hansolo.steelseries.tools.FrameDesign;
import eu.hansolo.steelseries.tools.NumberFormat;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;

/**
 * Base of the gauges drawn by the SteelSeries gauge library. The properties carry the names of the
 * library gauge's bean properties, so the runtime copies them one to one (WAbstractGaugeContext
 * lists them).
 */
public abstract class WAbstractGauge extends WAbstractComponent
{
  /**
   * Defaults: value 0 on a 0 to 100 scale, threshold midway and hidden, LED and LCD shown, a
   * linear scale, and no glow.
   */
  private double value;
  private double minValue;
  private double maxValue = 100;
  private double threshold = 50;
  private boolean thresholdVisible;
  /**
   * Texts start empty rather than null.
   */
  private String title = "";
  private String unitString = "";
  private boolean ledVisible = true;
  private boolean lcdVisible = true;
  private boolean logScale;
  private boolean glowVisible;
  private boolean glowPulsating;
  /**
   * These are enum defaults. The context's enum setter stores null here when its field text is
   * null.
   */
  private NumberFormat labelNumberFormat = NumberFormat.AUTO;
  private FrameDesign frameDesign = FrameDesign.METAL;
  private BackgroundColor backgroundColor = BackgroundColor.DARK_GRAY;
  
  public WAbstractGauge(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
    // Every gauge starts at 200 by 200. A subclass can resize after this call.
    setWidth(200);
    setHeight(200);
  }
  
  public double getValue()
  {
    return value;
  }
  
  /**
   * The field is updated before the event fires, so a listener reading the component sees the new
   * value.
   */
  public void setValue(double value)
  {
    double old = this.value;
    this.value = value;
    firePropertyChange("value", old, value);
  }
  
  public double getMinValue()
  {
    return minValue;
  }
  
  public void setMinValue(double minValue)
  {
    double old = this.minValue;
    this.minValue = minValue;
    firePropertyChange("minValue", old, minValue);
  }
  
  public double getMaxValue()
  {
    return maxValue;
  }
  
  public void setMaxValue(double maxValue)
  {
    double old = this.maxValue;
    this.maxValue = maxValue;
    firePropertyChange("maxValue", old, maxValue);
  }
  
  public double getThreshold()
  {
    return threshold;
  }
  
  public void setThreshold(double threshold)
  {
    double old = this.threshold;
    this.threshold = threshold;
    firePropertyChange("threshold", old, threshold);
  }
  
  public boolean isThresholdVisible()
  {
    return thresholdVisible;
  }
  
  public void setThresholdVisible(boolean thresholdVisible)
  {
    boolean old = this.thresholdVisible;
    this.thresholdVisible = thresholdVisible;
    firePropertyChange("thresholdVisible", old, thresholdVisible);
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    String old = this.title;
    this.title = title;
    firePropertyChange("title", old, title);
  }
  
  public String getUnitString()
  {
    return unitString;
  }
  
  public void setUnitString(String unitString)
  {
    String old = this.unitString;
    this.unitString = unitString;
    // The context publishes this under the same name, unitString, and reaches it through that
    // name.
    firePropertyChange("unitString", old, unitString);
  }
  
  public boolean isLedVisible()
  {
    return ledVisible;
  }
  
  public void setLedVisible(boolean ledVisible)
  {
    boolean old = this.ledVisible;
    this.ledVisible = ledVisible;
    firePropertyChange("ledVisible", old, ledVisible);
  }
  
  public boolean isLcdVisible()
  {
    return lcdVisible;
  }
  
  public void setLcdVisible(boolean lcdVisible)
  {
    boolean old = this.lcdVisible;
    this.lcdVisible = lcdVisible;
    firePropertyChange("lcdVisible", old, lcdVisible);
  }
  
  public boolean isLogScale()
  {
    return logScale;
  }
  
  public void setLogScale(boolean logScale)
  {
    // Published through addGaugePD as a plain boolean variable, like the other flags.
    boolean old = this.logScale;
    this.logScale = logScale;
    firePropertyChange("logScale", old, logScale);
  }
  
  public boolean isGlowVisible()
  {
    return glowVisible;
  }
  
  public void setGlowVisible(boolean glowVisible)
  {
    boolean old = this.glowVisible;
    this.glowVisible = glowVisible;
    firePropertyChange("glowVisible", old, glowVisible);
  }
  
  public boolean isGlowPulsating()
  {
    return glowPulsating;
  }
  
  public void setGlowPulsating(boolean glowPulsating)
  {
    boolean old = this.glowPulsating;
    this.glowPulsating = glowPulsating;
    firePropertyChange("glowPulsating", old, glowPulsating);
  }
  
  public NumberFormat getLabelNumberFormat()
  {
    return labelNumberFormat;
  }
  
  public void setLabelNumberFormat(NumberFormat labelNumberFormat)
  {
    // Reached by reflection from WAbstractGaugeContext with Enum.valueOf of the field's text, so
    // the parameter type must stay the library's NumberFormat.
    NumberFormat old = this.labelNumberFormat;
    this.labelNumberFormat = labelNumberFormat;
    firePropertyChange("labelNumberFormat", old, labelNumberFormat);
  }
  
  public FrameDesign getFrameDesign()
  {
    return frameDesign;
  }
  
  public void setFrameDesign(FrameDesign frameDesign)
  {
    // Follows the same reflective path as labelNumberFormat: the context sets it from a
    // FrameDesign constant name.
    FrameDesign old = this.frameDesign;
    this.frameDesign = frameDesign;
    firePropertyChange("frameDesign", old, frameDesign);
  }
  
  public BackgroundColor getBackgroundColor()
  {
    return backgroundColor;
  }
  
  public void setBackgroundColor(BackgroundColor backgroundColor)
  {
    // Also set by constant name from the context. BackgroundColor is the library's enum, not
    // java.awt.Color.
    BackgroundColor old = this.backgroundColor;
    this.backgroundColor = backgroundColor;
    firePropertyChange("backgroundColor", old, backgroundColor);
  }
}

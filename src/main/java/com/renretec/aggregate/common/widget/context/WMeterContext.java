/*
 * Publishes a meter's value, range, units, dial angle and three paint colours as context
 * variables, each mapped straight onto the component property of the same name after the base
 * definitions. The value, minimum and maximum are separate variables, and each one can be bound on
 * its own.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WMeter;

/**
 * Context of the meter component.
 */
public class WMeterContext extends WAbstractContext<WComponentContext, WMeter>
{
  /**
   * Single-record formats for the value and the range ends.
   */
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><E><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_MINIMUM = new TableFormat(1, 1, "<minimum><E><D=" + Res.get().getString("wMinimum") + ">");
  public static final TableFormat VFT_MAXIMUM = new TableFormat(1, 1, "<maximum><E><A=100><D=" + Res.get().getString("wMaximum") + ">");
  public static final TableFormat VFT_UNITS = new TableFormat(1, 1, "<units><S><F=N><D=" + Res.get().getString("wUnit") + ">");
  /**
   * Single-record format for the dial angle, with a default and a value limit written in the
   * format string.
   */
  public static final TableFormat VFT_METER_ANGLE = new TableFormat(1, 1, "<meterAngle><I><A=270><V=<L=1 360>><D=" + Res.get().getString("wMeterAngle") + ">");
  /**
   * Single-record colour formats for the needle, the dial background and the tick labels.
   */
  public static final TableFormat VFT_NEEDLE_PAINT = new TableFormat(1, 1, "<needlePaint><C><D=" + Res.get().getString("wNeedleColor") + ">");
  public static final TableFormat VFT_DIAL_BACKGROUND_PAINT = new TableFormat(1, 1, "<dialBackgroundPaint><C><D=" + Res.get().getString("wDialBackground") + ">");
  public static final TableFormat VFT_TICK_LABEL_PAINT = new TableFormat(1, 1, "<tickLabelPaint><C><D=" + Res.get().getString("wTickLabelColor") + ">");
  
  public WMeterContext(WMeter component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    // Bindings that name no property read and write the value.
    return "value";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Runs first so the common component variables exist before the meter's own are added.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Res.get().getString("wValue"), VFT_VALUE);
    addComponentPropertyDefinition("minimum", Res.get().getString("wMinimum"), VFT_MINIMUM);
    // The maximum's format string sets its own default, unlike the minimum's.
    addComponentPropertyDefinition("maximum", Res.get().getString("wMaximum"), VFT_MAXIMUM);
    addComponentPropertyDefinition("units", Res.get().getString("wUnit"), VFT_UNITS);
    addComponentPropertyDefinition("meterAngle", Res.get().getString("wMeterAngle"), VFT_METER_ANGLE);
    addComponentPropertyDefinition("needlePaint", Res.get().getString("wNeedleColor"), VFT_NEEDLE_PAINT);
    addComponentPropertyDefinition("dialBackgroundPaint", Res.get().getString("wDialBackground"), VFT_DIAL_BACKGROUND_PAINT);
    addComponentPropertyDefinition("tickLabelPaint", Res.get().getString("wTickLabelColor"), VFT_TICK_LABEL_PAINT);
  }
}

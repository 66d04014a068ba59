/*
 * Exposes a dial gauge's value, lower bound, upper bound and title as context variables with
 * localized descriptions. createVariableDefinitions adds them after the base class's definitions,
 * tying each to the gauge property of the same name; these are the names under which WSimpleGauge
 * fires its change events and which it leaves out of encoding.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Context of a simple (dial) gauge: the value of its first dataset, the bounds of its first scale and its title.
 */
public class WSimpleGaugeContext extends WAbstractContext<WComponentContext, WSimpleGauge>
{
  /**
   * Static formats are built once when the class loads, so their descriptions use the resource
   * language current at that moment.
   */
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><E><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_LOWER_BOUND = new TableFormat(1, 1, "<lowerBound><E><D=" + Res.get().getString("wMinimum") + ">");
  public static final TableFormat VFT_UPPER_BOUND = new TableFormat(1, 1, "<upperBound><E><A=100><D=" + Res.get().getString("wMaximum") + ">");
  public static final TableFormat VFT_TITLE = new TableFormat(1, 1, "<title><S><F=N><D=" + Res.get().getString("wTitle") + ">");
  
  public WSimpleGaugeContext(WSimpleGauge component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Res.get().getString("wValue"), VFT_VALUE);
    addComponentPropertyDefinition("lowerBound", Res.get().getString("wMinimum"), VFT_LOWER_BOUND);
    addComponentPropertyDefinition("upperBound", Res.get().getString("wMaximum"), VFT_UPPER_BOUND);
    addComponentPropertyDefinition("title", Res.get().getString("wTitle"), VFT_TITLE);
  }
}

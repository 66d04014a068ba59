/*
 * Publishes a compass component's direction, needle and rose colours and needle type as context
 * variables, each mapped straight onto the component property of the same name after the base
 * definitions.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WCompass;

/**
 * Context of the compass component.
 */
public class WCompassContext extends WAbstractContext<WComponentContext, WCompass>
{
  /**
   * Single-record format of the direction, with a value limit written in the format string.
   */
  public static final TableFormat VFT_VALUE = new TableFormat(1, 1, "<value><E><V=<L=0 360>><D=" + Res.get().getString("wDirection") + ">");
  public static final TableFormat VFT_NEEDLE_COLOR = new TableFormat(1, 1, "<needleColor><C><D=" + Res.get().getString("wNeedleColor") + ">");
  public static final TableFormat VFT_ROSE_COLOR = new TableFormat(1, 1, "<roseColor><C><D=" + Res.get().getString("wRoseColor") + ">");
  public static final TableFormat VFT_NEEDLE_TYPE = new TableFormat(1, 1, "<needleType><I><D=" + Res.get().getString("wNeedleType") + ">");
  
  public WCompassContext(WCompass component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    // Bindings that name no property read and write the direction.
    return "value";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Runs first so the common component variables exist before the compass properties are added.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("value", Res.get().getString("wDirection"), VFT_VALUE);
    addComponentPropertyDefinition("needleColor", Res.get().getString("wNeedleColor"), VFT_NEEDLE_COLOR);
    addComponentPropertyDefinition("roseColor", Res.get().getString("wRoseColor"), VFT_ROSE_COLOR);
    addComponentPropertyDefinition("needleType", Res.get().getString("wNeedleType"), VFT_NEEDLE_TYPE);
  }
}

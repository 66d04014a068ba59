/*
 * Publishes a date-time picker's date, display format and editable flag as context variables, each
 * mapped straight onto the component property of the same name after the base definitions.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDateTimePicker;

/**
 * Context of the dateTimePicker component.
 */
public class WDateTimePickerContext extends WAbstractContext<WComponentContext, WDateTimePicker>
{
  /**
   * Single-record formats for the date, the format text and the editable flag.
   */
  public static final TableFormat VFT_DATE = new TableFormat(1, 1, "<date><D><F=N><D=" + Res.get().getString("wDate") + ">");
  public static final TableFormat VFT_FORMAT = new TableFormat(1, 1, "<format><S><D=" + Res.get().getString("wFormat") + ">");
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<editable><B><A=1><D=" + Res.get().getString("wEditable") + ">");
  
  public WDateTimePickerContext(WDateTimePicker component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    // Bindings that name no property read and write the date.
    return "date";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Runs first so the common component variables exist before the picker's own are added.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("date", Res.get().getString("wDate"), VFT_DATE);
    addComponentPropertyDefinition("format", Res.get().getString("wFormat"), VFT_FORMAT);
    addComponentPropertyDefinition("editable", Res.get().getString("wEditable"), VFT_EDITABLE);
  }
}

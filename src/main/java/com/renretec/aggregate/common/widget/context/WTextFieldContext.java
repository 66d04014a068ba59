/*
 * Adds editable and columns to the text and alignment definitions of WTextComponentContext,
 * keeping text as the default property. Both formats are static and shared, and their names come
 * from V_EDITABLE and V_COLUMNS, the same constants passed to addComponentPropertyDefinition.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTextField;

/**
 * Context of a text field: text, alignment, editability and columns.
 */
public class WTextFieldContext<C extends Context, T extends WTextField> extends WTextComponentContext<C, T>
{
  public static final String V_EDITABLE = "editable";
  public static final String V_COLUMNS = "columns";
  
  /**
   * Carries A=1, as the text area's editable format does.
   */
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<" + V_EDITABLE + "><B><A=1><D=" + Res.get().getString("wEditable") + ">");
  /**
   * The V tag sets the limits 0 and 1000 on the column count.
   */
  public static final TableFormat VFT_COLUMNS = new TableFormat(1, 1, "<" + V_COLUMNS + "><I><D=" + Res.get().getString("wColumns") + "><V=<L=0 1000>>");
  
  public WTextFieldContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_EDITABLE, Res.get().getString("wEditable"), VFT_EDITABLE);
    addComponentPropertyDefinition(V_COLUMNS, Res.get().getString("wColumns"), VFT_COLUMNS);
  }
}

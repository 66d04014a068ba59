/*
 * Adds editability, line wrapping, row count and word wrap style to the text and alignment
 * definitions inherited from WTextComponentContext, which also supplies text as the default
 * property. It extends WTextComponentContext directly, not WTextFieldContext, so it keeps its own
 * editable format. wrapStyleWord's format is built per call, while the other three are static and
 * shared.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTextArea;

/**
 * Context of a text area: text, alignment, editability, line wrapping and rows.
 */
public class WTextAreaContext extends WTextComponentContext<WComponentContext, WTextArea>
{
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<editable><B><A=1><D=" + Res.get().getString("wEditable") + ">");
  /**
   * editable, lineWrap and wrapStyleWord all carry A=1.
   */
  public static final TableFormat VFT_LINE_WRAP = new TableFormat(1, 1, "<lineWrap><B><A=1><D=" + Res.get().getString("wLineWrap") + ">");
  /**
   * Uses the same V tag limits, 0 and 1000, as WTextFieldContext's columns.
   */
  public static final TableFormat VFT_ROWS = new TableFormat(1, 1, "<rows><I><D=" + Res.get().getString("wRows") + "><V=<L=0 1000>>");
  
  public WTextAreaContext(WTextArea component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("editable", Res.get().getString("wEditable"), VFT_EDITABLE);
    addComponentPropertyDefinition("lineWrap", Res.get().getString("wLineWrap"), VFT_LINE_WRAP);
    addComponentPropertyDefinition("rows", Res.get().getString("wRows"), VFT_ROWS);
    addComponentPropertyDefinition("wrapStyleWord", Res.get().getString("wWrapStyleWord"), new TableFormat(1, 1, "<wrapStyleWord><B><A=1><D=" + Res.get().getString("wWrapStyleWord") + ">"));
  }
}

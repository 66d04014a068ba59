/*
 * Publishes a data table editor's tool bar, vertical-mode and fixed-format flags, the fixed table
 * and the table shown as context variables. Every property is mapped straight onto the component
 * by name after the base definitions. A static binding in the fixed-format format links that flag
 * to the fixed table's "enabled" reference.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;

/**
 * Context of a data table editor: the table shown ("dataTable", the table itself, of any
 * format), the fixed-format settings and the tool bar options. Bindings usually write
 * "form/editor:dataTable".
 */
public class WDataTableEditorContext extends WAbstractContext<WComponentContext, WDataTableEditor>
{
  /**
   * Single boolean-record formats, each named after the component's own property constant so the
   * names stay in step.
   */
  public static final TableFormat VFT_TOOLBAR = new TableFormat(1, 1, "<" + WDataTableEditor.V_TOOLBAR + "><B><D=" + Res.get().getString("wToolbar") + ">");
  public static final TableFormat VFT_ALLOW_VERTICAL_MODE = new TableFormat(1, 1, "<" + WDataTableEditor.V_ALLOW_VERTICAL_MODE + "><B><D=" + Res.get().getString("wAllowVerticalMode") + ">");
  public static final TableFormat VFT_FIXED_FORMAT = new TableFormat(1, 1, "<" + WDataTableEditor.V_FIXED_FORMAT + "><B><D=" + Res.get().getString("wFixedFormat") + ">");
  
  static
  {
    // Adds to the fixed-format format a binding whose target is the fixed table's "enabled"
    // reference and whose expression reads the fixed-format field.
    VFT_FIXED_FORMAT.addBinding(WDataTableEditor.V_FIXED_TABLE + "$#enabled", "{" + WDataTableEditor.V_FIXED_FORMAT + "}");
  }
  
  public WDataTableEditorContext(WDataTableEditor component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    // Bindings that name no property write the shown table.
    return WDataTableEditor.V_DATA_TABLE;
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(WDataTableEditor.V_TOOLBAR, Res.get().getString("wToolbar"), VFT_TOOLBAR);
    addComponentPropertyDefinition(WDataTableEditor.V_ALLOW_VERTICAL_MODE, Res.get().getString("wAllowVerticalMode"), VFT_ALLOW_VERTICAL_MODE);
    addComponentPropertyDefinition(WDataTableEditor.V_FIXED_FORMAT, Res.get().getString("wFixedFormat"), VFT_FIXED_FORMAT);
    // Uses the component's own format for the fixed table rather than one defined here.
    addComponentPropertyDefinition(WDataTableEditor.V_FIXED_TABLE, Res.get().getString("wFixedTable"), WDataTableEditor.VF_FIXED_TABLE);
    // Passes no format, unlike every other property in this class.
    addComponentPropertyDefinition(WDataTableEditor.V_DATA_TABLE, Cres.get().getString("dtDataTable"), null);
  }
}

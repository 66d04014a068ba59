/*
 * Registers two string properties, reference and defaultContext, on top of the inherited component
 * definitions. Both formats are static, shared by every sub-widget context, and identical except
 * for name and description, each with the F=N flag and the E=context tag.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSubWidget;

/**
 * Context of a sub-widget: the widget shown and its default context.
 */
public class WSubWidgetContext extends WAbstractContext<WComponentContext, WSubWidget>
{
  public static final TableFormat VFT_REFERENCE = new TableFormat(1, 1, "<reference><S><F=N><E=context><D=" + Res.get().getString("wWidgetReference") + ">");
  public static final TableFormat VFT_DEFAULT_CONTEXT = new TableFormat(1, 1, "<defaultContext><S><F=N><E=context><D=" + Res.get().getString("wDefaultContext") + ">");
  
  public WSubWidgetContext(WSubWidget component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Inherited definitions go in first; this class does not override getDefaultPropertyName, so
    // the inherited choice applies.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("reference", Res.get().getString("wWidgetReference"), VFT_REFERENCE);
    addComponentPropertyDefinition("defaultContext", Res.get().getString("wDefaultContext"), VFT_DEFAULT_CONTEXT);
  }
}

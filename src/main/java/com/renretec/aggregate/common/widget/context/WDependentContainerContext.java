/*
 * Adds an index variable to the panel variables of a container that lives inside a holder. The
 * index is mapped straight onto the component property of the same name.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDependentContainer;

/**
 * Context of a dependent container: the panel variables plus its index in the holder.
 */
public class WDependentContainerContext<T extends WDependentContainer> extends WPanelContext<T>
{
  /**
   * Variable name of the index, shared with the format below.
   */
  public static final String V_INDEX = "index";
  
  public static final TableFormat VFT_INDEX = new TableFormat(1, 1, "<" + V_INDEX + "><I><D=" + Res.get().getString("wIndex") + ">");
  
  public WDependentContainerContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The panel definitions come first, and the index is appended after them.
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_INDEX, Res.get().getString("wIndex"), VFT_INDEX);
  }
}

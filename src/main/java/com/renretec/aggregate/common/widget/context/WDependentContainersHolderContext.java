/*
 * Context shared by tabbed, split and layered panel holders: the container variables minus the
 * layout choice.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;

/**
 * Context of a holder of dependent containers (tabbed, split and layered panels).
 */
public class WDependentContainersHolderContext<C extends Context, T extends WDependentContainersHolder> extends WContainerContext<C, T>
{
  public WDependentContainersHolderContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The layout definition must already be added by the parent class before it can be removed
    // here.
    super.createVariableDefinitions();
    // The holder arranges its containers itself
    removeVariableDefinition(V_LAYOUT);
  }
}

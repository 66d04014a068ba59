/*
 * Context of a layered panel: the holder variables, with no layout choice and nothing added.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLayeredPanel;

/**
 * Context of a layered panel.
 */
public class WLayeredPanelContext extends WDependentContainersHolderContext<WComponentContext, WLayeredPanel>
{

  
  /**
   * The parent holder context sets up the component and widget.
   */
  public WLayeredPanelContext(WLayeredPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();

  }
}

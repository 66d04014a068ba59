/*
 * Context of one layer in a layered panel: the dependent container variables, including the index,
 * with nothing added.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLayeredPanelLayer;

/**
 * Context of a layer of a layered panel.
 */
public class WLayeredPanelLayerContext extends WDependentContainerContext<WLayeredPanelLayer>
{

  
  /**
   * The parent dependent-container context sets up the component and widget.
   */
  public WLayeredPanelLayerContext(WLayeredPanelLayer component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();

  }
}

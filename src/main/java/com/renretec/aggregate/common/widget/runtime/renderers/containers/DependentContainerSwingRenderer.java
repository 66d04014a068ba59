/*
 * Renders a dependent container with PanelSwingRenderer's behaviour unchanged: children in a grid
 * or at absolute positions, wrapped in a scroll pane only when the component is a scrolling
 * WPanel.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.containers;

import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A tab, a split panel frame or a layer: a panel that its holder's render places.
 */
public class DependentContainerSwingRenderer extends PanelSwingRenderer<WContainer, WContainerContext>
{
  public DependentContainerSwingRenderer(WContainerContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
}

/*
 * Dependent container keyed "layer", so a layered panel accepts it; it reuses the panel icon.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WLayeredPanelLayerContext;

/**
 * Layer of a layered panel; layers of higher index are drawn above.
 */
public class WLayeredPanelLayer extends WDependentContainer
{
  public WLayeredPanelLayer(String name)
  {
    super(name, "layer", WLayeredPanelLayerContext.class, Res.get().getString("wLayer"), "gb_component_panel", "ls_widgets_layered_panel");
  }
}

/*
 * Holder of layers: it accepts only children keyed "layer", the key WLayeredPanelLayer uses, and
 * numbers them like any dependent containers holder.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WLayeredPanelContext;

/**
 * Layered panel: layers (WLayeredPanelLayer) drawn one over another, higher indexes above.
 */
public class WLayeredPanel extends WDependentContainersHolder
{

  
  public WLayeredPanel(String name)
  {
    super(name, "layeredPanel", WLayeredPanelContext.class, Res.get().getString("wLayeredPanel"), "gb_component_layered_panel", "ls_widgets_layered_panel");
  }
  
  @Override
  public String getDependentContainersKey()
  {
    return "layer";
  }
  
}

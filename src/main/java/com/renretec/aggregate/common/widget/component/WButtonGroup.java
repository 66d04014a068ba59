package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;

/**
 * Group of toggle buttons of which at most one is selected. It has no visual representation: the
 * buttons name it in their buttonGroupID, and the widget template keeps the groups.
 */
public class WButtonGroup extends WAbstractComponent
{
  public WButtonGroup(String name)
  {
    super(name, "buttonGroup", WButtonGroupContext.class, Res.get().getString("wButtonGroup"), "gb_component_button_group", "ls_widgets_button_group");
  }
  
  @Override
  public boolean isHeadless()
  {
    return true;
  }
  
  @Override
  public WButtonGroup clone()
  {
    return (WButtonGroup) super.clone();
  }
}

/*
 * Marks a panel as a dependent container; the name-only constructor makes a split panel frame
 * keyed "frame", and subclasses choose their own key through the protected constructor.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WDependentContainerContext;

/**
 * Panel that lives only inside a holder (a tab of a tabbed panel, a layer of a layered panel, a
 * frame of a split panel). Its index orders it among the holder's containers, starting at
 * FIRST_INDEX_VALUE. Created with the name only, it is a split panel frame.
 */
public class WDependentContainer extends WPanel
{
  /**
   * Index given to a holder's first container; WDependentContainersHolder counts up from it.
   */
  public static final int FIRST_INDEX_VALUE = 0;
  
  public WDependentContainer(String name)
  {
    this(name, "frame", WDependentContainerContext.class, Res.get().getString("wFrame"), "gb_component_panel", "ls_widgets_split_panel");
  }
  
  protected WDependentContainer(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  @Override
  public boolean isDependentContainer()
  {
    return true;
  }
  
  @Override
  public boolean isBasic()
  {
    // Reports false for isBasic, whatever the panel it extends reports.
    return false;
  }
}

/*
 * Keeps a set of value-to-text options and the selected value for a group of buttons. It reports
 * itself as headless, so it counts as having no visual form of its own. Setters fire property
 * changes, and the option map is copied on read, write and clone.
 */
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
  
  /**
   * Declared after the constructor but still initialized before the constructor body runs, because
   * field initializers run right after the super call.
   */
  private java.util.Map<Object, String> options = new java.util.LinkedHashMap<Object, String>();
  private Object selectedValue;
  
  /**
   * Values the group's buttons stand for, with their texts (a copy).
   */
  public java.util.Map<Object, String> getOptions()
  {
    return new java.util.LinkedHashMap<Object, String>(options);
  }
  
  public void setOptions(java.util.Map<Object, String> options)
  {
    java.util.Map<Object, String> old = getOptions();
    this.options = new java.util.LinkedHashMap<Object, String>(options);
    firePropertyChange("options", old, getOptions());
  }
  
  /**
   * Value of the selected button, or null.
   */
  public Object getSelectedValue()
  {
    return selectedValue;
  }
  
  public void setSelectedValue(Object selectedValue)
  {
    Object old = this.selectedValue;
    this.selectedValue = selectedValue;
    firePropertyChange("selectedValue", old, selectedValue);
  }
  
  @Override
  public boolean isHeadless()
  {
    return true;
  }
  
  @Override
  public WButtonGroup clone()
  {
    WButtonGroup clone = (WButtonGroup) super.clone();
    // Options get their own map, while the selected value object is shared with the original.
    clone.options = new java.util.LinkedHashMap<Object, String>(options);
    return clone;
  }
}

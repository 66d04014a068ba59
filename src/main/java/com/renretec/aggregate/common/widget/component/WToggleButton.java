/*
 * Adds a selected flag and a button group id to WButton, each changed with a property change
 * event.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;

/**
 * Button that stays selected or not. Buttons naming the same button group (buttonGroupID) are
 * selected one at a time.
 */
public class WToggleButton extends WButton
{
  private boolean selected;
  private String buttonGroupID;
  
  public WToggleButton(String name)
  {
    this(name, "toggleButton", WToggleButtonContext.class, Res.get().getString("wToggleButton"), "gb_component_toggle_button", "ls_widgets_toggle_button");
  }
  
  /**
   * For subclasses such as WRadioButton, which supply their own key, context class, description,
   * icon and help id.
   */
  protected WToggleButton(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  public boolean isSelected()
  {
    return selected;
  }
  
  public void setSelected(boolean selected)
  {
    boolean old = this.selected;
    // Only this button's flag changes; other buttons with the same group id are not touched by
    // this method.
    this.selected = selected;
    firePropertyChange("selected", old, selected);
  }
  
  /**
   * Name of the button group, or null.
   */
  public String getButtonGroupID()
  {
    return buttonGroupID;
  }
  
  public void setButtonGroupID(String buttonGroupID)
  {
    String old = this.buttonGroupID;
    this.buttonGroupID = buttonGroupID;
    firePropertyChange("buttonGroupID", old, buttonGroupID);
  }
}

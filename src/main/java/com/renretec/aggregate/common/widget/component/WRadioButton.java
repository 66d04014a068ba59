/*
 * A toggle button registered under the key "radioButton". It differs from WToggleButton only in
 * its description, icon, help id and leading alignment.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;

/**
 * Radio button: a toggle button usually put in a button group.
 */
public class WRadioButton extends WToggleButton
{
  public WRadioButton(String name)
  {
    super(name, "radioButton", WToggleButtonContext.class, Res.get().getString("wRadioButton"), "gb_component_radio_button", "ls_widgets_radio_button");
    // Set after the super constructor, so it overrides whatever alignment the button constructors
    // chose.
    setHorizontalAlignment(SwingConstants.LEADING);
  }
}

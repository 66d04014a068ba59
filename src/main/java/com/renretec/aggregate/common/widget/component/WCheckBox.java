/*
 * Creates a toggle button with the check box identity and reuses the toggle button context.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;

/**
 * Check box: a toggle button drawn as a box with a text.
 */
public class WCheckBox extends WToggleButton
{
  public WCheckBox(String name)
  {
    super(name, "checkBox", WToggleButtonContext.class, Res.get().getString("wCheckBox"), "gb_component_checkbox", "ls_widgets_check_box");
    // Overrides the horizontal alignment set during superclass construction so the text sits at
    // the leading edge.
    setHorizontalAlignment(SwingConstants.LEADING);
  }
}

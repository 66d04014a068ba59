/*
 * Check box variant of ToggleButtonSwingRenderer: all behaviour is inherited and only the Swing
 * button that is created differs.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

import com.renretec.aggregate.common.widget.context.WToggleButtonContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A check box; its selection is written back to the component.
 */
public class CheckBoxSwingRenderer extends ToggleButtonSwingRenderer
{
  public CheckBoxSwingRenderer(WToggleButtonContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  protected JToggleButton createButton()
  {
    // Called by ToggleButtonSwingRenderer in place of its default toggle button.
    return new JCheckBox();
  }
}

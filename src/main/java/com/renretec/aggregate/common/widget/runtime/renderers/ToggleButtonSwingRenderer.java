/*
 * Shows a toggle button component as a Swing JRadioButton or JToggleButton and copies each user
 * selection change back into the component. The item listener is the only path from the Swing
 * button to the component, and it is blocked while the renderer support is not interactive.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WToggleButtonContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A toggle button (a radio button for radio button components); its selection is written back to
 * the component. Buttons of one button group are joined by the group's renderer.
 */
public class ToggleButtonSwingRenderer extends DefaultSwingComponentRenderer<WToggleButton, WToggleButtonContext, JToggleButton, SwingRendererSupport>
{
  public ToggleButtonSwingRenderer(WToggleButtonContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JToggleButton createRender()
  {
    final JToggleButton button = createButton();
    button.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // With no support the change is always written back; with a non-interactive support it is
        // ignored and the component keeps its state.
        if (getRendererSupport() != null && !getRendererSupport().isInteractive())
        {
          return;
        }
        // Writing only on a real difference avoids calling setSelected when the button merely
        // caught up with the component.
        if (button.isSelected() != getComponent().isSelected())
        {
          getComponent().setSelected(button.isSelected());
        }
      }
    });
    return button;
  }
  
  protected JToggleButton createButton()
  {
    // A WRadioButton component gets a JRadioButton; every other toggle component gets a plain
    // JToggleButton.
    return getComponent() instanceof WRadioButton ? new JRadioButton() : new JToggleButton();
  }
}

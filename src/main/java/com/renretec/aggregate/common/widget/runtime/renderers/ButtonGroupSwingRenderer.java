package com.renretec.aggregate.common.widget.runtime.renderers;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WButtonGroupContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A button group has no place on screen: its (hidden) render stands for it, and on start it joins
 * the toggle buttons naming the group so that selecting one deselects the others.
 */
public class ButtonGroupSwingRenderer extends DefaultSwingComponentRenderer<WButtonGroup, WButtonGroupContext, JComponent, SwingRendererSupport>
{
  private ButtonGroup group;
  
  public ButtonGroupSwingRenderer(WButtonGroupContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JComponent createRender()
  {
    JPanel panel = new JPanel();
    panel.setVisible(false);
    return panel;
  }
  
  @Override
  public void start()
  {
    super.start();
    group = new ButtonGroup()
    {
      @Override
      public void setSelected(javax.swing.ButtonModel m, boolean b)
      {
        if (!b && m != null && m.isSelected())
        {
          clearSelection();
          return;
        }
        super.setSelected(m, b);
      }
    };
    AbstractSwingViewer viewer = (AbstractSwingViewer) getEngine().getViewer();
    for (WToggleButton button : WidgetUtils.getToggleButtonsForGroup(getEngine().getWidget(), getComponent().getName()))
    {
      Object render = viewer.getComponentRenderer(button.getName()) != null ? viewer.getComponentRenderer(button.getName()).getRender() : null;
      if (render instanceof JToggleButton)
      {
        group.add((JToggleButton) render);
      }
    }
  }
  
  public ButtonGroup getGroup()
  {
    return group;
  }
}

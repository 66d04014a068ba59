package com.renretec.aggregate.common.widget.runtime.renderers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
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
 * A button group has no place on screen (its render is a hidden panel). On start it joins the
 * toggle buttons naming the group, so that selecting one deselects the others. When the group
 * has options, its buttons stand for them in order: each button shows its option's description,
 * the button of the selected value is selected (none when no button stands for it), and the user
 * selecting a button makes its option the group's selected value.
 */
public class ButtonGroupSwingRenderer extends DefaultSwingComponentRenderer<WButtonGroup, WButtonGroupContext, JComponent, SwingRendererSupport>
{
  private ButtonGroup group;
  private final List<WToggleButton> buttons = new ArrayList<WToggleButton>();
  
  private final PropertyChangeListener selectionListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ("selected".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue()))
      {
        buttonSelected((WToggleButton) evt.getSource());
      }
    }
  };
  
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
      public void setSelected(ButtonModel m, boolean b)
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
      buttons.add(button);
      Object render = viewer.getComponentRenderer(button.getName()) != null ? viewer.getComponentRenderer(button.getName()).getRender() : null;
      if (render instanceof JToggleButton)
      {
        group.add((JToggleButton) render);
      }
      button.addPropertyChangeListener(selectionListener);
    }
    applyOptions();
    applySelectedValue();
  }
  
  @Override
  public void stop()
  {
    for (WToggleButton button : buttons)
    {
      button.removePropertyChangeListener(selectionListener);
    }
    buttons.clear();
    super.stop();
  }
  
  public ButtonGroup getGroup()
  {
    return group;
  }
  
  private List<Object> optionKeys()
  {
    Map<Object, String> options = getComponent().getOptions();
    return options != null ? new ArrayList<Object>(options.keySet()) : new ArrayList<Object>();
  }
  
  private void applyOptions()
  {
    Map<Object, String> options = getComponent().getOptions();
    if (options == null || options.isEmpty())
    {
      return;
    }
    List<Object> keys = optionKeys();
    for (int i = 0; i < buttons.size() && i < keys.size(); i++)
    {
      buttons.get(i).setText(options.get(keys.get(i)));
    }
  }
  
  private void applySelectedValue()
  {
    Map<Object, String> options = getComponent().getOptions();
    if (options == null || options.isEmpty())
    {
      return;
    }
    Object value = getComponent().getSelectedValue();
    List<Object> keys = optionKeys();
    for (int i = 0; i < buttons.size(); i++)
    {
      boolean selected = i < keys.size() && value != null && String.valueOf(keys.get(i)).equals(String.valueOf(value));
      if (buttons.get(i).isSelected() != selected)
      {
        buttons.get(i).setSelected(selected);
      }
    }
  }
  
  private void buttonSelected(WToggleButton button)
  {
    int index = buttons.indexOf(button);
    List<Object> keys = optionKeys();
    if (index >= 0 && index < keys.size())
    {
      Object key = keys.get(index);
      Object current = getComponent().getSelectedValue();
      if (current == null || !String.valueOf(current).equals(String.valueOf(key)))
      {
        getComponent().setSelectedValue(key);
      }
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("options".equals(property))
    {
      applyOptions();
      applySelectedValue();
      return;
    }
    if ("selectedValue".equals(property))
    {
      applySelectedValue();
      return;
    }
    super.componentPropertyChanged(property);
  }
}

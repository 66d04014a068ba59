/*
 * Binds a combo box to the component's options and selected item. fillOptions and selectItem push
 * the component's state into the combo, and the item listener maps a user's choice back from its
 * description to a key. The updating flag marks changes the renderer makes itself, so the listener
 * does not echo them back as user selections.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * A combo box listing the descriptions of the component's options; the selected description's
 * option key is the component's selected item, and a selection made by the user is written back.
 */
public class ComboBoxSwingRenderer extends DefaultSwingComponentRenderer<WComboBox, WComboBoxContext, JComboBox, SwingRendererSupport>
{
  /**
   * True while the renderer itself changes the combo's model or selection.
   */
  private boolean updating;
  
  public ComboBoxSwingRenderer(WComboBoxContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JComboBox createRender()
  {
    final JComboBox combo = new JComboBox();
    fillOptions(combo);
    combo.addItemListener(new ItemListener()
    {
      @Override
      public void itemStateChanged(ItemEvent e)
      {
        // Every user change fires DESELECTED for the old item and SELECTED for the new one; only
        // SELECTED is handled.
        if (updating || e.getStateChange() != ItemEvent.SELECTED || (getRendererSupport() != null && !getRendererSupport().isInteractive()))
        {
          return;
        }
        Object key = keyOf(combo.getSelectedItem());
        Object current = getComponent().getSelectedItem();
        if (current == null ? key != null : !current.equals(key))
        {
          getComponent().setSelectedItem(key);
        }
      }
    });
    return combo;
  }
  
  private Object keyOf(Object description)
  {
    Map<Object, String> options = getComponent().getOptions();
    if (options != null)
    {
      for (Map.Entry<Object, String> e : options.entrySet())
      {
        // When descriptions repeat, the first key with that description wins.
        if (e.getValue() != null && e.getValue().equals(description))
        {
          return e.getKey();
        }
      }
    }
    // A description that matches no option is used as the key itself.
    return description;
  }
  
  private void fillOptions(JComboBox combo)
  {
    updating = true;
    try
    {
      DefaultComboBoxModel model = new DefaultComboBoxModel();
      Map<Object, String> options = getComponent().getOptions();
      if (options != null)
      {
        for (String description : options.values())
        {
          model.addElement(description);
        }
      }
      // setModel and selectItem fire item events; updating keeps them from reaching the component.
      combo.setModel(model);
      selectItem(combo);
    }
    finally
    {
      updating = false;
    }
  }
  
  private void selectItem(JComboBox combo)
  {
    Object key = getComponent().getSelectedItem();
    Map<Object, String> options = getComponent().getOptions();
    // A selected key that is not an option is handed to the combo as it is.
    Object description = options != null && options.containsKey(key) ? options.get(key) : key;
    // The old flag is restored rather than cleared, because fillOptions calls this with updating
    // already set.
    boolean old = updating;
    updating = true;
    try
    {
      combo.setSelectedItem(description);
    }
    finally
    {
      updating = old;
    }
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if ("options".equals(property))
    {
      fillOptions(getRender());
      return;
    }
    if ("selectedItem".equals(property))
    {
      selectItem(getRender());
      return;
    }
    super.componentPropertyChanged(property);
  }
}

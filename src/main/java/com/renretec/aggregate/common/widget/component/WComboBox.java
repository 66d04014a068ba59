/*
 * Stores a combo box's ordered options, its selected value and whether a value may be typed.
 * Setters fire property changes, and the options map is copied on read, write and clone.
 */
package com.renretec.aggregate.common.widget.component;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WComboBoxContext;

/**
 * Combo box: options (a value and the text shown for it) and the selected value.
 */
public class WComboBox extends WAbstractComponent
{
  /**
   * Keys are option values and map to their shown texts; insertion order is kept.
   */
  private Map<Object, String> options = new LinkedHashMap<Object, String>();
  private Object selectedItem;
  private boolean editable;
  
  public WComboBox(String name)
  {
    super(name, "comboBox", WComboBoxContext.class, Res.get().getString("wComboBox"), "gb_component_combobox", "ls_widgets_combo_box");
    // A default width of 150 replaces the natural-size 0; no event fires because no listener
    // exists yet.
    setWidth(150);
  }
  
  /**
   * Shown texts by value, in order (a copy).
   */
  public Map<Object, String> getOptions()
  {
    return new LinkedHashMap<Object, String>(options);
  }
  
  public void setOptions(Map<Object, String> options)
  {
    Map<Object, String> old = getOptions();
    this.options = new LinkedHashMap<Object, String>(options);
    firePropertyChange("options", old, getOptions());
  }
  
  /**
   * Value of the selected option, or null.
   */
  public Object getSelectedItem()
  {
    return selectedItem;
  }
  
  public void setSelectedItem(Object selectedItem)
  {
    Object old = this.selectedItem;
    this.selectedItem = selectedItem;
    firePropertyChange("selectedItem", old, selectedItem);
  }
  
  public boolean isEditable()
  {
    return editable;
  }
  
  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    firePropertyChange("editable", old, editable);
  }
  
  @Override
  public WComboBox clone()
  {
    WComboBox clone = (WComboBox) super.clone();
    // The clone gets its own map, while keys, texts and the selected item are shared objects.
    clone.options = new LinkedHashMap<Object, String>(options);
    return clone;
  }
}

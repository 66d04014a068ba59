/*
 * Models a list component: items map shown text to a value, and the selection is kept as a list of
 * values. All collections are copied on get, set and clone, so outside edits never reach the
 * component without an event. getSelectedItem reads the first element of the selected list, and
 * setSelectedItem replaces the whole list, so selection changes always fire under "selectedItems".
 */
package com.renretec.aggregate.common.widget.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WListContext;

/**
 * List of items, each a text shown and a value; the selection is the list of selected values.
 */
public class WList extends WAbstractComponent
{
  /**
   * Keyed by shown text, so texts are unique; insertion order is the display order.
   */
  private Map<String, Object> listItems = new LinkedHashMap<String, Object>();
  /**
   * Holds values, not texts.
   */
  private List<Object> selectedItems = new ArrayList<Object>();
  /**
   * Single selection by default; setSelectedItems does not check the count against this mode.
   */
  private int selectionMode = ListSelectionModel.SINGLE_SELECTION;
  /**
   * JList.VERTICAL by default; the setter takes any int.
   */
  private int layoutOrientation = javax.swing.JList.VERTICAL;
  
  public WList(String name)
  {
    super(name, "list", WListContext.class, Res.get().getString("wList"), "gb_component_list", "ls_widgets_list");
    setWidth(150);
    setHeight(100);
  }
  
  /**
   * Items by shown text, in order (a copy).
   */
  public Map<String, Object> getListItems()
  {
    return new LinkedHashMap<String, Object>(listItems);
  }
  
  public void setListItems(Map<String, Object> listItems)
  {
    // Old and new are separate copies, so a listener sees each map as it was at the time.
    Map<String, Object> old = getListItems();
    this.listItems = new LinkedHashMap<String, Object>(listItems);
    firePropertyChange("listItems", old, getListItems());
  }
  
  /**
   * Values of the selected items (a copy).
   */
  public List<Object> getSelectedItems()
  {
    return new ArrayList<Object>(selectedItems);
  }
  
  public void setSelectedItems(List<Object> selectedItems)
  {
    List<Object> old = getSelectedItems();
    this.selectedItems = new ArrayList<Object>(selectedItems);
    firePropertyChange("selectedItems", old, getSelectedItems());
  }
  
  /**
   * One of the ListSelectionModel selection modes.
   */
  public int getSelectionMode()
  {
    return selectionMode;
  }
  
  public void setSelectionMode(int selectionMode)
  {
    int old = this.selectionMode;
    this.selectionMode = selectionMode;
    firePropertyChange("selectionMode", old, selectionMode);
  }
  
  /**
   * The first selected value, or null.
   */
  public Object getSelectedItem()
  {
    // Null on an empty selection; when several are selected, the earliest in the list is returned.
    return selectedItems.isEmpty() ? null : selectedItems.get(0);
  }
  
  /**
   * Selects the value alone (null clears the selection).
   */
  public void setSelectedItem(Object item)
  {
    // Example: setSelectedItem("a") stores ["a"], and setSelectedItem(null) stores an empty list,
    // clearing the selection.
    List<Object> list = new ArrayList<Object>();
    if (item != null)
    {
      list.add(item);
    }
    setSelectedItems(list);
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // selectedItem is derived from selectedItems, so it is left out of encoding and the selection
    // is written only once.
    return name.equals("selectedItem") || super.shouldSkipPropertyEncoding(name);
  }
  
  @Override
  public WList clone()
  {
    WList clone = (WList) super.clone();
    // The values inside both collections stay shared with the original.
    clone.listItems = new LinkedHashMap<String, Object>(listItems);
    clone.selectedItems = new ArrayList<Object>(selectedItems);
    return clone;
  }
  
  public int getLayoutOrientation()
  {
    return layoutOrientation;
  }
  
  public void setLayoutOrientation(int layoutOrientation)
  {
    Object old = this.layoutOrientation;
    this.layoutOrientation = layoutOrientation;
    firePropertyChange("layoutOrientation", old, layoutOrientation);
  }
}

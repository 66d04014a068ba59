/*
 * Exposes a list's items, its multiple and single selection, selection mode and layout orientation
 * as context variables, and defines a selection-changed event. Items and selections have custom
 * getters and setters that copy between the component's collections and string records; the mode
 * and orientation map straight onto component properties. fireListSelection turns the list's
 * selection events into the context event.
 */
package com.renretec.aggregate.common.widget.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ListSelectionModel;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WList;

/**
 * Context of a list: "listItems" (a record per item: the text shown and the value) and
 * "selectedItems" (a record per selected value), plus the selection mode.
 */
public class WListContext extends WAbstractContext<WComponentContext, WList>
{
  /**
   * Variable names shared by the definitions and by code that addresses them.
   */
  public static final String V_LIST_ITEMS = "listItems";
  public static final String V_SELECTED_ITEMS = "selectedItems";
  
  /**
   * Text and value format, filled in the static block; the getter appends by position, so
   * description must stay the first field.
   */
  public static final TableFormat VFT_LIST_ITEMS = new TableFormat();
  /**
   * Allows any number of rows, from zero upward, one selected value per row.
   */
  public static final TableFormat VFT_SELECTED_ITEMS = new TableFormat(0, Integer.MAX_VALUE, "<value><S><F=N><D=" + Res.get().getString("wValue") + ">");
  public static final TableFormat VFT_SELECTION_MODE = new TableFormat(1, 1);
  /**
   * Single-record format for the one selected value.
   */
  public static final TableFormat VFT_SELECTED_ITEM = new TableFormat(1, 1, "<selectedItem><S><F=N><D=" + Res.get().getString("wSelectedItem") + ">");
  public static final TableFormat VFT_LAYOUT_ORIENTATION = new TableFormat(1, 1);
  
  static
  {
    VFT_LIST_ITEMS.addField("<description><S><D=" + Res.get().getString("wText") + ">");
    VFT_LIST_ITEMS.addField("<value><S><F=N><D=" + Res.get().getString("wValue") + ">");
    
    // Offers the three Swing selection model constants as the only choices.
    FieldFormat ff = FieldFormat.create("<selectionMode><I><D=" + Res.get().getString("wSelectionMode") + ">");
    ff.addSelectionValue(ListSelectionModel.SINGLE_SELECTION, Res.get().getString("wSingleSelection"));
    ff.addSelectionValue(ListSelectionModel.SINGLE_INTERVAL_SELECTION, Res.get().getString("wSingleIntervalSelection"));
    ff.addSelectionValue(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, Res.get().getString("wMultipleIntervalSelection"));
    VFT_SELECTION_MODE.addField(ff);
    
    // Offers the three JList orientation constants as the choices.
    ff = FieldFormat.create("<layoutOrientation><I><D=" + Res.get().getString("wLayoutOrientation") + ">");
    ff.addSelectionValue(javax.swing.JList.VERTICAL, Res.get().getString("wVertical"));
    ff.addSelectionValue(javax.swing.JList.VERTICAL_WRAP, Res.get().getString("wVerticalWrap"));
    ff.addSelectionValue(javax.swing.JList.HORIZONTAL_WRAP, Res.get().getString("wHorizontalWrap"));
    VFT_LAYOUT_ORIENTATION.addField(ff);
  }
  
  /**
   * Fired when the user changes the list's selection: the first and last index that changed.
   */
  public static final String E_SELECTION_CHANGED = "selectionChanged";
  /**
   * Two integer fields, filled in order by fireListSelection.
   */
  public static final TableFormat EFT_SELECTION_CHANGED = new TableFormat(1, 1, "<firstIndex><I>").addField("<lastIndex><I>");
  
  public WListContext(WList component, WidgetTemplate widget)
  {
    super(component, widget);
    // The event is registered in the constructor rather than with the variables.
    addEventDefinition(new com.renretec.aggregate.common.context.EventDefinition(E_SELECTION_CHANGED, EFT_SELECTION_CHANGED, Res.get().getString("wSelectionChanged"), ContextUtils.GROUP_DEFAULT));
  }
  
  /**
   * Tells the listeners of the selection change event of a selection change made in the list.
   */
  public void fireListSelection(javax.swing.event.ListSelectionEvent e)
  {
    // Passes the range exactly as the Swing event reports it; for a change at rows 2 and 4 the
    // event carries 2 and 4.
    fireEvent(E_SELECTION_CHANGED, e.getFirstIndex(), e.getLastIndex());
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return "selectedItem";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    VariableDefinition items = new VariableDefinition(V_LIST_ITEMS, VFT_LIST_ITEMS, true, true, Res.get().getString("wListItems"), ContextUtils.GROUP_DEFAULT);
    items.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(VFT_LIST_ITEMS);
      // Keys are the shown texts and values are turned into text with toString; a null value stays
      // null.
      for (Map.Entry<String, Object> item : getComponent().getListItems().entrySet())
      {
        res.addRecord().addString(item.getKey()).addString(item.getValue() != null ? item.getValue().toString() : null);
      }
      return res;
    });
    // Replaces the whole map with the shown text as the key, so two records with the same text
    // collapse into one. Records ("A","1") and ("A","2") give {"A": "2"}, kept at the first
    // record's position.
    items.setSetter((con, def, caller, request, value) -> {
      Map<String, Object> map = new LinkedHashMap<String, Object>();
      for (DataRecord rec : value)
      {
        map.put(rec.getString("description"), rec.getString("value"));
      }
      getComponent().setListItems(map);
      return true;
    });
    addVariableDefinition(items);
    
    VariableDefinition selected = new VariableDefinition(V_SELECTED_ITEMS, VFT_SELECTED_ITEMS, true, true, Res.get().getString("wSelectedItems"), ContextUtils.GROUP_DEFAULT);
    // One record per selected item, in the order the component returns them; null items stay null.
    selected.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(VFT_SELECTED_ITEMS);
      for (Object item : getComponent().getSelectedItems())
      {
        res.addRecord().addString(item != null ? item.toString() : null);
      }
      return res;
    });
    // Keeps the record order and any repeated values, and passes every value as a String.
    selected.setSetter((con, def, caller, request, value) -> {
      List<Object> list = new ArrayList<Object>();
      for (DataRecord rec : value)
      {
        list.add(rec.getString("value"));
      }
      getComponent().setSelectedItems(list);
      return true;
    });
    addVariableDefinition(selected);
    
    addComponentPropertyDefinition("selectionMode", Res.get().getString("wSelectionMode"), VFT_SELECTION_MODE);
    addComponentPropertyDefinition("layoutOrientation", Res.get().getString("wLayoutOrientation"), VFT_LAYOUT_ORIENTATION);
    
    VariableDefinition selectedItem = new VariableDefinition("selectedItem", VFT_SELECTED_ITEM, true, true, Res.get().getString("wSelectedItem"), ContextUtils.GROUP_DEFAULT);
    selectedItem.setGetter((con, def, caller, request) -> new DataTable(VFT_SELECTED_ITEM, getComponent().getSelectedItem() != null ? getComponent().getSelectedItem().toString() : null));
    selectedItem.setSetter((con, def, caller, request, value) -> {
      // Unlike the combo box, the text is passed as it is, without looking up a matching item; an
      // empty table passes null.
      getComponent().setSelectedItem(value.getRecordCount() > 0 ? value.rec().getString("selectedItem") : null);
      return true;
    });
    addVariableDefinition(selectedItem);
  }
}

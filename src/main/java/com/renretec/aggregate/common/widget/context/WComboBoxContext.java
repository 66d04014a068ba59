/*
 * Exposes a combo box's options, selection and editable flag as context variables that bindings
 * can read and write as data tables. After the base definitions are added, custom getters and
 * setters convert between the component's object-keyed option map and string records. The
 * selection setter looks the text up in the current options, so "options" should be written before
 * "selectedItem" for a text to resolve to an option key.
 */
package com.renretec.aggregate.common.widget.context;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComboBox;

/**
 * Context of a combo box: "options" (a record per option: value and text shown), "selectedItem"
 * (the selected value, as text) and editability.
 */
public class WComboBoxContext extends WAbstractContext<WComponentContext, WComboBox>
{
  /**
   * Two-column options format, filled in the static block; the getter appends strings by position,
   * so the field order must stay value then description.
   */
  public static final TableFormat VFT_OPTIONS = new TableFormat();
  public static final TableFormat VFT_SELECTED_ITEM = new TableFormat(1, 1, "<selectedItem><S><F=N><D=" + Res.get().getString("wSelectedItem") + ">");
  public static final TableFormat VFT_EDITABLE = new TableFormat(1, 1, "<editable><B><D=" + Res.get().getString("wEditable") + ">");
  
  static
  {
    VFT_OPTIONS.addField("<value><S><F=N><D=" + Res.get().getString("wValue") + ">");
    VFT_OPTIONS.addField("<description><S><D=" + Res.get().getString("wText") + ">");
  }
  
  public WComboBoxContext(WComboBox component, WidgetTemplate widget)
  {
    super(component, widget);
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
    
    VariableDefinition options = new VariableDefinition("options", VFT_OPTIONS, true, true, Res.get().getString("wOptions"), ContextUtils.GROUP_DEFAULT);
    // Builds a new table on every read, one record per map entry in iteration order; a key is
    // turned into text with toString, so an Integer key 5 reads as "5", and a null key stays null.
    options.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(VFT_OPTIONS);
      for (Map.Entry<Object, String> option : getComponent().getOptions().entrySet())
      {
        res.addRecord().addString(option.getKey() != null ? option.getKey().toString() : null).addString(option.getValue());
      }
      return res;
    });
    // Replaces the whole map, and every key becomes a String. A value that appears twice keeps its
    // first position but takes the last description.
    options.setSetter((con, def, caller, request, value) -> {
      Map<Object, String> map = new LinkedHashMap<Object, String>();
      for (DataRecord rec : value)
      {
        map.put(rec.getString("value"), rec.getString("description"));
      }
      getComponent().setOptions(map);
      return true;
    });
    addVariableDefinition(options);
    
    VariableDefinition selected = new VariableDefinition("selectedItem", VFT_SELECTED_ITEM, true, true, Res.get().getString("wSelectedItem"), ContextUtils.GROUP_DEFAULT);
    selected.setGetter((con, def, caller, request) -> new DataTable(VFT_SELECTED_ITEM, getComponent().getSelectedItem() != null ? getComponent().getSelectedItem().toString() : null));
    selected.setSetter((con, def, caller, request, value) -> {
      // An empty table clears the selection by passing null.
      String text = value.getRecordCount() > 0 ? value.rec().getString("selectedItem") : null;
      // The option whose value reads as the text is selected, so values keep their own type
      Object item = text;
      // There is no break, so when several keys print the same text the last one wins. With
      // options {5: "Five"}, the text "5" selects the Integer 5, while the text "7" matches
      // nothing and is selected as the string "7".
      for (Object key : getComponent().getOptions().keySet())
      {
        if (key != null && key.toString().equals(text))
        {
          item = key;
        }
      }
      getComponent().setSelectedItem(item);
      return true;
    });
    addVariableDefinition(selected);
    
    addComponentPropertyDefinition("editable", Res.get().getString("wEditable"), VFT_EDITABLE);
  }
}

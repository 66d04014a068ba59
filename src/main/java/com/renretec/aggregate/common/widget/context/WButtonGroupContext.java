/*
 * Exposes a button group as context variables: an options table that maps values to descriptions,
 * and the selected value, which is also the default property. createVariableDefinitions first
 * takes the inherited set, then strips the appearance and size variables, then adds the two
 * group-specific definitions. Their getters and setters read and write the wrapped WButtonGroup
 * directly, and values cross the context as strings.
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
import com.renretec.aggregate.common.widget.component.WButtonGroup;

/**
 * Context of a button group. A group has nothing to show, so it keeps none of the appearance
 * variables; custom properties remain.
 */
public class WButtonGroupContext extends WAbstractContext<WComponentContext, WButtonGroup>
{
  public static final TableFormat VFT_SELECTED_VALUE = new TableFormat(1, 1, "<selectedValue><S><F=N><D=" + Res.get().getString("wSelectedValue") + ">");
  
  @Override
  public String getDefaultPropertyName()
  {
    return "selectedValue";
  }
  
  public WButtonGroupContext(WButtonGroup component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    // Runs after the inherited definitions are added so that these names exist to be removed from
    // them.
    for (String name : new String[] { V_ENABLED, V_VISIBLE, V_OPAQUE, V_BACKGROUND, V_FOREGROUND, V_FONT, V_TOOLTIP_TEXT, V_CURSOR, V_BORDER, V_POPUP_MENU, V_WIDTH, V_HEIGHT })
    {
      removeVariableDefinition(name);
    }
    
    // Reuses the combo box options format, so both widgets share the same value and description
    // fields.
    VariableDefinition options = new VariableDefinition("options", WComboBoxContext.VFT_OPTIONS, true, true, Res.get().getString("wOptions"), ContextUtils.GROUP_DEFAULT);
    options.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(WComboBoxContext.VFT_OPTIONS);
      for (Map.Entry<Object, String> option : getComponent().getOptions().entrySet())
      {
        // Keys are converted with toString, so a null key is written as a null value string rather
        // than failing.
        res.addRecord().addString(option.getKey() != null ? option.getKey().toString() : null).addString(option.getValue());
      }
      return res;
    });
    options.setSetter((con, def, caller, request, value) -> {
      // LinkedHashMap keeps record order as option order. A repeated value keeps its first
      // position but takes the last description. Keys are stored as strings whatever type they had
      // before.
      Map<Object, String> map = new LinkedHashMap<Object, String>();
      for (DataRecord rec : value)
      {
        map.put(rec.getString("value"), rec.getString("description"));
      }
      getComponent().setOptions(map);
      return true;
    });
    addVariableDefinition(options);
    
    VariableDefinition selected = new VariableDefinition("selectedValue", VFT_SELECTED_VALUE, true, true, Res.get().getString("wSelectedValue"), ContextUtils.GROUP_DEFAULT);
    // When nothing is selected, null is passed into the table instead of calling toString.
    selected.setGetter((con, def, caller, request) -> new DataTable(VFT_SELECTED_VALUE, getComponent().getSelectedValue() != null ? getComponent().getSelectedValue().toString() : null));
    selected.setSetter((con, def, caller, request, value) -> {
      // An empty table clears the selection. Otherwise the first record's selectedValue string is
      // stored, so the selection becomes a string.
      getComponent().setSelectedValue(value.getRecordCount() > 0 ? value.rec().getString("selectedValue") : null);
      return true;
    });
    addVariableDefinition(selected);
  }
}

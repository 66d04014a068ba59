/*
 * Adds the selection state and button group ID to the definitions of WButtonContext, which are
 * created first, and makes selected the default property in place of the inherited one. Both names
 * are public constants reused in the formats, the registrations and getDefaultPropertyName, so
 * those uses cannot drift apart.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WToggleButton;

/**
 * Context of toggle buttons, check boxes and radio buttons: the button variables plus the selection
 * and the button group.
 */
public class WToggleButtonContext extends WButtonContext<WToggleButton>
{
  public static final String V_SELECTED = "selected";
  public static final String V_BUTTON_GROUP_ID = "buttonGroupID";
  
  public static final TableFormat VFT_SELECTED = new TableFormat(1, 1, "<" + V_SELECTED + "><B><D=" + Res.get().getString("wSelected") + ">");
  /**
   * A string field flagged F=N, with no fixed list of group IDs.
   */
  public static final TableFormat VFT_BUTTON_GROUP_ID = new TableFormat(1, 1, "<" + V_BUTTON_GROUP_ID + "><S><F=N><D=" + Res.get().getString("wButtonGroup") + ">");
  
  public WToggleButtonContext(WToggleButton component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return V_SELECTED;
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition(V_SELECTED, Res.get().getString("wSelected"), VFT_SELECTED);
    addComponentPropertyDefinition(V_BUTTON_GROUP_ID, Res.get().getString("wButtonGroup"), VFT_BUTTON_GROUP_ID);
  }
}

/*
 * Adds tab placement, tab layout policy and selected index as integer component properties after
 * the definitions of WDependentContainersHolderContext. All three formats are static and shared,
 * with descriptions fetched from Res once at class load, while the description argument of each
 * definition is fetched anew on every call.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;

/**
 * Context of a tabbed panel: tab placement, layout policy and the selected tab.
 */
public class WTabbedPanelContext extends WDependentContainersHolderContext<WComponentContext, WTabbedPanel>
{
  public static final TableFormat VFT_TAB_PLACEMENT = new TableFormat(1, 1, "<tabPlacement><I><D=" + Res.get().getString("wTabPlacement") + ">");
  public static final TableFormat VFT_TAB_LAYOUT_POLICY = new TableFormat(1, 1, "<tabLayoutPolicy><I><D=" + Res.get().getString("wTabLayoutPolicy") + ">");
  /**
   * An integer with no bounds in its format, and nothing in this class ties it to the number of
   * tabs.
   */
  public static final TableFormat VFT_SELECTED_INDEX = new TableFormat(1, 1, "<selectedIndex><I><D=" + Res.get().getString("wSelectedIndex") + ">");
  
  public WTabbedPanelContext(WTabbedPanel component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // super runs first, so the dependent container definitions precede these.
    super.createVariableDefinitions();
    addComponentPropertyDefinition("tabPlacement", Res.get().getString("wTabPlacement"), VFT_TAB_PLACEMENT);
    addComponentPropertyDefinition("tabLayoutPolicy", Res.get().getString("wTabLayoutPolicy"), VFT_TAB_LAYOUT_POLICY);
    addComponentPropertyDefinition("selectedIndex", Res.get().getString("wSelectedIndex"), VFT_SELECTED_INDEX);
  }
}

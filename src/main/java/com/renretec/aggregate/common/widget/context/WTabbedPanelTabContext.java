/*
 * Adds a tab's title and icon to the definitions of WDependentContainerContext, which are created
 * first. Both formats are static and shared; title is a string and icon uses the A type letter, as
 * the root panel's background image does, and each is flagged F=N.
 */
package com.renretec.aggregate.common.widget.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;

/**
 * Context of a tab: the panel variables, index, title and icon.
 */
public class WTabbedPanelTabContext extends WDependentContainerContext<WTabbedPanelTab>
{
  public static final TableFormat VFT_TITLE = new TableFormat(1, 1, "<title><S><F=N><D=" + Res.get().getString("wTitle") + ">");
  public static final TableFormat VFT_ICON = new TableFormat(1, 1, "<icon><A><F=N><D=" + Res.get().getString("wIcon") + ">");
  
  public WTabbedPanelTabContext(WTabbedPanelTab component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    addComponentPropertyDefinition("title", Res.get().getString("wTitle"), VFT_TITLE);
    addComponentPropertyDefinition("icon", Res.get().getString("wIcon"), VFT_ICON);
  }
}

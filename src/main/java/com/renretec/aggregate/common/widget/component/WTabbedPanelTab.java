/*
 * Describes one tab of a tabbed panel: a dependent container with a title and an optional icon,
 * each changed with a property change event.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTabbedPanelTabContext;

/**
 * Tab of a tabbed panel: a panel with a title and an optional icon.
 */
public class WTabbedPanelTab extends WDependentContainer
{
  private String title;
  private Data icon;
  
  public WTabbedPanelTab(String name)
  {
    super(name, "tab", WTabbedPanelTabContext.class, Res.get().getString("wTab"), "gb_component_panel", "ls_widgets_tabbed_panel");
    // The title starts as the component name; a later setTitle changes only the title, not the
    // name.
    this.title = name;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    String old = this.title;
    this.title = title;
    firePropertyChange("title", old, title);
  }
  
  public Data getIcon()
  {
    return icon;
  }
  
  public void setIcon(Data icon)
  {
    Data old = this.icon;
    this.icon = icon;
    firePropertyChange("icon", old, icon);
  }
}

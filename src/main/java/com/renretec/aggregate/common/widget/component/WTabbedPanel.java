/*
 * Holds the settings of a tabbed panel whose tabs are dependent containers of the key "tab": where
 * the tabs sit, how they are laid out when they do not fit, and which one is selected. Setters
 * store their argument unchecked and fire a property change named after the property.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WTabbedPanelContext;

/**
 * Tabbed panel: its tabs (WTabbedPanelTab) in index order, the tab placement and layout policy, and the selected tab.
 */
public class WTabbedPanel extends WDependentContainersHolder
{
  /**
   * A SwingConstants side, TOP by default.
   */
  private int tabPlacement = SwingConstants.TOP;
  /**
   * A JTabbedPane layout policy; the default wraps tabs into further rows when they do not fit.
   */
  private int tabLayoutPolicy = JTabbedPane.WRAP_TAB_LAYOUT;
  /**
   * Zero-based index, 0 by default. It is not checked against the number of tabs, so it may point
   * past the last one.
   */
  private int selectedIndex;
  
  public WTabbedPanel(String name)
  {
    super(name, "tabbedPanel", WTabbedPanelContext.class, Res.get().getString("wTabbedPanel"), "gb_component_tabbed_panel", "ls_widgets_tabbed_panel");
  }
  
  @Override
  public String getDependentContainersKey()
  {
    // Matches the key "tab" that WTabbedPanelTab passes to its constructor, tying this holder to
    // its tab components.
    return "tab";
  }
  
  public int getTabPlacement()
  {
    return tabPlacement;
  }
  
  public void setTabPlacement(int tabPlacement)
  {
    Object old = this.tabPlacement;
    this.tabPlacement = tabPlacement;
    firePropertyChange("tabPlacement", old, tabPlacement);
  }
  
  public int getTabLayoutPolicy()
  {
    return tabLayoutPolicy;
  }
  
  public void setTabLayoutPolicy(int tabLayoutPolicy)
  {
    Object old = this.tabLayoutPolicy;
    this.tabLayoutPolicy = tabLayoutPolicy;
    firePropertyChange("tabLayoutPolicy", old, tabLayoutPolicy);
  }
  
  public int getSelectedIndex()
  {
    return selectedIndex;
  }
  
  public void setSelectedIndex(int selectedIndex)
  {
    Object old = this.selectedIndex;
    this.selectedIndex = selectedIndex;
    firePropertyChange("selectedIndex", old, selectedIndex);
  }
  }

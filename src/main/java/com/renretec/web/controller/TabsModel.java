/*
 * Holds an ordered list of tabs and the index of the selected one, and splits the list around that
 * index into the tabs before and after it.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Log;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Data model holding a list of tabs and the index of the active one.
 */
public class TabsModel<T> {

  private int activeTab;
  private List<T> tabs = new LinkedList<T>();

  public int getActiveTab() {
    return activeTab;
  }

  public void setActiveTab(int activeTab) {
    // Out-of-range indexes are logged and ignored, so the previous selection stays.
    if (activeTab < tabs.size() && activeTab >= 0) {
      this.activeTab = activeTab;
    } else {
      Log.WEB.warn("Unexpected activeTab value received: " + activeTab +
          " when tabs count is " + tabs.size());
    }
  }

  public List<T> getTabs() {
    return Collections.unmodifiableList(tabs);
  }

  /**
   * Returns the live list, so callers' changes show up in this model.
   */
  public List<T> getDirectTabs() {
    return tabs;
  }

  /**
   * activeTab is not rechecked here, so it can exceed the new list; getActiveTabComponent then
   * falls back to the first tab.
   */
  public void setTabs(List<T> tabs) {
    this.tabs = tabs;
  }

  public List<T> getBeforeActiveTabs() {
    List<T> list = new LinkedList<T>();
    // With four tabs and activeTab 2, this yields tabs 0 and 1, and getAfterActiveTabs yields tab
    // 3.
    for (int i = 0; i < activeTab; i++) {
      list.add(tabs.get(i));
    }
    return list;
  }

  public List<T> getAfterActiveTabs() {
    List<T> list = new LinkedList<T>();
    for (int i = activeTab + 1; i < tabs.size(); i++) {
      list.add(tabs.get(i));
    }
    return list;
  }

  public T getActiveTabComponent() {
    if (tabs.size() == 0) {
      return null;
    }

    if (activeTab >= 0 && activeTab < tabs.size()) {
      return tabs.get(activeTab);
    } else {
      return tabs.get(0);
    }
  }
}

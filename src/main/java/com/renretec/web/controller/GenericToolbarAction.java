/*
 * Base for the actions the desktop shows on toolbars, in context menus and as a tree node's
 * default action. Subclasses give actionPerformed, and the page reads the title, icon and enabled
 * flag to draw the action.
 */
package com.renretec.web.controller;

import com.renretec.web.model.WebActionEvent;

/**
 * An action offered on a toolbar or in a menu of the web desktop, with its title, icon and enabled
 * state; actionPerformed runs it.
 */
public abstract class GenericToolbarAction {

  private String title;
  private String icon;
  /**
   * Actions start enabled; the title and icon stay null until set.
   */
  private boolean enabled = true;

  public abstract void actionPerformed(WebActionEvent e);

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Path of the action's icon, or null.
   */
  public String getIcon() {
    return icon;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}

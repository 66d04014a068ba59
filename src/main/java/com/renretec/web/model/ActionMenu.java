/*
 * Holds the actions offered in a tree node's context menu, in the order they were added, plus the
 * name of the one used by default.
 */
package com.renretec.web.model;

import com.renretec.web.controller.GenericToolbarAction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A context menu of actions; one of them, named by its action name, may be the default.
 */
public class ActionMenu {

  private final List<GenericToolbarAction> actions = new LinkedList<GenericToolbarAction>();
  /**
   * Only a name; nothing checks that an action in the list carries it.
   */
  private String defaultAction;

  public void addAction(GenericToolbarAction action) {
    actions.add(action);
  }

  public List<GenericToolbarAction> getActions() {
    // A read-only view over the live list, so actions added later still show through it.
    return Collections.unmodifiableList(actions);
  }

  /**
   * Name of the default action, or null.
   */
  public String getDefaultAction() {
    return defaultAction;
  }

  public void setDefaultAction(String defaultAction) {
    this.defaultAction = defaultAction;
  }
}

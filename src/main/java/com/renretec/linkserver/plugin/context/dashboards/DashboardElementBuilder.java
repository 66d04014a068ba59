/*
 * Base of the element builders. Subclasses give the per-user command, and build turns it into a
 * DashboardElement at a location chosen by the caller. When the builder has a validity expression,
 * build copies it onto the element. A builder keeps no per-user state, so one instance can build
 * elements for any number of users.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Builds one element of a predefined dashboard for a given user: the command the element shows
 * (built per user, since it usually refers to the user's own resources), with a title, a window
 * location and an optional validity expression.
 */
public abstract class DashboardElementBuilder
{
  private final String title;
  /**
   * Not final, because it is set after construction. It is read on each build, so a change affects
   * only elements built afterwards.
   */
  private String validityExpression;
  
  public DashboardElementBuilder(String title)
  {
    this.title = title;
  }
  
  /**
   * The element's command for this user, or null when the user lacks what the element shows.
   */
  protected abstract GenericActionCommand buildActionCommand(String username) throws ContextException;
  
  /**
   * The element at the given location, or null when no command could be built for the user.
   */
  public DashboardElement build(String username, WindowLocation location) throws ContextException
  {
    GenericActionCommand command = buildActionCommand(username);
    
    // A null command means this user has nothing to show; DashboardManager.addElement then skips
    // the null element.
    if (command == null)
    {
      return null;
    }
    
    DashboardElement element = new DashboardElement(location, command);
    
    // Only a non-null expression is copied; otherwise the element keeps its own value.
    if (validityExpression != null)
    {
      element.setValidityExpression(validityExpression);
    }
    
    return element;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  /**
   * Expression evaluated against the context a relative dashboard is opened on: the element is
   * shown only when it gives true.
   */
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
  }
}

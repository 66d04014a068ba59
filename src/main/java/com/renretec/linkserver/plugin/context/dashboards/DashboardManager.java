/*
 * Singleton that works on a user's dashboards through the server's context manager, always with
 * the server's own caller controller. create calls the dashboards context's "create" function with
 * the bean converted to a table of Dashboard.FORMAT, then looks up the new child by the bean's
 * name. addElement converts an element to a record of DashboardElement.FORMAT and appends it to
 * the dashboard's "elements" variable. So a dashboard is created first and its elements are added
 * afterwards.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

/**
 * Creates dashboards of a user (through the "create" function of the user's dashboards context)
 * and adds their elements.
 */
public class DashboardManager
{
  private static final DashboardManager INSTANCE = new DashboardManager();
  
  private DashboardManager()
  {
  }
  
  public static DashboardManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String dashboard)
  {
    // True exactly when the dashboard's path resolves to a context for the server controller.
    return Server.getContextManager().get(ContextUtils.dashboardContextPath(username, dashboard), Server.getCallerController()) != null;
  }
  
  /**
   * A new dashboard, without elements, with the given properties.
   */
  public DashboardContext create(String username, Dashboard dashboard) throws ContextException
  {
    DashboardsContext dashboardsContext = getDashboardsContext(username);
    if (dashboardsContext == null)
    {
      // The message ends with the dashboards path that could not be found.
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.dashboardsContextPath(username));
    }
    
    try
    {
      dashboardsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
    }
    catch (DataTableException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
    
    // The child is looked up by the bean's name, so the create function must name it after the
    // name field; the cast expects a DashboardContext.
    return (DashboardContext) dashboardsContext.getChild(dashboard.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String dashboard) throws ContextException
  {
    // The dashboard name is the function's only argument.
    getDashboardsContext(username).callFunction("delete", Server.getCallerController(), new Object[] { dashboard });
  }
  
  public DashboardsContext getDashboardsContext(String username)
  {
    // Null when no context exists at that path, as exists relies on; a context of another type
    // makes the cast fail.
    return (DashboardsContext) Server.getContextManager().get(ContextUtils.dashboardsContextPath(username), Server.getCallerController());
  }
  
  /**
   * Appends the element to the dashboard's elements. A null element (one its builder could not
   * make for the user) is skipped.
   */
  public void addElement(DashboardContext dashboardContext, DashboardElement element) throws ContextException
  {
    if (element == null)
    {
      return;
    }
    
    try
    {
      // Each call appends one record, so elements keep the order in which they are added.
      dashboardContext.addVariableRecord("elements", Server.getCallerController(), DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
    }
    catch (DataTableException ex)
    {
      // A failed bean-to-record conversion is rethrown with its message and cause.
      throw new ContextException(ex.getMessage(), ex);
    }
  }
}

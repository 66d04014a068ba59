/*
 * Manages widgets through one shared instance that looks contexts up by path with the server's
 * caller controller. exists checks a widget path. create converts a Widget bean to a table, calls
 * the widgets context's create function and then fetches the new child. delete calls the delete
 * function.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

/**
 * Creates widgets of a user (through the "create" function of the user's widgets context).
 */
public class WidgetManager
{
  private static final WidgetManager INSTANCE = new WidgetManager();
  
  private WidgetManager()
  {
  }
  
  public static WidgetManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String widget)
  {
    return Server.getContextManager().get(ContextUtils.widgetContextPath(username, widget), Server.getCallerController()) != null;
  }
  
  /**
   * A new widget with the given properties, template included.
   */
  public WidgetContext create(String username, Widget widget) throws ContextException
  {
    WidgetsContext widgetsContext = getWidgetsContext(username);
    // Fails with the missing path in the message when the user has no widgets context.
    if (widgetsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.widgetsContextPath(username));
    }
    
    try
    {
      widgetsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(widget, Widget.FORMAT, true));
    }
    catch (DataTableException ex)
    {
      // A conversion failure is rethrown as a ContextException that keeps the original as its
      // cause.
      throw new ContextException(ex.getMessage(), ex);
    }
    
    // The new child is looked up by the widget's name, so the bean's name is expected to be set.
    return (WidgetContext) widgetsContext.getChild(widget.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String widget) throws ContextException
  {
    getWidgetsContext(username).callFunction("delete", Server.getCallerController(), new Object[] { widget });
  }
  
  public WidgetsContext getWidgetsContext(String username)
  {
    return (WidgetsContext) Server.getContextManager().get(ContextUtils.widgetsContextPath(username), Server.getCallerController());
  }
}

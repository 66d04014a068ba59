/*
 * Builds a LaunchWidget command whose parameter table points at the named widget's context path
 * under the requesting user. Each user thus gets their own widget of that name, and one builder
 * serves every user.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Element builder launching one of the user's widgets, named here; the widget's template is read
 * when the dashboard opens.
 */
public class WidgetElementBuilder extends DashboardElementBuilder
{
  private final String widgetName;
  
  public WidgetElementBuilder(String title, String widgetName)
  {
    super(title);
    this.widgetName = widgetName;
  }
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    // A fresh table is made on each call, so elements of different users never share a parameter
    // table.
    DataTable parameters = new DataTable(LaunchWidget.CFT_LAUNCH_WIDGET, true);
    parameters.rec().setValue("widgetContext", ContextUtils.widgetContextPath(username, widgetName));
    return new LaunchWidget(getTitle(), parameters);
  }
}

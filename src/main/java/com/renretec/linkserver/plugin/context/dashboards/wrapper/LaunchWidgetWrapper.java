/*
 * Builds a LaunchWidget command for a dashboard element, taking the widget template and a fallback
 * default context from the widget context named in the parameters. The format makes widgetContext
 * mandatory and limits its editor to widget contexts. It also drops the fields that prepareCommand
 * fills in itself. A command is returned only when the named widget context resolves for the
 * caller.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;

public class LaunchWidgetWrapper extends ActionCommandWrapper<LaunchWidget>
{
  public static final TableFormat FORMAT = LaunchWidget.CFT_LAUNCH_WIDGET.clone();

  static
  {
    // Non-nullable, so every element names a widget. The mask editor option limits choices to
    // WidgetContext instances.
    FORMAT.getField("widgetContext").setNullable(false).setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(WidgetContext.class));
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("template");
    FORMAT.removeField("location");
  }

  public LaunchWidgetWrapper()
  {
    super(FORMAT);
  }

  @Override
  public LaunchWidget prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
  {
    final LaunchWidget cmd = new LaunchWidget(title, parameters);
    cmd.setLocation(location);

    // The cast throws ClassCastException if the path resolves to a context of another class.
    final WidgetContext widgetContext = (WidgetContext) Server.getContextManager().get(cmd.getWidgetContext(), caller);

    // A path that resolves to nothing yields null instead of a command.
    if (widgetContext == null)
    {
      Log.DASHBOARDS.warn("Widget context not available: " + cmd.getWidgetContext());
      return null;
    }
    
    cmd.setTemplate(widgetContext.getWidget().prepareTemplate());
    // An explicit default context wins. Otherwise the widget's own default context is used, for
    // example when the dashboard is opened without one.
    cmd.setDefaultContext(defaultContext != null ? defaultContext.getPath() : widgetContext.getWidget().getDefaultContext());
    // The input of the action that opened the dashboard is passed on to the widget.
    cmd.setInput(openDashboardActionInput);

    return cmd;
  }
}

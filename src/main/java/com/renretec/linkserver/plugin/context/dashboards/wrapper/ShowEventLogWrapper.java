/*
 * Builds a ShowEventLog command from an element's parameters and sets only its window location.
 * The format drops location, which the dashboard supplies, and gives the eventFilter field a mask
 * editor keyed by "eventFilter". The default context, caller and dashboard input are ignored.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.WindowLocation;

public class ShowEventLogWrapper extends ActionCommandWrapper<ShowEventLog>
{
  public static final TableFormat FORMAT = ShowEventLog.CFT_SHOW_EVENT_LOG.clone();

  static
  {
    FORMAT.removeField("location");
    FORMAT.getField("eventFilter").setEditorOptions(StringFieldFormat.encodeMaskEditorOptions("eventFilter"));
  }

  public ShowEventLogWrapper()
  {
    super(FORMAT);
  }

  @Override
  public ShowEventLog prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
  {
    final ShowEventLog cmd = new ShowEventLog(title, parameters);
    // Nothing is validated here. The event filter and other options pass through as stored.
    cmd.setLocation(location);
    return cmd;
  }
}

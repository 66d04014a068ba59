/*
 * Builds a read-only EditData command in a dockable frame, with its data computed at preparation
 * time. The parameter format drops the fields the wrapper sets itself (data, useDockableFrame,
 * readOnly, defaultContext, location), leaving only the ones the element supplies. prepareCommand
 * evaluates the command's expression against the default context and stores the resulting table as
 * the command's data.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;

public class EditDataWrapper extends ActionCommandWrapper<EditData>
{
  public static final TableFormat FORMAT = EditData.CFT_EDIT_DATA.clone();
  
  static
  {
    FORMAT.removeField("data");
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("readOnly");
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("location");
  }
  
  public EditDataWrapper()
  {
    super(FORMAT);
  }

  @Override
  public EditData prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
  {
    final EditData cmd = new EditData(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setReadOnly(true);
    cmd.setLocation(location);
    // Without a default context the command carries a null default context path.
    cmd.setDefaultContext(defaultContext != null ? defaultContext.getPath() : null);
    
    // The evaluator is bound to the server's context manager, the default context and the caller.
    // Its third argument is null.
    final Evaluator evaluator = new Evaluator(Server.getContextManager(), defaultContext, null, caller);
    
    try
    {
      // The expression comes from the parameters given to the constructor. Any exception while
      // parsing or evaluating it is caught below, so the caller receives null rather than a
      // command with no data.
      cmd.setData(evaluator.evaluateToDataTable(new Expression(cmd.getExpression())));
      return cmd;
    }
    catch (Exception ex)
    {
      Log.DASHBOARDS.warn("Error evaluating edit data expression: " + ex.getMessage(), ex);
      return null;
    }
  }
}

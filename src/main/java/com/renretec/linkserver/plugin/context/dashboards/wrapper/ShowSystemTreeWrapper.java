/*
 * Builds a ShowSystemTree command from an element's parameters and sets only its location. In the
 * element format, a single required "root" field replaces the "roots" field, and location is
 * removed because the dashboard provides it.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

public class ShowSystemTreeWrapper extends ActionCommandWrapper<ShowSystemTree>
{
  public static final TableFormat FORMAT = ShowSystemTree.CFT_SHOW_SYSTEM_TREE.clone();

  static
  {
    // Non-nullable, so every configured tree element names a root.
    FORMAT.getField("root").setNullable(false);
    FORMAT.removeField("roots");
    FORMAT.removeField("location");
  }

  public ShowSystemTreeWrapper()
  {
    super(FORMAT);
  }

  @Override
  public ShowSystemTree prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
  {
    final ShowSystemTree cmd = new ShowSystemTree(title, parameters);
    cmd.setLocation(location);
    return cmd;
  }
}

/*
 * Builds an EditProperties command from a dashboard element's parameters. The command opens in a
 * dockable frame at the given location, with dynamic and async both switched on. Those forced
 * fields, location and "slaves" are removed from the element's format. The default context, caller
 * and dashboard input passed to prepareCommand are not used.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

public class EditPropertiesWrapper extends ActionCommandWrapper<EditProperties>
{
  public static final TableFormat FORMAT = EditProperties.CFT_EDIT_PROPERTIES.clone();
  
  static
  {
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("dynamic");
    FORMAT.removeField("async");
    FORMAT.removeField("slaves");
    FORMAT.removeField("location");
  }
  
  public EditPropertiesWrapper()
  {
    super(FORMAT);
  }

  @Override
  public EditProperties prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
  {
    final EditProperties cmd = new EditProperties(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setLocation(location);
    cmd.setDynamic(true);
    cmd.setAsync(true);
    return cmd;
  }
}

/*
 * Function implementation that walks every device context of every user the caller can expand. For
 * each device it lets ConfigUtils.markBaseline update the "configurations" table, and writes the
 * table back only when that method reports a change. Its con, def, request and parameters
 * arguments are never read. Failures are contained per device, so one unreadable device leaves the
 * rest of the run unaffected.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.util.List;

/**
 * For every device context matching the mask, marks the newest configuration of each type as
 * baseline. Always returns null.
 */
public class BaselineWholeNetworkImplementation implements FunctionImplementation{

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // Wildcards for both the user and the device part make the mask cover all devices of all
    // users.
    String devicesMask = ContextUtils.deviceContextPath("*", "*");
    List<Context> contexts = ContextUtils.expandMaskToContexts(devicesMask, Server.getContextManager(), caller);
    for (Context context : contexts) {
      // Each device is handled on its own, so an error on one does not stop the loop.
      markBaselineConfigs(context, caller);
    }
    return null;
  }

  /**
   * Read with the server caller controller but written with the requesting caller, and only when a
   * flag changed. A ContextException skips just this device.
   */
  private void markBaselineConfigs(Context context, CallerController caller) {
    try {
      DataTable configs = context.getVariable("configurations", Server.getCallerController());
      // The table passed to markBaseline is the same object written back, so its changes must be
      // made to that table. A false result skips the write entirely.
      if (ConfigUtils.markBaseline(configs)) {
        context.setVariable("configurations", caller, configs);
      }
    }
    catch(ContextException ex) {
      // device is skipped
    }
  }

}

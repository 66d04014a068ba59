/*
 * Function implementation that walks every device context of every user the caller can expand. It
 * lets ConfigUtils.clearBaselines reset the baseline flags in each device's "configurations"
 * table. A device's table is written back only when something changed, and a failing device is
 * skipped. None of the function's own arguments except the caller are read.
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
 * Clears the baseline flag on every stored configuration of every device context matching the
 * mask. Always returns null.
 */
public class ClearAllBaselinesImplementation implements FunctionImplementation{

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // Wildcards for both user and device give a mask over all devices the caller can reach.
    String devicesMask = ContextUtils.deviceContextPath("*", "*");
    List<Context> contexts = ContextUtils.expandMaskToContexts(devicesMask, Server.getContextManager(), caller);
    for (Context context : contexts) {
      // One call per device; its errors stay inside it, so the loop always reaches the last
      // device.
      clearBaselinesConfigs(context, caller);
    }
    return null;
  }

  /**
   * Written with the requesting caller only when a flag changed. A ContextException skips just
   * this device.
   */
  private void clearBaselinesConfigs(Context context, CallerController caller) {
    try {
      DataTable configs = context.getVariable("configurations", Server.getCallerController());
      // The same table object is cleared and then written back. When nothing changed, no write
      // happens, so devices without baselines are left untouched.
      if (ConfigUtils.clearBaselines(configs)) {
        context.setVariable("configurations", caller, configs);
      }
    }
    catch(ContextException ex) {
      // device is skipped
    }
  }

}

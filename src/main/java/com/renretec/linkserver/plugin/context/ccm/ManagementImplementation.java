/*
 * Function implementation that returns the device context's "configurations" variable as read with
 * the caller and request controllers it receives. The backup and comparison code instead reads it
 * with Server.getCallerController().
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;

public class ManagementImplementation implements FunctionImplementation {

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    return con.getVariable("configurations", caller, request);
  }

}

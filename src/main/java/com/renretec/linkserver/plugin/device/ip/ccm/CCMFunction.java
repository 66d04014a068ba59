/*
 * Pairs a function's definition with its execution, which turns an input data table into a result
 * table or throws DeviceException.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;

public interface CCMFunction
{
  public FunctionDefinition getFunctionDefinition();
  
  public DataTable execute(DataTable inputRec) throws DeviceException;
}

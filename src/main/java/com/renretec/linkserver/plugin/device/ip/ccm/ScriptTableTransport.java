package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

/**
 * A control connection to a device (Telnet, SSH) that runs a script table there.
 */
public interface ScriptTableTransport
{
  /**
   * Connects to the device, runs the script with the given variables and returns what its rows
   * captured, in resultFormat.
   */
  public DataTable execute(String address, DataTable script, DataTable variables, TableFormat resultFormat) throws DeviceException;
}

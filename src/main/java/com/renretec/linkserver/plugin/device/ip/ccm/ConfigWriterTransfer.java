/*
 * Declares one operation that takes a protocol version, three integer mode values, a directory,
 * two tables and a payload, and returns a table in the given result format or fails with a
 * DeviceException.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public interface ConfigWriterTransfer {
  public DataTable execute(int protocolVersion, int uploadToTerminal, int eraseWriteExtract, String dir, DataTable ccmFileFields, DataTable otherFiles, Data payload, TableFormat resultTableFormat) throws DeviceException;
}

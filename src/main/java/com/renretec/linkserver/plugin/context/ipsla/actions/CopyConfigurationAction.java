/*
 * Asks a router to copy its running configuration to its startup configuration by adding one row
 * to the device's copy table variable and writing the whole table back. execute checks that the
 * defining context has that variable and reads it as the calling user. It then picks a row index
 * above every index already present, fills in the source, destination and row status codes, sets
 * the variable and logs the request.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

import java.text.MessageFormat;

/**
 * Saves the running configuration of the router as its startup configuration, so that the IP SLA tests
 * configured on it survive a restart: a new row of the device's configuration copy table (ccCopyTable) asks the
 * router to copy running to startup configuration.
 */
public class CopyConfigurationAction extends ServerAction
{
  public static final String V_COPY_TABLE = "ccCopyTable";
  
  private static final int FILE_TYPE_STARTUP_CONFIG = 3;
  private static final int FILE_TYPE_RUNNING_CONFIG = 4;
  private static final int ROW_STATUS_CREATE_AND_GO = 4;
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext device = getDefiningContext();
    
    // Devices without the copy table variable fail with a localized error that names the device
    // path, before any read or write.
    if (device.getVariableDefinition(V_COPY_TABLE) == null)
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errNoCopyTable"), device.getPath()));
    }
    
    DataTable table = device.getVariable(V_COPY_TABLE, getCallerController());
    
    // The row's index is free among the rows the device lists
    int index = 1;
    for (DataRecord rec : table)
    {
      Integer existing = rec.getInt("ccCopyIndex");
      // Rows with no index are skipped. For indexes 1 and 3 the index moves to 2, then to 4. An
      // empty table gives 1.
      if (existing != null && existing >= index)
      {
        index = existing + 1;
      }
    }
    
    DataRecord rec = table.addRecord();
    rec.setValue("ccCopyIndex", index);
    rec.setValue("ccCopySourceFileType", FILE_TYPE_RUNNING_CONFIG);
    rec.setValue("ccCopyDestFileType", FILE_TYPE_STARTUP_CONFIG);
    // All four values are set on the new record before the table is written back in a single call.
    rec.setValue("ccCopyEntryRowStatus", ROW_STATUS_CREATE_AND_GO);
    
    // The whole table, old rows plus the new one, is written back with the same caller controller
    // that read it.
    device.setVariable(V_COPY_TABLE, getCallerController(), table);
    
    IpSlaContextPlugin.LOGGER.info("Copying running configuration to startup configuration of " + device.getPath());
    
    // No result table is returned, so success shows only as the absence of an exception.
    return null;
  }
}

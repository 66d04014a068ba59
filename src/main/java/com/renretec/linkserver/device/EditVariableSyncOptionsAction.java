/*
 * Lets a user edit the synchronization options of one variable. It finds that variable's row in
 * the context's settingSyncOptions table, shows it in a single-record editor with name and
 * description hidden, and writes the edited row back as part of the whole table. Nothing changes
 * if the variable has no row or the editor returns null.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

public class EditVariableSyncOptionsAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    DataTable syncOptions = con.getVariable("settingSyncOptions", getCallerController());
    
    DataRecord rec = syncOptions.select("name", vd.getName());
    
    if (rec == null)
    {
      return;
    }
    
    // The format is cloned so that hiding fields and fixing the row count at one doesn't change
    // the stored table's format.
    TableFormat format = rec.getFormat().clone();
    
    format.getField("name").setHidden(true);
    format.getField("description").setHidden(true);

    format.setMinRecords(1).setMaxRecords(1);
    
    DataTable data = new DataTable(format);
    
    DataTableReplication.copy(rec.wrap(), data, true, true);

    data = getProcessor().editData(Lsres.get().getString("devSyncOptions"), data, "var_sync", "ls_devices_settings_sync_options", null);

    if (data == null)
    {
      return;
    }

    // The edited values go into the selected row of the full table, so the following setVariable
    // stores the other variables' rows unchanged.
    DataTableReplication.copyRecord(data.rec(), rec);
    
    con.setVariable("settingSyncOptions", getCallerController(), syncOptions);
  }
}

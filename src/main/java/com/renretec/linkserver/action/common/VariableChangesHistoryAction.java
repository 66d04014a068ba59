/*
 * Variable-related action that shows a variable's change history. It calls the "variableHistory"
 * function of the "utilities" context with the owning context's path and the variable name. It
 * then opens the returned table in the processor's data editor under a localized title.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.VariableRelatedAction;

public class VariableChangesHistoryAction extends VariableRelatedAction
{

  public VariableChangesHistoryAction()
  {
    super();
  }

  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    // The context lookup and the function call are both made on behalf of this action's caller
    // controller.
    Context utilsContext = Server.getContextManager().get("utilities", getCallerController());
    DataTable history = utilsContext.callFunction("variableHistory", getCallerController(), new Object[] {(con.getPath()), vd.getName()});
    getProcessor().editData(Lsres.get().getString("conVariableHistory"), history, false, true);
  }

}

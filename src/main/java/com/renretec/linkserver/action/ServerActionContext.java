/*
 * Holds, for one started action, the objects fixed at its start plus one mutable slot for the
 * stored input data. ServerActionHelper fills that slot right after initAction, and the action
 * reads it later.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.context.ServerCallerData;

/**
 * What the server knows about a started action: its definition, the context it runs on (normally
 * the context holding the definition) and the caller who started it. It also keeps the stored
 * input data the action was started with (pre-set answers to the parameter commands of the
 * definition, see ServerAction.getParameter).
 */
public class ServerActionContext
{
  private final ActionDefinition actionDefinition;
  private final ServerContext definingContext;
  private final CallerController<ServerCallerData> callerController;
  
  /**
   * Set after construction, so it cannot be final; volatile makes the write visible to whichever
   * thread reads it next.
   */
  private volatile DataTable inputData;
  
  public ServerActionContext(ActionDefinition actionDefinition, ServerContext definingContext, CallerController<ServerCallerData> callerController)
  {
    this.actionDefinition = actionDefinition;
    this.definingContext = definingContext;
    this.callerController = callerController;
  }
  
  public ActionDefinition getActionDefinition()
  {
    return actionDefinition;
  }
  
  public ServerContext getDefiningContext()
  {
    return definingContext;
  }
  
  public CallerController<ServerCallerData> getCallerController()
  {
    return callerController;
  }
  
  /**
   * One record whose table fields, named after the parameter commands, hold their values; null for
   * none.
   */
  DataTable getInputData()
  {
    return inputData;
  }
  
  void setInputData(DataTable inputData)
  {
    this.inputData = inputData;
  }
  
  @Override
  public String toString()
  {
    // The defining context is shown by its path, or as null when there is none.
    return actionDefinition + " on " + (definingContext != null ? definingContext.getPath() : null) + " for " + callerController;
  }
}

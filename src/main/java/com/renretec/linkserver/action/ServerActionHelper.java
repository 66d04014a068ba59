/*
 * Static entry points that find an action definition by name, start the action through the
 * context's initAction and attach the stored input data to the new run's ServerActionContext.
 * initAction returns the ID and leaves the stepping to the client. executeNonInteractively goes on
 * to run the action to its end in the caller's ServerActionManager and turns setup failures into
 * entries of the returned error map.
 */
package com.renretec.linkserver.action;

import java.util.LinkedHashMap;
import java.util.Map;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerCallerData;

/**
 * Starts actions of server contexts by name, for a client or without one.
 */
public class ServerActionHelper
{
  /**
   * Not instantiable; the class has only static methods.
   */
  private ServerActionHelper()
  {
  }
  
  /**
   * Starts the named action of the context in the caller's action manager (checking the caller's
   * permissions first).
   * 
   * @param initialParameters
   *          input the action is run with (e.g. the context dropped onto it), or null
   * @param inputData
   *          stored values of the action's parameters (see ServerAction.getParameter), or null
   * @return the ID to step the action with
   */
  public static ActionIdentifier initAction(BaseServerContext context, String actionName, CallerController<ServerCallerData> caller, DataTable initialParameters, DataTable inputData,
      ActionExecutionMode mode) throws ContextException
  {
    // Throws ContextException when the context has no action of that name.
    ActionDefinition def = getActionDefinition(context, actionName);
    
    ActionIdentifier actionId = context.initAction(def, new ServerActionInput(initialParameters), mode, caller);
    
    // The caller's action manager must return a ServerActionContext for the new ID; otherwise the
    // cast throws ClassCastException.
    ServerActionContext actionContext = (ServerActionContext) caller.getCallerData().getActionManager().getActionContext(actionId);
    
    // Stored on the run after it starts; null when no values were given.
    actionContext.setInputData(inputData);
    
    return actionId;
  }
  
  /**
   * Runs the named action of the context to its end without a client, in the caller's action
   * manager (see ServerActionCommandProcessor for what stands in for the client's answers).
   * 
   * @return the errors of the run (error message to details), empty when it succeeded
   */
  public static Map<String, String> executeNonInteractively(Context context, String actionName, DataTable initialParameters, DataTable inputData, ActionExecutionMode mode,
      CallerController caller)
  {
    // Keeps insertion order, so errors are returned in the order they were added.
    Map<String, String> errors = new LinkedHashMap<String, String>();
    
    try
    {
      // Checked first, so an unsuitable context becomes an error entry instead of a
      // ClassCastException.
      if (!(context instanceof BaseServerContext))
      {
        throw new ContextException("Actions of context '" + context.getPath() + "' cannot be run on the server");
      }
      
      CallerData callerData = caller.getCallerData();
      // Only ServerCallerData carries an action manager; any other caller data counts as having
      // none.
      ActionManager actionManager = callerData instanceof ServerCallerData ? ((ServerCallerData) callerData).getActionManager() : null;
      
      if (!(actionManager instanceof ServerActionManager))
      {
        throw new ContextException("Caller " + caller + " has no server action manager");
      }
      
      ActionDefinition def = getActionDefinition(context, actionName);
      
      @SuppressWarnings("unchecked")
      ActionIdentifier actionId = ((BaseServerContext) context).initAction(def, new ServerActionInput(initialParameters), mode, caller);
      
      ServerActionManager serverActionManager = (ServerActionManager) actionManager;
      
      serverActionManager.getActionContext(actionId).setInputData(inputData);
      
      // Runs the action to its end and returns the errors the run recorded, such as those from
      // showError without a client.
      errors.putAll(serverActionManager.executeNonInteractively(actionId));
    }
    catch (ContextException ex)
    {
      Log.CONTEXT_ACTIONS.warn("Error executing action '" + actionName + "' of context '" + context.getPath() + "' non-interactively: " + ex.getMessage(), ex);
      
      // Each setup failure (non-server context, no server action manager, unknown action, failing
      // initAction) becomes one entry: its message, or toString when it has none, mapped to
      // toString. Only ContextException is caught; other exceptions reach the caller.
      errors.put(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex.toString());
    }
    
    return errors;
  }
  
  private static ActionDefinition getActionDefinition(Context context, String actionName) throws ContextException
  {
    ActionDefinition def = context.getActionDefinition(actionName);
    
    if (def == null)
    {
      // The message is a localized text followed by the action name.
      throw new ContextException(Lsres.get().getString("conActionNotAvail") + actionName);
    }
    
    return def;
  }
}

/*
 * Starts a named action of a server context on a daemon thread and drives it step by step.
 * initAction begins the action with the caller's input, then stepAction is called with a null
 * response until it returns no command or the step limit is reached. Every command is only logged,
 * and failures are logged, never reported to the caller; invoke returns at once.
 */
package com.renretec.aggregate.client.operation;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.RemoteConnector;

/**
 * Runs an action of a context on behalf of the client, away from the event thread: the action is
 * started with the given input and stepped until it ends. Commands that would ask the user are
 * answered with no response, so the action goes on with its defaults.
 */
public class InvokeActionOperation
{
  private static final int MAX_STEPS = 1000;
  private static final ActionExecutionMode MODE = new ActionExecutionMode(3);
  
  public static void invoke(final String actionName, final Context context, final RemoteConnector connector, final DataTable input)
  {
    Thread thread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        execute(actionName, context, connector, input);
      }
    }, "InvokeActionOperation-" + actionName);
    // A daemon thread doesn't keep the JVM alive if an action is still stepping when the program
    // exits.
    thread.setDaemon(true);
    thread.start();
  }
  
  static void execute(String actionName, Context context, RemoteConnector connector, DataTable input)
  {
    try
    {
      if (!(context instanceof ServerContext))
      {
        Log.CONTEXT_ACTIONS.warn("Cannot run action '" + actionName + "' of " + context.getPath() + ": not a server context");
        return;
      }
      ServerContext con = (ServerContext) context;
      // The connector's context manager supplies the caller controller when it has one; otherwise
      // the context's own manager does.
      CallerController caller = connector != null && connector.getContextManager() != null ? connector.getContextManager().getCallerController() : con.getContextManager().getCallerController();
      ActionIdentifier id = ActionUtils.initAction(con, actionName, new ServerActionInput(), input, MODE, caller);
      GenericActionCommand cmd = ActionUtils.stepAction(con, id, null, caller);
      int steps = 0;
      // steps is counted only while a command arrives. The check is post-increment, so at most
      // 1000 further steps follow the first one, 1001 stepAction calls in all.
      while (cmd != null && steps++ < MAX_STEPS)
      {
        Log.CONTEXT_ACTIONS.debug("Action '" + actionName + "' of " + con.getPath() + " sent command: " + cmd);
        cmd = ActionUtils.stepAction(con, id, null, caller);
      }
    }
    catch (Exception ex)
    {
      Log.CONTEXT_ACTIONS.warn("Error running action '" + actionName + "' of " + context.getPath(), ex);
    }
  }
}

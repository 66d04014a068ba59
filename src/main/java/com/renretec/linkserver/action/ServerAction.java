/*
 * Represents one run of an action. The base class holds the run's action context and session, both
 * set once by attach, and every accessor goes through those two fields. getParameter reads
 * table-typed input fields. The redirect methods create a fresh action for another definition,
 * attach it to a new action context and to this same session, and execute it. executeInteractively
 * uses redirect to run an action over many contexts and reports each failure without stopping.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.List;

/**
 * One run of a server action. The action manager creates it from its definition, attaches it to
 * the action context (definition, defining context, caller) and to the command processor of the
 * run, then calls execute. Everything the action shows or asks goes through getProcessor; other
 * actions are run in the same session with redirect.
 */
public abstract class ServerAction implements Action
{
  /**
   * Null until attach is called, so every getter fails with NullPointerException before then.
   */
  private ServerActionContext actionContext;
  private ServerActionManager.Session session;
  
  /**
   * Carries out the action.
   * 
   * @return what the action hands back to an action that redirected to it, or null
   */
  protected abstract ActionResult execute(ServerActionInput parameters) throws ContextException;
  
  /**
   * Must run before execute or any getter.
   */
  void attach(ServerActionContext actionContext, ServerActionManager.Session session)
  {
    this.actionContext = actionContext;
    this.session = session;
  }
  
  /**
   * The definition this action was made from (the same object the defining context holds).
   */
  public ActionDefinition getActionDefinition()
  {
    return actionContext.getActionDefinition();
  }
  
  /**
   * The caller who started the action.
   */
  public CallerController<ServerCallerData> getCallerController()
  {
    return actionContext.getCallerController();
  }
  
  /**
   * The context the action runs on.
   */
  public ServerContext getDefiningContext()
  {
    return actionContext.getDefiningContext();
  }
  
  /**
   * The channel to the client that started the action.
   */
  public ServerActionCommandProcessor getProcessor()
  {
    return session.getProcessor();
  }
  
  /**
   * The value of the parameter named after one of the definition's commands: taken from the input
   * data the action was started with, else from the table field of that name of the input. Null
   * when neither supplies it.
   */
  public DataTable getParameter(ServerActionInput parameters, String name)
  {
    // Data the run was started with takes precedence over the parameters. If both hold a
    // parameters table, the started-with one is returned.
    DataTable value = tableField(actionContext.getInputData(), name);
    
    if (value == null && parameters != null)
    {
      value = tableField(parameters.getData(), name);
    }
    
    return value;
  }
  
  private static DataTable tableField(DataTable table, String name)
  {
    // A null table, or one with no records, supplies nothing.
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    
    FieldFormat ff = table.getFormat().getField(name);
    
    // Only a table-typed field counts, and a field of the same name but another type is ignored.
    if (ff == null || ff.getType() != 'T')
    {
      return null;
    }
    
    // Only the first record is read.
    return table.rec().getDataTable(name);
  }
  
  /**
   * Runs the named action of the context in this session (same caller and client) and returns its
   * result.
   */
  public ActionResult redirect(ServerContext context, String actionName, ServerActionInput parameters) throws ContextException
  {
    ActionDefinition def = context.getActionDefinition(actionName);
    
    if (def == null)
    {
      throw new ContextException(Lsres.get().getString("conActionNotAvail") + actionName);
    }
    
    return redirect(context, def, parameters);
  }
  
  /**
   * Runs an action of the definition on the context in this session (same caller and client) and
   * returns its result. The definition need not belong to the context.
   */
  public ActionResult redirect(ServerContext context, ActionDefinition def, ServerActionInput parameters) throws ContextException
  {
    // Each redirect makes a new instance, so nested runs don't share state with this one.
    ServerAction action = ServerActionManager.instantiate(def);
    
    ServerActionContext redirected = new ServerActionContext(def, context, getCallerController());
    // Copying the input data means the redirected action's getParameter sees this run's
    // started-with data first, ahead of the parameters passed here.
    redirected.setInputData(actionContext.getInputData());
    
    // Attaching to the same session gives the redirected action the same processor, and so the
    // same client.
    action.attach(redirected, session);
    
    Log.CONTEXT_ACTIONS.debug("Redirecting action " + getActionDefinition() + " to action " + def + " of context '" + context.getPath() + "'");
    
    // Null parameters are replaced with an empty input so execute implementations always receive
    // an object.
    return action.execute(parameters != null ? parameters : new ServerActionInput());
  }
  
  /**
   * Runs the named action on each of the contexts in turn, in this session, with the given input
   * (or none). A context lacking the action, or a run that fails, is reported to the user under the
   * title and the other contexts still get their run.
   * 
   * @throws DisconnectionException when the session was stopped (its thread interrupted), which
   *           ends the runs
   */
  protected void executeInteractively(String title, ServerContext definingContext, List<Context> contexts, String actionName, DataTable input) throws DisconnectionException
  {
    for (Context context : contexts)
    {
      // Checked before each context, so an interrupt takes effect between runs, never during one.
      if (Thread.currentThread().isInterrupted())
      {
        throw new DisconnectionException(Lsres.get().getString("conActionInterrupted") + title);
      }
      
      ActionDefinition def = context.getActionDefinition(actionName);
      
      if (def == null)
      {
        // The missing action is shown at level 3, and the loop moves on to the next context.
        getProcessor().showMessage(title, Lsres.get().getString("conActionNotAvail") + actionName + " (" + context.getPath() + ")", 3);
        continue;
      }
      
      try
      {
        // Each run gets its own ServerActionInput around the same input table. A context that is
        // not a ServerContext fails the cast inside the try and is reported like a failed run.
        redirect((ServerContext) context, def, new ServerActionInput(input));
      }
      catch (Exception ex)
      {
        Log.CONTEXT_ACTIONS.warn("Error running action '" + actionName + "' of context '" + context.getPath() + "' for " + definingContext.getPath() + ": " + ex.getMessage(), ex);
        // Shown at level 4 after logging, and the loop then continues.
        getProcessor().showError(title, 4, ex.getMessage(), ex);
      }
    }
  }
  
  @Override
  public String toString()
  {
    // Before attach, this falls back to Object's toString.
    return actionContext != null ? actionContext.toString() : super.toString();
  }
}

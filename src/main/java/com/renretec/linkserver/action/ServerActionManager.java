/*
 * Passes each started action back and forth between a worker thread and the caller's service
 * calls. initAction builds the action and registers a Session under an ID made from a counter.
 * Each service call goes through Session.step, which starts the thread on the first call or queues
 * the client's response on later calls, then blocks until the action sends its next command or
 * ends. The action's thread blocks in exchange until the next response arrives, so the two queues
 * keep a strict alternation of one command out and one response in. executeNonInteractively
 * instead takes the session out of the map and runs the action in the calling thread, collecting
 * errors in the session's map.
 */
package com.renretec.linkserver.action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.Action;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.linkserver.context.ServerCallerData;

/**
 * Runs the actions of one caller. initAction makes the action from its definition and registers it
 * under a new ID; the action starts with the first service call and runs in a thread of its own.
 * Each command the action sends through its processor is what the next service call returns; the
 * action then waits until the following service call brings the client's response. A service call
 * returns null once the action has finished (the action is then forgotten), and throws the
 * action's error if it failed.
 * <p>
 * Every started action is added to the caller's action history (the newest last).
 */
public class ServerActionManager implements ActionManager<ServerActionContext>
{
  /**
   * Once the history holds more than this many entries, the oldest are dropped, so each caller
   * keeps at most the 100 newest.
   */
  private static final int MAX_HISTORY_SIZE = 100;
  
  private final ServerActionDirectory directory;
  
  /**
   * Entries are removed when an action ends or fails in a service call, when it is taken for a
   * non-interactive run, or by destroyAll.
   */
  private final Map<ActionIdentifier, Session> sessions = new ConcurrentHashMap<ActionIdentifier, Session>();
  
  /**
   * IDs come from incrementAndGet, so the first action gets "1" and the next "2", and no ID
   * repeats within one manager.
   */
  private final AtomicLong lastId = new AtomicLong();
  
  public ServerActionManager(ServerActionDirectory directory)
  {
    this.directory = directory;
  }
  
  @Override
  public ActionIdentifier initAction(ServerActionContext actionContext, ServerActionInput input, ActionExecutionMode mode) throws ContextException
  {
    // The action is instantiated before an ID is taken, so a definition that fails to instantiate
    // uses up no ID and leaves no session behind.
    ServerAction action = instantiate(actionContext.getActionDefinition());
    
    ActionIdentifier id = new ActionIdentifier(String.valueOf(lastId.incrementAndGet()));
    
    // A null input is replaced by an empty one, so the action and the history entry always have an
    // input to read.
    Session session = new Session(id, actionContext, action, input != null ? input : new ServerActionInput(), mode);
    
    // The action is attached before the session is put in the map, so a service call can never
    // find a session whose action has no context yet.
    action.attach(actionContext, session);
    
    sessions.put(id, session);
    
    // The history entry is written here, at init, so it exists even if the action is never
    // serviced or runs non-interactively.
    addToHistory(actionContext, session.input);
    
    Log.CONTEXT_ACTIONS.debug("Initialized action " + id + ": " + actionContext + ", mode " + mode);
    
    return id;
  }
  
  @Override
  public ServerActionContext getActionContext(ActionIdentifier actionId)
  {
    Session session = sessions.get(actionId);
    
    return session != null ? session.actionContext : null;
  }
  
  @Override
  public ActionCommand service(ActionIdentifier actionId, GenericActionResponse response) throws ContextException
  {
    Session session = sessions.get(actionId);
    
    if (session == null)
    {
      return null;
    }
    
    // Blocks until the action's thread yields a step; step is synchronized on the session, so
    // concurrent calls for one action run one after another.
    Step step = session.step(response);
    
    if (step.command != null)
    {
      return step.command;
    }
    
    // Only an end step gets here, and the session is forgotten before any error is thrown, so a
    // later call with this ID returns null instead of failing again.
    sessions.remove(actionId);
    
    if (step.error != null)
    {
      // A ContextException passes through unchanged; any other throwable, including an Error, is
      // wrapped with its message, or with its toString when it has no message.
      throw step.error instanceof ContextException ? (ContextException) step.error : new ContextException(message(step.error), step.error);
    }
    
    return null;
  }
  
  /**
   * Stops the threads of all running actions.
   */
  @Override
  public void destroyAll()
  {
    for (Session session : sessions.values())
    {
      // Interrupting wakes a thread blocked in exchange, which then ends the action with a
      // ContextRuntimeException; sessions that were never started have no thread and are only
      // dropped.
      session.destroy();
    }
    
    sessions.clear();
  }
  
  /**
   * Runs the registered, not yet started action to its end in the calling thread, without a
   * client: the processor answers every command itself (see ServerActionCommandProcessor).
   * 
   * @return the errors of the run (message to details), empty when it succeeded
   */
  Map<String, String> executeNonInteractively(ActionIdentifier actionId)
  {
    // Because the session is removed first, service calls for this ID return null from now on and
    // cannot step into the run.
    Session session = sessions.remove(actionId);
    
    if (session == null)
    {
      throw new IllegalStateException("Unknown action: " + actionId);
    }
    
    // Set before execute, so isInteractive already reports false while the action runs.
    session.interactive = false;
    
    try
    {
      ActionResult result = session.action.execute(session.input);
      
      Log.CONTEXT_ACTIONS.debug("Action " + actionId + " finished non-interactively, result: " + result);
    }
    catch (Exception ex)
    {
      Log.CONTEXT_ACTIONS.warn("Error executing action " + session.actionContext + " non-interactively: " + message(ex), ex);
      
      // Errors are keyed by message, so a second error with the same message replaces the details
      // of the first.
      session.addError(message(ex), ex);
    }
    
    return session.errors;
  }
  
  /**
   * A new action of the definition, not yet attached to a session.
   */
  static ServerAction instantiate(ActionDefinition def) throws ContextException
  {
    Action action;
    
    try
    {
      // Runtime failures while creating the action become a ContextException with the original
      // failure as its cause.
      action = def.instantiate();
    }
    catch (RuntimeException ex)
    {
      throw new ContextException(message(ex), ex);
    }
    
    // This also rejects a null action, since instanceof is false for null.
    if (!(action instanceof ServerAction))
    {
      throw new ContextException("Action " + def + " is not a server action: " + action);
    }
    
    return (ServerAction) action;
  }
  
  private static void addToHistory(ServerActionContext actionContext, ServerActionInput input)
  {
    // Callers without a controller or without caller data keep no history, and the method returns
    // without doing anything.
    ServerCallerData callerData = actionContext.getCallerController() != null ? actionContext.getCallerController().getCallerData() : null;
    
    if (callerData == null)
    {
      return;
    }
    
    List<ActionHistoryItem> history = callerData.getActionHistory();
    
    // Locks the list itself, so two inits for the same caller cannot interleave the add and the
    // trimming.
    synchronized (history)
    {
      history.add(new ActionHistoryItem(new Date(), actionContext.getDefiningContext().getPath(), actionContext.getActionDefinition().getName(), input.getData()));
      
      // The loop cuts the list down from the front, where the oldest entries are, until at most
      // MAX_HISTORY_SIZE remain.
      while (history.size() > MAX_HISTORY_SIZE)
      {
        history.remove(0);
      }
    }
  }
  
  private static String message(Throwable ex)
  {
    // Falls back to toString when there is no message, so error texts and error map keys are never
    // null.
    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
  }
  
  private static String details(Throwable ex)
  {
    StringWriter sw = new StringWriter();
    ex.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }
  
  /**
   * What a running action passes to the service call waiting for it: its next command, or its end
   * (with the error it failed with, if any).
   */
  private static class Step
  {
    /**
     * Non-null while the action is still running; a null command marks the end of the run.
     */
    private final GenericActionCommand command;
    private final Throwable error;
    
    private Step(GenericActionCommand command, Throwable error)
    {
      this.command = command;
      this.error = error;
    }
  }
  
  /**
   * One action run: the action, its context and input, its processor and the hand-over between the
   * action's thread and the service calls.
   */
  final class Session
  {
    private final ActionIdentifier id;
    private final ServerActionContext actionContext;
    private final ServerAction action;
    private final ServerActionInput input;
    private final ActionExecutionMode mode;
    private final ServerActionCommandProcessor processor;
    
    /**
     * Filled by the action's thread with commands and the end step, and drained by step; the queue
     * is unbounded, so add never blocks.
     */
    private final BlockingQueue<Step> steps = new LinkedBlockingQueue<Step>();
    /**
     * Filled by step from the second service call on, and drained by exchange in the action's
     * thread.
     */
    private final BlockingQueue<GenericActionResponse> responses = new LinkedBlockingQueue<GenericActionResponse>();
    
    /**
     * Keeps errors in the order they were added; access is guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, String> errors = new LinkedHashMap<String, String>();
    
    private volatile boolean interactive = true;
    
    /**
     * Null until the first service call, which is how step tells the starting call from the later
     * ones.
     */
    private volatile Thread thread;
    
    private Session(ActionIdentifier id, ServerActionContext actionContext, ServerAction action, ServerActionInput input, ActionExecutionMode mode)
    {
      this.id = id;
      this.actionContext = actionContext;
      this.action = action;
      this.input = input;
      this.mode = mode;
      this.processor = new ServerActionCommandProcessor(this);
    }
    
    ServerActionCommandProcessor getProcessor()
    {
      return processor;
    }
    
    ServerActionDirectory getDirectory()
    {
      return directory;
    }
    
    boolean isInteractive()
    {
      return interactive;
    }
    
    /**
     * Records an error of a non-interactive run.
     */
    void addError(String message, Throwable ex)
    {
      synchronized (errors)
      {
        errors.put(message, ex != null ? details(ex) : message);
      }
    }
    
    /**
     * Called by the action's thread: hands the command to the waiting service call and waits for
     * the client's response (the response of the next service call).
     */
    GenericActionResponse exchange(GenericActionCommand command)
    {
      // The command is queued before waiting, so the service call blocked in step wakes up and
      // returns it to the client.
      steps.add(new Step(command, null));
      
      try
      {
        return responses.take();
      }
      catch (InterruptedException ex)
      {
        // Restores the interrupt flag and ends the action with a runtime error, which run catches
        // and turns into a failed end step.
        Thread.currentThread().interrupt();
        throw new ContextRuntimeException("Action " + id + " was stopped", ex);
      }
    }
    
    /**
     * Starts the action (first call) or passes the response to it, then waits for its next step.
     */
    private synchronized Step step(GenericActionResponse response) throws ContextException
    {
      if (thread == null)
      {
        thread = new Thread(this::run, "Action " + id + " (" + actionContext.getActionDefinition().getName() + ")");
        // A daemon thread, so an action still waiting for a response never keeps the JVM from
        // exiting.
        thread.setDaemon(true);
        thread.start();
      }
      else
      {
        // The first call's response is never used, because the action has not asked for one yet; a
        // null response is queued as an empty one so exchange always receives a value.
        responses.add(response != null ? response : new GenericActionResponse(null));
      }
      
      try
      {
        // There is no timeout, so the call blocks for as long as the action keeps working before
        // its next command.
        return steps.take();
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        throw new ContextException(message(ex), ex);
      }
    }
    
    private void run()
    {
      try
      {
        ActionResult result = action.execute(input);
        
        Log.CONTEXT_ACTIONS.debug("Action " + id + " finished, result: " + result);
        
        steps.add(new Step(null, null));
      }
      catch (Throwable ex)
      {
        Log.CONTEXT_ACTIONS.debug("Action " + id + " failed: " + message(ex), ex);
        
        steps.add(new Step(null, ex));
      }
    }
    
    private void destroy()
    {
      // The volatile field is read once into a local, so the null check and the interrupt use the
      // same thread.
      Thread current = thread;
      
      if (current != null)
      {
        current.interrupt();
      }
    }
    
    @Override
    public String toString()
    {
      return id + ": " + actionContext + ", mode " + mode;
    }
  }
}

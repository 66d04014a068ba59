/*
 * Runs one user's tracker. A shared scheduled pool evaluates the tracker's expression with the
 * owner's caller controller and picks the first matching status. It fires the parent container's
 * "track" event only when the text of the value or the status changes. The task is scheduled on
 * start and rescheduled whenever the properties in "childInfo" are written. It is cancelled on
 * stop and on destroy. The "value" variable is not stored; each read evaluates the expression
 * again.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.user.UserContext;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One tracker of a user. It evaluates its expression every period (with the owner's rights) and
 * shows the value and the first matching status in its "value" variable. A change of either is
 * announced by the "track" event of the trackers container.
 */
public class TrackerContext extends EditableChildContext
{
  /**
   * Status expressions use this reference schema to reach the value being checked; findStatus
   * resolves any reference under it to that value.
   */
  private static final String TRACKER_SCHEMA = "tracker";
  
  private static final TableFormat VFT_VALUE = new TableFormat(1, 1);
  
  static
  {
    VFT_VALUE.addField("<value><S><F=N><D=" + Cres.get().getString("value") + ">");
    VFT_VALUE.addField("<status><S><F=N><D=" + Cres.get().getString("status") + ">");
    VFT_VALUE.addField("<color><C><F=N><D=" + Cres.get().getString("color") + ">");
    VFT_VALUE.addField("<error><S><F=N><D=" + Cres.get().getString("error") + ">");
  }
  
  /**
   * Updates the trackers of all users, on as many threads as the server configuration gives
   * tracker timers.
   */
  private static ScheduledThreadPoolExecutor executor;
  
  /**
   * The pool is created lazily, under the class lock, and is shared by every tracker of every
   * user. It uses the configured timer count with a floor of 1, or just 1 thread when no
   * configuration exists yet.
   */
  private static synchronized ScheduledThreadPoolExecutor getExecutor()
  {
    if (executor == null)
    {
      int threads = Server.getConfig() != null ? Math.max(Server.getConfig().getExtTrackerTimers(), 1) : 1;
      executor = new ScheduledThreadPoolExecutor(threads, new NamedThreadFactory("TrackerTimers"));
      // Cancelled tasks are removed from the queue right away instead of waiting until they would
      // next have run.
      executor.setRemoveOnCancelPolicy(true);
    }
    return executor;
  }
  
  private final UserContext userContext;
  
  /**
   * These fields are written by timer threads and read by the threads that serve the "value"
   * variable, which is why they are volatile.
   */
  private volatile Object value;
  private volatile String error;
  private volatile TrackerStatus trackerStatus;
  /**
   * The task is only read and replaced inside the synchronized schedule and cancel methods.
   */
  private ScheduledFuture<?> task;
  
  public TrackerContext(UserContext userContext, String name)
  {
    super(name, true);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(Tracker.FORMAT, false, Tracker.class, "ls_trackers_properties");
    
    // Anyone allowed to read the tracker can read the status list, but writing it needs manager
    // permissions.
    VariableDefinition vd = new VariableDefinition("statuses", TrackerStatus.FORMAT, true, true, Lsres.get().getString("trkStatuses"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("value", VFT_VALUE, true, false, Cres.get().getString("value"), "status");
    // The value is computed on each read, so it is never persisted.
    vd.setPersistent(false);
    addVariableDefinition(vd);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, getType());
    
    setIconId("st_tracker");
    addHelpAction("ls_conref_trackers");
  }
  
  @Override
  public void start()
  {
    super.start();
    schedule();
  }
  
  @Override
  public void stop()
  {
    cancel();
    super.stop();
  }
  
  @Override
  public void destroy(boolean moving)
  {
    cancel();
    super.destroy(moving);
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // After a property change, the task is rebuilt so that a new period, expression or enabled
    // flag takes effect. A tracker that is not started is left alone, because start will schedule
    // it.
    super.setVchildInfo(def, caller, request, value);
    if (isStarted())
    {
      schedule();
    }
  }
  
  public DataTable getVvalue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Reading the variable evaluates the expression again and updates the shared value and status.
    // The error is read afterwards, so it belongs to this same evaluation.
    Object current = getValue();
    TrackerStatus status = getTrackerStatus();
    DataTable res = new DataTable(def.getFormat());
    res.addRecord().addString(valueToString(current)).addString(status != null ? status.getDescription() : null).addColor(status != null ? status.getColor() : null).addString(error);
    return res;
  }
  
  public Tracker getTracker()
  {
    return (Tracker) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  /**
   * Evaluates the expression now and returns its value, or null when it cannot be evaluated (the
   * error is kept in the "value" variable).
   */
  public Object getValue()
  {
    Tracker tracker = getTracker();
    
    // A missing or empty expression clears the value and the status without running the evaluator.
    if (tracker == null || tracker.getExpression() == null || tracker.getExpression().length() == 0)
    {
      value = null;
      trackerStatus = null;
      return null;
    }
    
    try
    {
      // The expression runs with the owner's caller controller, so it only sees what the owner may
      // see.
      Evaluator evaluator = new Evaluator(Server.getContextManager(), this, null, getCallerController());
      value = evaluator.evaluate(new Expression(tracker.getExpression()));
      error = null;
    }
    catch (Exception ex)
    {
      value = null;
      error = ex.getMessage();
      Log.CONTEXT.debug("Error evaluating tracker '" + getPath() + "': " + ex.getMessage(), ex);
    }
    
    // The status is looked up even when evaluation failed, so a status expression may match a null
    // value.
    trackerStatus = findStatus(value);
    
    return value;
  }
  
  /**
   * The status found for the value last evaluated, or null if none matches.
   */
  public TrackerStatus getTrackerStatus()
  {
    return trackerStatus;
  }
  
  /**
   * A tracker asking to be hidden without a status is hidden while no status matches.
   */
  public boolean shouldBeHidden(Tracker tracker, TrackerStatus status)
  {
    return tracker.isHideWithoutStatus() && status == null;
  }
  
  public static String valueToString(Object value)
  {
    if (value == null)
    {
      return null;
    }
    
    if (value instanceof Float || value instanceof Double)
    {
      // Floating-point values keep at most two decimals and drop trailing zeros, so 3.14159
      // becomes "3.14" and 2.0 becomes "2".
      return new DecimalFormat("0.##").format(((Number) value).doubleValue());
    }
    
    return value.toString();
  }
  
  private CallerController getCallerController()
  {
    // The owner's caller controller is preferred; the context manager's caller controller is used
    // when there is no owner or the owner has none.
    return userContext != null && userContext.getCallerController() != null ? userContext.getCallerController() : getContextManager().getCallerController();
  }
  
  private TrackerStatus findStatus(final Object current)
  {
    try
    {
      // Statuses are checked in table order and the first true expression wins, so the order of
      // the rows decides which status applies.
      DataTable statuses = getVariable("statuses", getContextManager().getCallerController());
      
      List<TrackerStatus> list = DataTableConversion.beansFromTable(statuses, TrackerStatus.class, TrackerStatus.FORMAT, true);
      
      for (TrackerStatus status : list)
      {
        if (status.getExpression() == null || status.getExpression().length() == 0)
        {
          continue;
        }
        
        Evaluator evaluator = new Evaluator(Server.getContextManager(), this, null, getCallerController());
        // Every reference under the "tracker" schema resolves to the value being checked.
        evaluator.setResolver(TRACKER_SCHEMA, new ReferenceResolver()
        {
          @Override
          public Object resolveReference(com.renretec.aggregate.common.expression.Reference ref, com.renretec.aggregate.common.expression.EvaluationEnvironment environment)
          {
            return current;
          }
        });
        
        try
        {
          // A status expression that fails is logged and counts as no match, and the next status
          // is tried.
          if (evaluator.evaluateToBoolean(new Expression(status.getExpression())))
          {
            return status;
          }
        }
        catch (Exception ex)
        {
          Log.CONTEXT.debug("Error evaluating status of tracker '" + getPath() + "': " + ex.getMessage(), ex);
        }
      }
    }
    catch (Exception ex)
    {
      Log.CONTEXT.warn("Error reading statuses of tracker '" + getPath() + "': " + ex.getMessage(), ex);
    }
    
    return null;
  }
  
  private synchronized void schedule()
  {
    // The old task is cancelled first, so a tracker never has more than one scheduled task.
    cancel();
    
    Tracker tracker = getTracker();
    
    if (tracker == null || !tracker.isEnabled())
    {
      return;
    }
    
    // Stored periods below 100 ms are raised to 100. For example, a period of 0 gives updates
    // every 100 ms.
    long period = Math.max(tracker.getPeriod(), 100);
    
    // With fixed delay, each update starts one period after the previous one ends. The initial
    // delay of 0 runs the first update right away.
    task = getExecutor().scheduleWithFixedDelay(new Runnable()
    {
      private String lastValue;
      private TrackerStatus lastStatus;
      // The last value and status are kept per task, so each rescheduled task fires "track" on its
      // first run even if nothing changed.
      private boolean first = true;
      
      @Override
      public void run()
      {
        try
        {
          String current = valueToString(getValue());
          TrackerStatus status = getTrackerStatus();
          
          // Values are compared as text, so a change the formatting hides, such as 1.001 to 1.002,
          // fires no event.
          if (first || !Util.equals(current, lastValue) || !sameStatus(status, lastStatus))
          {
            first = false;
            lastValue = current;
            lastStatus = status;
            fireTrack(current, status);
          }
        }
        catch (Exception ex)
        {
          // Catching here keeps the periodic task alive, because a scheduled executor drops all
          // later runs of a task whose run throws.
          Log.CONTEXT.warn("Error updating tracker '" + getPath() + "': " + ex.getMessage(), ex);
        }
      }
    }, 0, period, TimeUnit.MILLISECONDS);
  }
  
  private synchronized void cancel()
  {
    if (task != null)
    {
      // An update already running is allowed to finish; it is not interrupted.
      task.cancel(false);
      task = null;
    }
  }
  
  private static boolean sameStatus(TrackerStatus s1, TrackerStatus s2)
  {
    // findStatus builds new status objects every time, so statuses are compared by description and
    // color rather than by identity.
    return s1 == s2 || (s1 != null && s2 != null && Util.equals(s1.getDescription(), s2.getDescription()) && Util.equals(s1.getColor(), s2.getColor()));
  }
  
  private void fireTrack(String current, TrackerStatus status)
  {
    ServerContext parent = (ServerContext) getParent();
    
    // Without a parent declaring a "track" event, changes are not announced at all.
    if (parent == null || parent.getEventDefinition("track") == null)
    {
      return;
    }
    
    Tracker tracker = getTracker();
    
    DataTable data = new DataTable(parent.getEventDefinition("track").getFormat());
    DataRecord rec = data.addRecord();
    rec.setValue("name", getName());
    rec.setValue("description", toString());
    rec.setValue("hidden", tracker != null && shouldBeHidden(tracker, status));
    rec.setValue("value", current);
    rec.setValue("status", status != null ? status.getDescription() : null);
    rec.setValue("color", status != null ? status.getColor() : null);
    
    parent.fireEvent("track", data);
  }
}

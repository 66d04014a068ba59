/*
 * Defines a scheduled job context: its settings record, trigger table and status, plus a run
 * function and action. start, stop and changes to the settings or triggers all go through
 * schedule. schedule cancels every pending future and, while the job is started and enabled, plans
 * one TriggerTask per trigger row on the JobManager's scheduler. Each task calls run, which
 * expands the mask as the owner and calls the function or runs the action in every matching
 * context, recording the run time, count and last error.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * A scheduled job. Its settings ("childInfo") say what it does: run an action, or call a function,
 * with an input in every context matching a mask, on behalf of the job's owner. Its "triggers"
 * say when: each trigger runs the job first at its start time (at once when none), then every
 * period (only once for period 0), until its end time or until it ran repeatCount times (0 for no
 * limit). The job runs only while it is enabled and started.
 */
public class JobContext extends EditableChildContext
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_MASK = "mask";
  public static final String FIELD_ENTITY = "entity";
  public static final String FIELD_INPUT = "input";
  
  public static final String V_TRIGGERS = "triggers";
  public static final String VF_TRIGGER_START_TIME = "startTime";
  public static final String VF_TRIGGER_END_TIME = "endTime";
  public static final String VF_TRIGGER_REPEAT_COUNT = "repeatCount";
  public static final String VF_TRIGGER_PERIOD = "period";
  
  public static final String V_JOB_STATUS = "jobStatus";
  public static final String F_RUN = "run";
  
  /**
   * Mode of the actions run by jobs: without a client.
   */
  private static final int ACTION_EXECUTION_MODE = 100;
  
  /**
   * Format of the childInfo settings variable, read back as a single record with rec() in schedule
   * and run.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  public static final TableFormat VFT_TRIGGERS = new TableFormat();
  public static final TableFormat VFT_JOB_STATUS = new TableFormat(1, 1);
  
  /**
   * The formats are filled once when the class loads. The defaults make a new job enabled and of
   * action type, with empty name, mask and entity.
   */
  static
  {
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("name"), "");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create(FIELD_DESCRIPTION, 'S', Lres.get().getString("description"), ""));
    FORMAT.addField(FieldFormat.create(FIELD_ENABLED, 'B', Lres.get().getString("enabled"), true));
    ff = FieldFormat.create(FIELD_TYPE, 'I', Lres.get().getString("type"), ScheduledJob.TYPE_ACTION);
    ff.addSelectionValue(ScheduledJob.TYPE_ACTION, Lres.get().getString("typeAction"));
    ff.addSelectionValue(ScheduledJob.TYPE_FUNCTION, Lres.get().getString("typeFunction"));
    FORMAT.addField(ff);
    ff = FieldFormat.create(FIELD_MASK, 'S', Lres.get().getString("mask"), "");
    ff.setEditor("contextmask");
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create(FIELD_ENTITY, 'S', Lres.get().getString("entity"), ""));
    // The input is a nested table passed unchanged to every function call or action run; it may be
    // null.
    FORMAT.addField(FieldFormat.create(FIELD_INPUT, 'T', Lres.get().getString("input"), null, true));
    
    // Start and end times may be null. No start means the first run happens at once; no end means
    // TriggerTask.run skips the end check.
    VFT_TRIGGERS.addField(FieldFormat.create(VF_TRIGGER_START_TIME, 'D', Lres.get().getString("startTime"), null, true));
    VFT_TRIGGERS.addField(FieldFormat.create(VF_TRIGGER_END_TIME, 'D', Lres.get().getString("endTime"), null, true));
    VFT_TRIGGERS.addField(FieldFormat.create(VF_TRIGGER_REPEAT_COUNT, 'I', Lres.get().getString("repeatCount"), 0));
    // Repeat count and period default to 0, meaning no limit on runs and a single run.
    ff = FieldFormat.create(VF_TRIGGER_PERIOD, 'L', Lres.get().getString("period"), 0L);
    ff.setEditor("period");
    VFT_TRIGGERS.addField(ff);
    
    // These status fields mirror lastRun, runs and lastError, and getVjobStatus fills them.
    VFT_JOB_STATUS.addField(FieldFormat.create("lastRun", 'D', Lres.get().getString("lastRun"), null, true));
    VFT_JOB_STATUS.addField(FieldFormat.create("runs", 'I', Lres.get().getString("runs"), 0));
    VFT_JOB_STATUS.addField(FieldFormat.create("lastError", 'S', Lres.get().getString("lastError"), null, true));
  }
  
  /**
   * Futures of the current plan. They change only inside the synchronized schedule and cancel, so
   * one plan replaces another as a whole.
   */
  private final List<ScheduledFuture<?>> futures = new LinkedList<ScheduledFuture<?>>();
  
  /**
   * Built on first need and kept afterwards, so every run acts as the same caller.
   */
  private CallerController jobCaller;
  
  /**
   * Written by run, possibly from scheduler threads, and read when the status is requested;
   * volatile so those reads see the latest write.
   */
  private volatile Date lastRun;
  private volatile int runs;
  private volatile String lastError;
  
  public JobContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(FORMAT, false);
    
    // Only users with manager permissions may change the triggers, and every change leads to a new
    // plan through variableUpdated.
    VariableDefinition vd = new VariableDefinition(V_TRIGGERS, VFT_TRIGGERS, true, true, Lres.get().getString("triggers"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    // The status table is built by getVjobStatus from the fields that run updates.
    addVariableDefinition(new VariableDefinition(V_JOB_STATUS, VFT_JOB_STATUS, true, false, Lres.get().getString("jobStatus"), "status"));
    
    FunctionDefinition fd = new FunctionDefinition(F_RUN, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lres.get().getString("runNow"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    // The action calls the same run function and needs the same manager permissions.
    CallFunctionAction run = new CallFunctionAction(F_RUN, Lres.get().getString("runNow"), this, F_RUN);
    run.setIcon("cm_execute");
    run.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(run);
    
    addConfigureAction(true);
    addDeleteAction();
    
    setIconId("st_job");
  }
  
  @Override
  public void start()
  {
    // super.start must come first, because schedule returns without planning while the context is
    // not started.
    super.start();
    schedule();
  }
  
  @Override
  public void stop()
  {
    // Pending futures are cancelled before the context stops, so no trigger fires into a stopped
    // job. A run already under way is not interrupted.
    cancel();
    super.stop();
  }
  
  @Override
  protected void variableUpdated(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
    super.variableUpdated(def, caller, value);
    
    // Only settings and trigger changes re-plan. Disabling a job this way leaves it with no
    // futures, because schedule cancels before it checks the enabled flag.
    if (def.getName().equals("childInfo") || def.getName().equals(V_TRIGGERS))
    {
      schedule();
    }
  }
  
  public DataTable getVjobStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // One record of the three in-memory values: runs is 0 and the others are null until the first
    // run.
    return new DataTable(def.getFormat(), lastRun, runs, lastError);
  }
  
  public DataTable callFrun(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Runs synchronously in the caller's thread and passes its failure on to the caller; there is
    // no result table.
    run();
    return null;
  }
  
  /**
   * Cancels the runs planned so far and, if the job is started and enabled, plans the runs of its
   * triggers.
   */
  private synchronized void schedule()
  {
    // Cancelling first makes every call start from an empty plan, so repeated calls do not stack
    // timers.
    cancel();
    
    if (!isStarted())
    {
      return;
    }
    
    try
    {
      // Settings and triggers are read with the context manager's caller controller, not as the
      // job's owner.
      if (!getVariable("childInfo", getContextManager().getCallerController()).rec().getBoolean(FIELD_ENABLED))
      {
        return;
      }
      
      for (DataRecord trigger : getVariable(V_TRIGGERS, getContextManager().getCallerController()))
      {
        // Each trigger row gets its own task and future. With two rows, the job runs on both
        // timers independently; an empty trigger table plans nothing.
        futures.add(new TriggerTask(trigger).schedule());
      }
    }
    catch (ContextException ex)
    {
      // A read failure is logged and leaves the job with no futures, since cancel already ran.
      Log.CONTEXT.error("Error scheduling job '" + getPath() + "'", ex);
    }
  }
  
  private synchronized void cancel()
  {
    for (ScheduledFuture<?> future : futures)
    {
      // false lets a run in progress finish; only later executions are dropped.
      future.cancel(false);
    }
    futures.clear();
  }
  
  /**
   * Runs the job once now, in the calling thread.
   */
  public void run() throws ContextException
  {
    // Settings are read at each run, so changes to mask, entity or input apply from the next run.
    DataRecord settings = getVariable("childInfo", getContextManager().getCallerController()).rec();
    
    int type = settings.getInt(FIELD_TYPE);
    String entity = settings.getString(FIELD_ENTITY);
    DataTable input = settings.getDataTable(FIELD_INPUT);
    
    // Time and count are recorded before any work, so failed runs are counted too.
    lastRun = new Date();
    runs++;
    
    try
    {
      CallerController caller = getJobCaller();
      
      // The mask is expanded as the job's owner. An empty result finishes as a success, and the
      // event reports a count of 0.
      List<Context> contexts = ContextUtils.expandMaskToContexts(settings.getString(FIELD_MASK), Server.getContextManager(), caller);
      
      for (Context con : contexts)
      {
        if (type == ScheduledJob.TYPE_FUNCTION)
        {
          con.callFunction(entity, caller, input);
        }
        else
        {
          // Actions run without a client in the job's execution mode. The returned map holds
          // errors, and an empty map means the action succeeded.
          Map<String, String> errors = ServerActionHelper.executeNonInteractively(con, entity, null, input, new ActionExecutionMode(ACTION_EXECUTION_MODE), caller);
          if (!errors.isEmpty())
          {
            // The first error stops the whole run: the remaining contexts are skipped, and the
            // message names the failing context and the first error key.
            throw new ContextException(con.getPath() + ": " + errors.keySet().iterator().next());
          }
        }
      }
      
      // The last error is cleared only when every context succeeded.
      lastError = null;
      EventHelper.fireInfoEvent(this, EventLevel.NOTICE, MessageFormat.format(Lres.get().getString("jobRun"), contexts.size()));
    }
    catch (ContextException ex)
    {
      // Failures from the caller lookup, the mask expansion or any context all end up here. The
      // warning event is fired and the exception rethrown, so callFrun passes it on and
      // TriggerTask logs it.
      lastError = ex.getMessage();
      EventHelper.fireInfoEvent(this, EventLevel.WARNING, MessageFormat.format(Lres.get().getString("jobFailed"), ex.getMessage()));
      throw ex;
    }
  }
  
  /**
   * The job acts as its owner, with an action manager of its own to run actions without a client.
   */
  private synchronized CallerController getJobCaller() throws ContextException
  {
    // Synchronized so that concurrent runs create only one caller controller.
    if (jobCaller == null)
    {
      UserContext userContext = getUserContext();
      
      if (userContext == null)
      {
        // Nothing is cached on this path, so a later run tries again.
        throw new ContextException(Lres.get().getString("noUser"));
      }
      
      NonInteractiveCallerController caller = new NonInteractiveCallerController(userContext);
      caller.getCallerData().setActionManager(new ServerActionManager(new ServerActionDirectory(caller, Server.getContextManager())));
      jobCaller = caller;
    }
    
    return jobCaller;
  }
  
  /**
   * The runs of one trigger.
   */
  private class TriggerTask implements Runnable
  {
    /**
     * Trigger values are copied once at construction. An edited trigger takes effect only through
     * the new task that schedule creates.
     */
    private final Date startTime;
    private final Date endTime;
    private final int repeatCount;
    private final long period;
    
    /**
     * Runs made by this task so far. It is never reset; a new plan builds new tasks instead.
     */
    private int count;
    private ScheduledFuture<?> future;
    
    TriggerTask(DataRecord trigger)
    {
      startTime = trigger.getDate(VF_TRIGGER_START_TIME);
      endTime = trigger.getDate(VF_TRIGGER_END_TIME);
      repeatCount = trigger.getInt(VF_TRIGGER_REPEAT_COUNT);
      period = trigger.getLong(VF_TRIGGER_PERIOD);
    }
    
    synchronized ScheduledFuture<?> schedule()
    {
      // A start 5 seconds ahead gives a delay of 5000 ms. A start in the past, or no start, gives
      // 0, and the first run happens at once.
      long delay = startTime != null ? Math.max(0, startTime.getTime() - System.currentTimeMillis()) : 0;
      // schedule and run both lock the task, so a first run with zero delay waits until future is
      // assigned here.
      future = JobManager.get().schedule(this, delay, period);
      return future;
    }
    
    @Override
    public synchronized void run()
    {
      // After the end time, the task cancels itself without running or counting.
      if (endTime != null && System.currentTimeMillis() > endTime.getTime())
      {
        future.cancel(false);
        return;
      }
      
      count++;
      
      try
      {
        JobContext.this.run();
      }
      catch (Exception ex)
      {
        // Every exception is caught here, because a periodic task that throws gets no further
        // executions from the scheduler. The failure is already recorded in lastError and in the
        // event.
        Log.CONTEXT.warn("Error running job '" + getPath() + "': " + ex.getMessage(), ex);
      }
      
      // With repeatCount 3 and period 60000, the task runs at counts 1, 2 and 3 a minute apart,
      // then cancels itself.
      if (repeatCount > 0 && count >= repeatCount)
      {
        future.cancel(false);
      }
    }
  }
}

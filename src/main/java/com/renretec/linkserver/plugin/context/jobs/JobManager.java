/*
 * Single shared helper for jobs. It finds a user's jobs context, creates a job through that
 * context's create function, adds trigger rows to a job, and owns the scheduler that JobContext's
 * trigger tasks use. A created job plans no runs until addSimpleTrigger, or an edit of its trigger
 * table, adds a trigger.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates scheduled jobs of a user (through the "create" function of the user's jobs context),
 * adds their triggers, and runs the jobs' timers.
 */
public class JobManager
{
  private static final JobManager INSTANCE = new JobManager();
  
  /**
   * Two threads run all jobs of the server; when more tasks fall due at once, the extra ones wait
   * for a free thread.
   */
  private static final int SCHEDULER_THREADS = 2;
  
  private final ScheduledExecutorService scheduler;
  
  private JobManager()
  {
    final AtomicInteger counter = new AtomicInteger();
    scheduler = Executors.newScheduledThreadPool(SCHEDULER_THREADS, r -> {
      Thread thread = new Thread(r, "Jobs-" + counter.incrementAndGet());
      // Daemon threads, named Jobs-1 and Jobs-2, do not keep the process alive.
      thread.setDaemon(true);
      return thread;
    });
  }
  
  public static JobManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String job)
  {
    // True when a context named after the job exists under the user's jobs path, looked up with
    // the server's caller controller.
    return Server.getContextManager().get(ContextUtils.createName(ContextUtils.jobsContextPath(username), job), Server.getCallerController()) != null;
  }
  
  /**
   * A new enabled job, without triggers.
   */
  public JobContext create(String username, ScheduledJob job) throws ContextException
  {
    JobsContext jobsContext = getJobsContext(username);
    if (jobsContext == null)
    {
      // The message joins the localized not-available text with the missing path.
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.jobsContextPath(username));
    }
    
    DataTable info = new DataTable(JobContext.FORMAT);
    DataRecord rec = info.addRecord();
    rec.setValue(JobContext.FIELD_NAME, job.getName());
    rec.setValue(JobContext.FIELD_DESCRIPTION, job.getDescription());
    rec.setValue(JobContext.FIELD_ENABLED, true);
    rec.setValue(JobContext.FIELD_TYPE, job.getType());
    rec.setValue(JobContext.FIELD_MASK, job.getMask());
    rec.setValue(JobContext.FIELD_ENTITY, job.getEntity());
    rec.setValue(JobContext.FIELD_INPUT, job.getInput());
    
    // The jobs context's create function makes the job from this one-record table; the job is then
    // looked up by its name.
    jobsContext.callFunction("create", Server.getCallerController(), info);
    
    return (JobContext) jobsContext.getChild(job.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String job) throws ContextException
  {
    // The job is passed by its name as the single argument of the delete function.
    getJobsContext(username).callFunction("delete", Server.getCallerController(), new Object[] { job });
  }
  
  public JobsContext getJobsContext(String username)
  {
    return (JobsContext) Server.getContextManager().get(ContextUtils.jobsContextPath(username), Server.getCallerController());
  }
  
  /**
   * Adds a trigger running the job from startTime (at once when null) every period milliseconds
   * (once when 0), until endTime (no end when null) or until it ran repeatCount times (no limit
   * when 0).
   */
  public void addSimpleTrigger(JobContext jobContext, Date startTime, Date endTime, int repeatCount, long period) throws ContextException
  {
    DataRecord rec = new DataRecord(JobContext.VFT_TRIGGERS);
    rec.setValue(JobContext.VF_TRIGGER_START_TIME, startTime);
    rec.setValue(JobContext.VF_TRIGGER_END_TIME, endTime);
    rec.setValue(JobContext.VF_TRIGGER_REPEAT_COUNT, repeatCount);
    rec.setValue(JobContext.VF_TRIGGER_PERIOD, period);
    // The record is appended to the job's triggers variable. For example, startTime null, endTime
    // null, repeatCount 0 and period 3600000 give a job that runs at once and then hourly without
    // end.
    jobContext.addVariableRecord(JobContext.V_TRIGGERS, Server.getCallerController(), rec);
  }
  
  /**
   * Runs the task after the delay, then every period (only once for period 0), all times in
   * milliseconds.
   */
  ScheduledFuture<?> schedule(Runnable task, long delay, long period)
  {
    if (period > 0)
    {
      // Fixed rate: if one run outlasts the period, the next one starts late rather than
      // overlapping it.
      return scheduler.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
    }
    // A period of 0 or below gives a single delayed run.
    return scheduler.schedule(task, delay, TimeUnit.MILLISECONDS);
  }
}

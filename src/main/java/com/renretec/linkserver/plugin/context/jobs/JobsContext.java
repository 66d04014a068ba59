/*
 * Holds a user's jobs as editable children: the parent class is given the JobContext class and
 * format, and buildChild makes each new child a JobContext with the requested name.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * A user's scheduled jobs: each child is a JobContext.
 */
public class JobsContext extends EditableChildrenContext
{
  public static final String CTX_JOBS = "jobs";
  
  public JobsContext()
  {
    super(CTX_JOBS, Lres.get().getString("job"), JobContext.class, JobContext.FORMAT);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("jobs"));
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("jobGroups"));
    setIconId("st_jobs");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // The read-only flag and the type are not used, so every child is a plain JobContext whatever
    // the caller asked for.
    return new JobContext(cname);
  }
}

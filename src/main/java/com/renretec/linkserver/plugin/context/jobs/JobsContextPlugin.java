/*
 * Adds a jobs context to every user context. initialize registers a default permission on the jobs
 * path of all users. install hangs a container builder on each user context, and that builder
 * builds and tears down the user's JobsContext. Contexts other than user contexts only get the
 * parent class's install.
 */
package com.renretec.linkserver.plugin.context.jobs;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

/**
 * Gives every user a "jobs" context holding the user's event jobs.
 */
public class JobsContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.jobs";
  
  public JobsContextPlugin()
  {
    super(Lres.get().getString("jobs"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // The "%" takes the place of a user name, the same pattern the container builder below is
    // registered with.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.jobsContextPath("%"), Lres.get().getString("jobs"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof UserContext)
    {
      ((UserContext) context).registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.jobsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          uc.addChild(new JobsContext());
          // Making the context visible uses the full path built from this user's name, while
          // dismantling refers to it by the bare child name.
          uc.addVisibleChild(ContextUtils.jobsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Visibility is removed before the child itself, the reverse of the build order.
          uc.removeVisibleChild(JobsContext.CTX_JOBS, false);
          uc.removeChild(JobsContext.CTX_JOBS);
        }
      });
    }
    
    super.install(context);
  }
}

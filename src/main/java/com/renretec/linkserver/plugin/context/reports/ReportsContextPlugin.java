/*
 * Adds reports to user accounts: initialize grants a default permission on every user's reports
 * path, and install gives each user context a builder that adds or removes that user's reports
 * container. Other contexts are passed to the base install untouched.
 */
package com.renretec.linkserver.plugin.context.reports;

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
 * Gives every user a "reports" context holding the user's reports.
 */
public class ReportsContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.reports";
  
  public ReportsContextPlugin()
  {
    super(Lres.get().getString("reports"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // The permission uses the "%" path form, so it covers the reports container of each user
    // rather than one named user.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.reportsContextPath("%"), Lres.get().getString("reports"), true, false));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; the base install runs for every context either way.
    if (context instanceof UserContext)
    {
      ((UserContext) context).registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.reportsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // The child is added before it is made visible; dismantleImpl undoes the two steps in
          // reverse, removing visibility first and the child last.
          uc.addChild(new ReportsContext());
          uc.addVisibleChild(ContextUtils.reportsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          uc.removeVisibleChild(ReportsContext.CTX_REPORTS, false);
          uc.removeChild(ReportsContext.CTX_REPORTS);
        }
      });
    }
    
    super.install(context);
  }
}

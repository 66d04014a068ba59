/*
 * Plugs dashboards into the server. initialize adds a default permission for every user's
 * dashboards path, and install(ContextManager) adds the root-level "dashboards" aggregation
 * context. install(ServerContext) gives each user context a builder that creates and removes that
 * user's DashboardsContext. Each override then calls its superclass method.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class DashboardsContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.dashboards";

  public DashboardsContextPlugin()
  {
    super(Cres.get().getString("dashboards"));
  }

  @Override
  public void initialize() throws PluginException
  {
    super.initialize();

    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.dashboardsContextPath("%"),
        Cres.get().getString("dashboards"), true, false));
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; any other context goes straight to the superclass
    // install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;

      // build adds the child before making its path visible. dismantle reverses this order, hiding
      // "dashboards" before removing the child.
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.dashboardsContextPath("%"))
      {
        public void buildImpl(UserContext context) throws ContextException
        {
          context.addChild(new DashboardsContext(context));
          context.addVisibleChild(ContextUtils.dashboardsContextPath(context.getName()));
        }

        public void dismantleImpl(final UserContext context) throws ContextException
        {
          context.removeVisibleChild("dashboards", false);
          context.removeChild("dashboards");
        }
      });
    }

    super.install(context);
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    // The aggregation context is created under the root with index -200, the dashboards icon, help
    // id and group label and an empty extra array, then made a visible child of the root.
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "dashboards",
        Cres.get().getString("dashboards"), -200, "st_dashboards", "ls_conref_dashboards",
        Lsres.get().getString("dbDashboardGroups"), new String[0]);

    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild("dashboards");

    super.install(cm);
  }
}

/*
 * Plugs the autorun feature into the server: a permission default, a per-user container and a
 * root-level aggregation. initialize registers a default permission on the autorun path built with
 * the "%" placeholder. install(ServerContext) attaches a container builder only to user contexts;
 * the builder adds an AutorunActionsContext and makes its path visible, and dismantling undoes
 * this. install(ContextManager) creates the aggregation contexts named "autorun" under the root
 * and makes them visible there.
 */
package com.renretec.linkserver.plugin.context.autorun;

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

public class AutorunContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.autorun";
  
  public AutorunContextPlugin()
  {
    super(Cres.get().getString("autorun"));
  }

  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.autorunActionsContextPath("%"), Cres.get().getString("autorun"), true, false));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Contexts of any other type get no builder and pass straight to the superclass install.
    if (context instanceof UserContext)
    {
      UserContext uc = (UserContext) context;
      uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.autorunActionsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext context) throws ContextException
        {
          context.addChild(new AutorunActionsContext());
          // The visible path is built from the owning user's name, so each user sees only their
          // own autorun list.
          context.addVisibleChild(ContextUtils.autorunActionsContextPath(context.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext context) throws ContextException
        {
          // Removes the visible link before the child it points to, reversing the order used in
          // buildImpl.
          context.removeVisibleChild("autorun", false);
          context.removeChild("autorun");
        }
      });
    }

    super.install(context);
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException
  {
    ServerContextUtils.createAggregationContexts(cm.getRoot(), "autorun", Cres.get().getString("autorun"), -200, "st_autoruns", "ls_conref_autorun", Lsres.get().getString("autorunGroups"), new String[0]);
    // The cast assumes the manager's root is a RootContext and throws ClassCastException
    // otherwise.
    RootContext root = (RootContext) cm.getRoot();
    root.addVisibleChild("autorun");

    super.install(cm);
  }
}

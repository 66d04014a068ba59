/*
 * Adds a widgets context to each user. initialize grants a default permission on the widgets path
 * of every user. install registers, on user contexts only, a container builder that adds and
 * removes that child, and then runs the plug-in's inherited install.
 */
package com.renretec.linkserver.plugin.context.widgets;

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
 * Gives every user a "widgets" context holding the user's widgets.
 */
public class WidgetsContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.widgets";
  
  public WidgetsContextPlugin()
  {
    super(Lres.get().getString("widgets"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.widgetsContextPath("%"), Lres.get().getString("widgets"), true, false));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Other contexts go straight to super.install.
    if (context instanceof UserContext)
    {
      ((UserContext) context).registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.widgetsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // The child is added before its path is made visible, so the visible entry points at an
          // existing context.
          uc.addChild(new WidgetsContext(uc));
          uc.addVisibleChild(ContextUtils.widgetsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Dismantling reverses the building order: the visible entry goes first, then the child.
          uc.removeVisibleChild(WidgetsContext.CTX_WIDGETS, false);
          uc.removeChild(WidgetsContext.CTX_WIDGETS);
        }
      });
    }
    
    super.install(context);
  }
}

/*
 * On initialize it adds a default permission for every user's filters path. On install it gives
 * each UserContext a builder that adds or removes that user's filters context. Contexts of any
 * other type go straight to the base install.
 */
package com.renretec.linkserver.plugin.context.filters;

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
 * Gives every user a "filters" context holding the user's event filters.
 */
public class EventFiltersContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.filters";
  
  public EventFiltersContextPlugin()
  {
    super(Lres.get().getString("eventFilters"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // The "%" in the path stands for any user, matching the path given to the builder below.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.eventFiltersContextPath("%"), Lres.get().getString("eventFilters"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    if (context instanceof UserContext)
    {
      ((UserContext) context).registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.eventFiltersContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          uc.addChild(new EventFiltersContext());
          uc.addVisibleChild(ContextUtils.eventFiltersContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Removed in reverse order of building: the visible child first, then the context
          // itself.
          uc.removeVisibleChild(EventFiltersContext.CTX_FILTERS, false);
          uc.removeChild(EventFiltersContext.CTX_FILTERS);
        }
      });
    }
    
    super.install(context);
  }
}

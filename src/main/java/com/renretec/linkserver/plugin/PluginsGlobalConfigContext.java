/*
 * Admin-only "plugins" context that groups plugin configuration. Its default action edits the
 * "plugins" variable of the "config" context and then chains the root's restart action. A second
 * action opens a search filter. Setup runs the base setup first and then sets the description,
 * icon, help and these two actions.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;

import java.util.Collections;

public class PluginsGlobalConfigContext extends BaseServerContext
{
  private static final String A_FILTER = "filter";
  
  public PluginsGlobalConfigContext()
  {
    // Both the context and its default action use admin permissions.
    super("plugins", ServerPermissionChecker.getAdminPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("pluginDevPluginsCfg"));
    setIconId("st_plugins");
    addHelpAction("ls_conref_plugins_config");
    // Children's visibility is left to automatic management instead of being set one by one.
    setVisibleChildrenAutoManagement(true);
    
    // This is the same config/plugins key that ServerPluginDirector reads enabled flags from in
    // its constructor, so edited flags only take effect on the next start, which is why a restart
    // is chained after the edit.
    EditPropertiesAction configureBeforeRestart = new EditPropertiesAction("editActivePlugins", Lsres.get().getString("srvActivePlugins"), Lsres.get().getString("pluginEditActive"), "config", Collections.singletonList("plugins"));
    // The restart definition is fetched from the root context, not from this one.
    ActionDefinition restartOp = Server.getContextManager().getRoot().getActionDefinition("restart");
    ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, this, restartOp);
    configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    configureOp.setDefault(true);
    addActionDefinition(configureOp);
    
    ServerActionDefinition filter = new ServerActionDefinition(A_FILTER, SearchFilterAction.class);
    filter.setIcon("cm_system_tree");
    filter.setDescription(Lsres.get().getString("ecSearchFilter"));
    // The negative index places the filter action relative to the other actions.
    filter.setIndex(-300);
    addActionDefinition(filter);
  }
}

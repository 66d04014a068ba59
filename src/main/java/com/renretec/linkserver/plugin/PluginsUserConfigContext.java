/*
 * Defines a user's "plugins" configuration context. The constructor fixes its name and engineer
 * permissions. setupMyself runs the base setup first and then adds the localized description, icon
 * and help action. Visible children are managed automatically, so the per-plugin children added
 * later are listed without further calls.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.BaseServerContext;

/**
 * A user's "plugins" context. ServerPluginDirector.createUserConfigContext adds one child per
 * plugin under it, when the plugins are initialized for the user.
 */
public class PluginsUserConfigContext extends BaseServerContext
{
  public PluginsUserConfigContext()
  {
    // Every instance gets the same fixed name and permission set; nothing here depends on the
    // user.
    super("plugins", ServerPermissionChecker.getEngineerPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("pluginUserPluginsCfg"));
    setIconId("st_plugins");
    addHelpAction("ls_conref_plugins_config");
    
    // The plugin config contexts added as children are listed as visible children.
    setVisibleChildrenAutoManagement(true);
  }
}

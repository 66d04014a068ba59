/*
 * Configuration context for a single plugin. Its default action edits the plugin's properties and
 * then runs the root context's restart action. Setup runs the base context setup first, then adds
 * that action, the icon and a help action.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.BaseServerContext;

public class PluginConfigContext extends BaseServerContext
{
    private static final String A_CONFIGURE = "configure";

    public PluginConfigContext(String name, Permissions permissions, VariableDefinition... properties)
    {
        super(name, permissions, properties);
    }

    public PluginConfigContext(String name, VariableDefinition[] properties) {
        super(name, properties);
    }

    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        // The chained edit-then-restart action is the only action this class adds besides help.
        addActionDefinition(createEditPluginPropertiesDefinition(A_CONFIGURE));
        setIconId("st_plugin");
        addHelpAction("ls_conref_plugin_config");
    }

    private ChainedEditPropertiesAction createEditPluginPropertiesDefinition(String name)
    {
        // The edit works on this context's "default" variable and takes its title and description
        // from localized strings.
        EditPropertiesAction conf = new EditPropertiesAction(name, Lsres.get().getString("pluginPluginProperties"), Lsres.get().getString("pluginEditPluginProperties"), this, "default");
        conf.setIcon("cm_properties");

        // The root is read from the server's context manager, so it has to be available whenever
        // setupMyself runs.
        ServerContext root = Server.getContextManager().getRoot();

        // The edit action is paired with the root's "restart" definition, with the root passed as
        // that action's context.
        ChainedEditPropertiesAction ad = new ChainedEditPropertiesAction(this, conf, root, root.getActionDefinition("restart"));
        // Flagged as the default so it is the context's main action.
        ad.setDefault(true);

        return ad;
    }
}

/*
 * Standalone entry point that loads the server configuration file, or builds defaults when the
 * file is missing, shows it in a modal properties dialog and writes it back only after
 * confirmation. Startup steps run first; then the config is wrapped in a ConfigContext that
 * becomes the root of a context manager, and the editor's model takes that manager's caller
 * controller.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.client.gui.dialog.PropertiesDialog;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.util.ResourceHelper;

import java.io.File;

public class ServerConfigurator {

    public static void main(String[] args) {
        // A relative name resolves against the working directory.
        String configFileName = args.length > 0 ? args[0] : "server.xml";

        Log.start();

        try {
            Log.CONFIG.info("Starting server configurator");
            ComponentHelper.initialStartup();
            ResourceManager.initialize(ResourceHelper.getCustomizationUrl(), Resource.class);
            Server.loadDependencies();
            ServerConfig config;
            File configFile = new File(configFileName);
            // A missing file yields constructor defaults, and the save below uses the same name.
            if (configFile.exists()) {
                config = ConfigManager.load(configFileName);
            } else {
                config = new ServerConfig();
            }

            Server.startSecurityDirector();

            DefaultContextManager cm = new DefaultContextManager(false);
            ConfigContext configContext = new ConfigContext(config, true);
            cm.setRoot(configContext);
            PropertiesEditor pe = new PropertiesEditor(null, configContext, null, null, false, true, false, false, "default");
            pe.getModel().setCallerController(cm.getCallerController());
            PropertiesDialog pd = new PropertiesDialog(null, Lsres.get().getString("confServerConfiguration"), true, pe);
            // Save only when the dialog was confirmed
            if (pd.run() == 0) {
                ConfigManager.save(configFileName, config);
            }

        } catch (Exception ex) {
            Log.CONFIG.error("Error running server configurator", ex);
        }

        // Reached after both success and a logged error, so the exit status is always 0;
        // System.exit also ends the JVM while GUI threads are still alive.
        System.exit(0);
    }

}

/*
 * Server maintenance helpers. They quiet the J-Interop logger and turn on its automatic
 * registration, refuse a restart unless the server runs in service mode on a non-Unix system, save
 * the event storage list, and write the server configuration to disk. Each helper reads global
 * state through Server rather than through parameters.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.util.OSDetector;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ConfigManager;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventStorage;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.jinterop.dcom.common.JISystem;

public class ServerUtils {

  public static void configureJInterop() {
    JISystem.getLogger().setLevel(Level.WARNING);
    JISystem.setAutoRegisteration(true);
  }

  /**
   * Throws instead of returning a flag. The Unix message suggests a command built from the
   * exe4j.moduleName property plus " restart", which reads "null restart" if the property is
   * unset.
   */
  public static void checkRestartAllowed() throws ContextException {
    if (!Server.getRuntimeConfig().isServiceMode()) {
      throw new ContextException(Lsres.get().getString("conRestartUnavailable"));
    }

    if (OSDetector.isUnix()) {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("conRestartLinuxUnavailable"), System.getProperty("exe4j.moduleName") + " restart"));
    }
  }

  /**
   * When a config context exists, the DAO's storages are converted with EventStorage.FORMAT and
   * written to its eventStorages variable. Without one, the DAO saves them directly.
   */
  public static void saveEventStorages() throws DaoException, ContextException {
    Context configContext = Server.getContextManager().get("config", Server.getCallerController());

    if (configContext != null) {
      DataTable storages = DataTableConversion.beansToTable(Server.getDaoFactory().getEventDao().getStorages(), EventStorage.FORMAT, true);

      configContext.setVariable("eventStorages", Server.getCallerController(), storages);
    } else {
      Server.getDaoFactory().getEventDao().saveEventStorages();
    }

  }

  /**
   * A command-line filename takes precedence. The home directory is joined to "server.xml" with no
   * separator added. Any save failure is wrapped with a localized message.
   */
  public static void saveConfig() throws AggreGateException {
    String filename;
    if (Server.getRuntimeConfig().getCommandLineConfigFilename() != null) {
      filename = Server.getRuntimeConfig().getCommandLineConfigFilename();
    } else {
      filename = Server.getRuntimeConfig().getHomeDirectory() + "server.xml";
    }

    try {

      ConfigManager.save(filename, Server.getConfig());
    } catch (Exception ex) {
      throw new AggreGateException(Lsres.get().getString("confErrSavingConfig") + ex.getMessage(), ex);
    }
  }
}

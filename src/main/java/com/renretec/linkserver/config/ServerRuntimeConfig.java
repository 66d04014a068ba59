/*
 * Holds server runtime state that is not read from the configuration file: command-line options,
 * mode flags, the home directory, event processing rules and the live event writers. update
 * compares a loaded ServerConfig with the running version to set the first-launch and upgrade
 * flags, then stamps the config with the current version and picks the GUI mode from the config's
 * setting. Event writers are added and terminated under a lock on their list; the other fields are
 * plain setters and getters with no synchronization.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventWriter;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServerRuntimeConfig
{
  private String commandLineConfigFilename = null;
  private boolean commandLineCreateDatabase = false;
  private boolean commandLineUpdateDatabase = false;
  /**
   * Keeps entries in insertion order, and the getter returns this map itself, so callers add their
   * changes to it directly.
   */
  private final Map<String, String> commandLinePasswordChangesList = new LinkedHashMap<String, String>();
  private String commandLineDatabaseSchemaUpdateFilename = null;
  private String commandLineStartupScriptFilename = null;
  
  private boolean upgradeMode = false;
  private boolean guiMode = false;
  private boolean safeMode = false;
  private boolean serviceMode = false;
  private boolean firstLaunch = false;
  
  private List<EventProcessingRule> eventProcessingRules = new LinkedList<EventProcessingRule>();
  private final List<EventWriter> eventWriters = new LinkedList<EventWriter>();
  
  private String homeDirectory;
  
  /**
   * The home directory starts as the process working directory, normalized by setHomeDirectory to
   * end in a separator.
   */
  public ServerRuntimeConfig()
  {
    setHomeDirectory(System.getProperty("user.dir"));
  }
  
  public void update(ServerConfig config)
  {
    if (config.isFirstLaunch())
    {
      Log.CORE.info("First launch detected");
      setFirstLaunch(true);
    }
    
    // This check must run before the version is overwritten below: with a stored previous version
    // of 5 and a running version of 6, upgrade mode turns on and the config then holds 6, so a
    // later update against the same config finds no upgrade.
    if (Server.getVersionAsNumber() > config.getPreviousVersion())
    {
      Log.CORE.info("Enabling upgrade mode");
      setUpgradeMode(true);
    }
    
    // Writing back the version and clearing first launch only changes the passed config; the flags
    // set above stay set in this runtime state.
    config.setPreviousVersion(Server.getVersionAsNumber());
    config.setFirstLaunch(false);
    
    detectGuiMode(config);
  }
  
  private void detectGuiMode(ServerConfig config)
  {
    // Only the first character is examined: 'a' turns GUI mode on unless the environment is
    // headless, 'n' and 'y' force it off or on, and any other character leaves guiMode unchanged.
    switch (config.getConfigGuiMode().charAt(0))
    {
    case 'a':
      if (GraphicsEnvironment.isHeadless())
      {
        setGuiMode(false);
      }
      else
      {
        setGuiMode(true);
      }
      break;
    
    case 'n':
      setGuiMode(false);
      break;
    
    case 'y':
      setGuiMode(true);
      break;
    }
  }
  
  public void setHomeDirectory(String dir)
  {
    homeDirectory = dir;
    
    // Either slash style counts as a terminator; otherwise the platform separator is appended, so
    // "/opt/ls" becomes "/opt/ls/" on Unix.
    if (!homeDirectory.endsWith("/") && !homeDirectory.endsWith("\\"))
    {
      homeDirectory += File.separator;
    }
  }
  
  public String getHomeDirectory()
  {
    return homeDirectory;
  }
  
  public String getDevicePluginsDir()
  {
    // Relies on the trailing separator from setHomeDirectory and always joins the sub-path with
    // forward slashes, so "/opt/ls/" gives "/opt/ls/plugins/device/".
    return homeDirectory + "plugins/" + "device/";
  }
  
  public void setCommandLineUpdateDatabase(boolean commandLineUpdateDatabase)
  {
    this.commandLineUpdateDatabase = commandLineUpdateDatabase;
  }
  
  public void setCommandLineConfigFilename(String commandLineConfigFilename)
  {
    this.commandLineConfigFilename = commandLineConfigFilename;
  }
  
  public void setCommandLineCreateDatabase(boolean commandLineCreateDatabase)
  {
    this.commandLineCreateDatabase = commandLineCreateDatabase;
  }
  
  public void setUpgradeMode(boolean upgradeMode)
  {
    this.upgradeMode = upgradeMode;
  }

  public void setGuiMode(boolean guiMode)
  {
    this.guiMode = guiMode;
  }

  public void setFirstLaunch(boolean firstLaunch)
  {
    this.firstLaunch = firstLaunch;
  }

  public void setCommandLineDatabaseSchemaUpdateFilename(String commandLineDatabaseSchemaUpdateFilename)
  {
    this.commandLineDatabaseSchemaUpdateFilename = commandLineDatabaseSchemaUpdateFilename;
  }

  public void setCommandLineStartupScriptFilename(String commandLineStartupScriptFilename)
  {
    this.commandLineStartupScriptFilename = commandLineStartupScriptFilename;
  }
  
  public List<EventWriter> getEventWriters()
  {
    // Returns a read-only view over the live list, so later additions and the clear in
    // terminateEventWriters show through it.
    return Collections.unmodifiableList(eventWriters);
  }

  public void terminateEventWriters()
  {
    // Uses the same lock as addEventWriter, so no writer can be added between terminating the
    // current writers and clearing the list.
    synchronized (eventWriters)
    {
      for (EventWriter writer : eventWriters)
      {
        writer.terminate();
      }
      
      eventWriters.clear();
    }
  }

  public void addEventWriter(EventWriter eventWriter)
  {
    synchronized (eventWriters)
    {
      this.eventWriters.add(eventWriter);
    }
  }

  public void setEventProcessingRules(List<EventProcessingRule> eventProcessingRules)
  {
    // Stores the given list reference as is; getEventProcessingRules hands back that same
    // reference.
    this.eventProcessingRules = eventProcessingRules;
  }
  
  public boolean isCommandLineCreateDatabase()
  {
    return commandLineCreateDatabase;
  }
  
  public String getCommandLineConfigFilename()
  {
    return commandLineConfigFilename;
  }
  
  public boolean isCommandLineUpdateDatabase()
  {
    return commandLineUpdateDatabase;
  }

  public boolean isUpgradeMode()
  {
    return upgradeMode;
  }
  
  public boolean isGuiMode()
  {
    return guiMode;
  }
  
  public Map<String, String> getCommandLinePasswordChangesList()
  {
    return commandLinePasswordChangesList;
  }

  public boolean isFirstLaunch()
  {
    return firstLaunch;
  }

  public String getCommandLineDatabaseSchemaUpdateFilename()
  {
    return commandLineDatabaseSchemaUpdateFilename;
  }

  public String getCommandLineStartupScriptFilename()
  {
    return commandLineStartupScriptFilename;
  }
  
  public List<EventProcessingRule> getEventProcessingRules()
  {
    return eventProcessingRules;
  }

  public boolean isServiceMode()
  {
    return serviceMode;
  }

  public void setServiceMode(boolean serviceMode)
  {
    this.serviceMode = serviceMode;
  }

  public boolean isSafeMode()
  {
    return safeMode;
  }

  public void setSafeMode(boolean safeMode)
  {
    this.safeMode = safeMode;
  }
}

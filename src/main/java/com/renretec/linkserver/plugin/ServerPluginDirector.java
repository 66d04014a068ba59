/*
 * Loads the server's plugins, filters them and runs the lifecycle of context plugins. The
 * constructor applies the stored enabled flags before any plugin list is read. Every lookup then
 * passes through isPluginAllowed, which combines the base check, the security director and the
 * plugin manager's enabled state. Context plugins, device drivers and device-server plugins are
 * found through the "context", "device" and "ds" extension points. The install, deinstall, launch
 * and shutdown loops log a failure and carry on with the next plugin. Config contexts for plugins
 * are added under a "plugins" child of the root or of a user context.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.DaoException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class ServerPluginDirector extends PluginDirector
{
  private static final EntityReference ACTIVE_PLUGINS_PROPERTY_KEY = new EntityReference("config", "plugins");

  private static final String EXTENSION_POINT_CONTEXT = "context";
  private static final String EXTENSION_POINT_DEVICE = "device";
  private static final String EXTENSION_POINT_DEVICE_SERVER = "ds";
  public static final String DEVICE_PLUGINS_SUBDIR = "device/";

  public ServerPluginDirector(String homeDir, String additionalPluginDirs) throws AggreGateException
  {
    // The allowed-plugin set comes from the security director, which isPluginAllowed also checks
    // again on every lookup.
    super(homeDir, additionalPluginDirs, Server.getSecurityDirector().getAllowedPlugins());

    // Disabling runs before getPlugins, so disabled plugins are already filtered out when each
    // plugin's director is set.
    processDisabledPlugins();
    
    // The cast is not checked, so a plugin that is not a BasePlugin would throw ClassCastException
    // in the loop below.
    List<BasePlugin> plugins = (List<BasePlugin>) getPlugins(AggreGatePlugin.class);
    for(BasePlugin plugin : plugins)
      plugin.setPluginDirector(this);
  }
  
  private void processDisabledPlugins() throws DaoException, ContextException
  {
    DataTable activePluginsTable = Server.getDaoFactory().getPropertyDao().getDataTable(ACTIVE_PLUGINS_PROPERTY_KEY);
    
    // With no stored table, no plugin is disabled.
    if(activePluginsTable == null)
      return;
    
    for(DataRecord rec : activePluginsTable)
    {
      String id = rec.getString("id");
      boolean enabled = rec.getBoolean("enabled");
      
      // Only records flagged as disabled do anything; ids with no registered descriptor are
      // skipped.
      if(!enabled)
      {
        PluginDescriptor descriptor = getPluginManager().getRegistry().getPluginDescriptor(id);
        
        if(descriptor != null)
          getPluginManager().disablePlugin(descriptor);
      }
    }    
  }

  private ExtensionPoint getExtensionPoint(String name)
  {
    // Extension points are looked up under the id of the extensions plugin.
    return getPluginManager().getRegistry().getExtensionPoint(getExtensionsPlugin().getDescriptor().getId(), name);
  }

  public Collection getPlugins(Class clazz)
  {
    List res = new LinkedList();
    
    for (PluginDescriptor pd : getPluginManager().getRegistry().getPluginDescriptors())
    {
      // The filter runs before getExistingPlugin, so disallowed plugins are never fetched.
      if(!isPluginAllowed(pd.getId()))
        continue;
      
      AggreGatePlugin plugin = getExistingPlugin(pd.getId());
      
      // This is a subtype match: passing AggreGatePlugin.class returns every allowed plugin whose
      // class extends or implements it.
      if (clazz.isAssignableFrom(plugin.getClass()))
        res.add(plugin);
    }
    
    return res;
  }
  
  public Collection getPlugins(String extensionPoint)
  {
    // A TreeSet sorts the plugins by natural ordering and drops duplicates, so a plugin with
    // several extensions on one point appears once; plugin objects must be Comparable.
    Set res = new TreeSet();

    for (Iterator it = getExtensionPoint(extensionPoint).getConnectedExtensions().iterator(); it.hasNext();)
    {
      Extension ext = (Extension) it.next();
      String id = ext.getDeclaringPluginDescriptor().getId();
      
      if(!isPluginAllowed(id))
        continue;
      
      res.add(getExistingPlugin(id));
    }
    return res;
  }

  public Collection<DeviceDriver> getDevicePlugins()
  {
    return getPlugins(EXTENSION_POINT_DEVICE);
  }
  
  public Collection<ContextPlugin> getContextPlugins()
  {
    return getPlugins(EXTENSION_POINT_CONTEXT);
  }

  public void start() throws AggreGateException
  {
    // Exceptions from initialize are not caught here, so one failure stops the remaining plugins.
    for (ContextPlugin cp : getContextPlugins())
      cp.initialize();
  }

  @Override
  public void stop() throws AggreGateException
  {
    // Context plugins are deinitialized before the base director stops.
    for (ContextPlugin cp : getContextPlugins())
      cp.deinitialize();
    
    super.stop();
  }
  
  @Override
  protected boolean isPluginAllowed(String id)
  {
    // Each check can reject the plugin, and a plugin is allowed only if it passes all three.
    if(!super.isPluginAllowed(id))
      return false;
    
    if(!Server.getSecurityDirector().isPluginAllowed(id))
      return false;
    
    PluginDescriptor pd = getPluginManager().getRegistry().getPluginDescriptor(id);
    
    // This check reflects the plugins disabled in processDisabledPlugins.
    if(!getPluginManager().isPluginEnabled(pd))
      return false;
    
    return true;
  }

  public void installContextPlugins() throws AggreGateException
  {
    Log.PLUGINS.info(Lsres.get().getString("srvStPreparingPlugins"));
    Server.setStartupStatus(Lsres.get().getString("srvStPreparingPlugins"));
    
    for (ContextPlugin plugin : getContextPlugins())
    {
      // The sub-status shows which plugin is being installed.
      Server.setStartupSubStatus(plugin.getId());
      
      try
      {
        plugin.install(Server.getContextManager());
      }
      catch (Exception ex)
      {
        // Logged as fatal, but the loop continues so the other plugins still install.
        Log.PLUGINS.fatal("Error installing plugin '" + plugin.getId() + "'", ex);
      }
    }
  }
  
  public void deinstallContextPlugins() throws AggreGateException
  {
    for (ContextPlugin plugin : getContextPlugins())
    {
      try
      {
        plugin.deinstall(Server.getContextManager());
      }
      catch (Exception ex)
      {
        Log.PLUGINS.fatal("Error deinstalling plugin '" + plugin.getId() + "'", ex);
      }
    }
  }

  public void launchContextPlugins()
  {
    Log.PLUGINS.info(Lsres.get().getString("srvStStartingPlugins"));
    Server.setStartupStatus(Lsres.get().getString("srvStStartingPlugins"));
    for (ContextPlugin plugin : getContextPlugins())
    {
      Server.setStartupSubStatus(plugin.getId());
      try
      {
        plugin.launch();
        Log.PLUGINS.info("Launched plugin '" + plugin.getId() + "'");
      }
      catch (Exception ex)
      {
        // This message prints the plugin object itself rather than its id.
        Log.PLUGINS.fatal("Error launching plugin '" + plugin + "'", ex);
      }
    }
  }

  public void shutdownContextPlugins()
  {
    for (ContextPlugin plugin : getContextPlugins())
    {
      try
      {
        plugin.shutdown();
      }
      catch (Exception ex)
      {
        Log.PLUGINS.fatal("Error shutting down plugin '" + plugin + "'", ex);
      }
    }
  }

  public Map<Object, String> getDevicePluginsMap()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    
    for (DeviceDriver driver : getDevicePlugins())
    {
      // For example, description "Meter" with protocol "TCP" gives "Meter (TCP)"; with a null
      // protocol it gives just "Meter".
      map.put(driver.getId(), driver.getDescription() + (driver.getProtocol() != null ? " (" + driver.getProtocol() + ")" : ""));
    }
    
    return map;
  }
  
  public Map<Object, String> getDeviceServerPluginsMap()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    // The empty-string key is inserted first, so the auto-detect choice heads the map ahead of the
    // device-server plugins.
    map.put("", Lsres.get().getString("pluginAutoDetect"));
    
    Collection<BasePlugin> dsPlugins = getPlugins(EXTENSION_POINT_DEVICE_SERVER);
    
    for (BasePlugin plugin : dsPlugins)
    {
      map.put(plugin.getId(), plugin.getDescription());
    }
    
    return map;
  }
  
  public Context createGlobalConfigContext(BasePlugin plugin, Context rootContext, VariableDefinition... properties)
  {
    Log.PLUGINS.debug(plugin.getDescription() + " plugin global initialization");
    
    // The "plugins" child of the given root is looked up with the server's caller controller.
    Context con = rootContext.getChild("plugins", getCallerController());
    
    // The context name comes from the plugin id, and access requires admin permissions.
    PluginConfigContext globalConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getAdminPermissions(), properties);
    globalConfigContext.setDescription(plugin.getDescription());
    
    con.addChild(globalConfigContext);
    
    return globalConfigContext;
  }
  
  public Context createUserConfigContext(BasePlugin plugin, Context userContext, VariableDefinition... properties)
  {
    Log.PLUGINS.debug(plugin.getDescription() + " plugin user initialization for '" + userContext + "'");
    
    Context con = userContext.getChild("plugins", Server.getCallerController());
    
    // User-level plugin contexts use engineer permissions, unlike the admin-only global ones.
    PluginConfigContext userConfigContext = new PluginConfigContext(ContextUtils.pluginIdToContextName(plugin.getId()), ServerPermissionChecker.getEngineerPermissions(), properties);
    userConfigContext.setDescription(plugin.getDescription());
    
    con.addChild(userConfigContext);
    
    return userConfigContext;
  }
  
    public CallerController getCallerController()
    {
        return Server.getCallerController();
    }

    public ContextManager getContextManager()
    {
        return Server.getContextManager();
    }
  
}

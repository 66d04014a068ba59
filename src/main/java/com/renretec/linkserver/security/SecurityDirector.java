/*
 * Holds the server's security state in one object: a fixed unlicensed License, a set of live
 * contexts and a list of default permissions. start fills the permissions with four entries, and
 * plug-ins may add more later through addDefaultPermission. The contexts set and the permissions
 * list are each guarded by their own monitor, so registration, counting and reading may run on
 * different threads. Plug-in checks allow everything and keep no state.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Lsres;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Server-wide security facts: the licence shown in the root context (there is none, so nothing is
 * restricted), the plug-ins that may load (all), the contexts that exist (registered by every
 * server context when it is set up, counted to report the number of devices) and the default
 * permissions that plug-ins add for the resources they manage.
 */
public class SecurityDirector {
  /**
   * Identity-based: two distinct context objects that are equal are both kept, and
   * unregisterContext removes only the very instance that was registered.
   */
  private final Set<Context> contexts = Collections.newSetFromMap(new IdentityHashMap<Context, Boolean>());
  
  private final List<DefaultPermission> defaultPermissions = new ArrayList<DefaultPermission>();
  
  /**
   * Built once per director from the resource text; every getLicense call returns this same
   * object.
   */
  private final License license = new License(null, Lsres.get().getString("licUnlicensed"), null, 0, null);
  
  /**
   * Adds the default permissions of the resources every user context builds itself: its plug-ins
   * configuration, devices, device groups and common data.
   */
  public void start() throws AggreGateException {
    Log.CORE.info("Starting security director: no licence is used, all plug-ins are allowed");
    // Each call to start appends these four again; the list keeps duplicates.
    addDefaultPermission(new DefaultPermission(ContextUtils.pluginsUserConfigContextPath("%"), Lsres.get().getString("secPluginsConfig"), true, true));
    addDefaultPermission(new DefaultPermission(ContextUtils.devicesContextPath("%"), Lsres.get().getString("secDevices"), true, true));
    addDefaultPermission(new DefaultPermission(ContextUtils.deviceGroupsContextPath("%"), Lsres.get().getString("secDeviceGroups"), true, true));
    addDefaultPermission(new DefaultPermission(ContextUtils.commonDataContextPath("%"), Lsres.get().getString("secCommonData"), true, true));
  }
  
  /**
   * Ids of the plug-ins that may load; null means all of them.
   */
  public Collection<String> getAllowedPlugins() {
    return null;
  }
  
  public boolean isPluginAllowed(String pluginId) {
    return true;
  }
  
  public License getLicense() {
    return license;
  }
  
  public void registerContext(Context context) {
    synchronized (contexts) {
      contexts.add(context);
    }
  }
  
  public void unregisterContext(Context context) {
    synchronized (contexts) {
      contexts.remove(context);
    }
  }
  
  /**
   * Number of registered device contexts.
   */
  public int getCurrentDeviceNumber() {
    int count = 0;
    synchronized (contexts) {
      // Iterating under the same lock as register and unregister keeps a concurrent change from
      // breaking the loop.
      for (Context context : contexts) {
        if (context instanceof DeviceContext) {
          count++;
        }
      }
    }
    return count;
  }
  
  public void addDefaultPermission(DefaultPermission permission) {
    synchronized (defaultPermissions) {
      defaultPermissions.add(permission);
    }
  }
  
  /**
   * The default permissions in the order they were added (a copy).
   */
  public List<DefaultPermission> getDefaultPermissions() {
    synchronized (defaultPermissions) {
      // Copied under the lock so callers can iterate the result without holding it while
      // permissions are being added.
      return new ArrayList<DefaultPermission>(defaultPermissions);
    }
  }
}

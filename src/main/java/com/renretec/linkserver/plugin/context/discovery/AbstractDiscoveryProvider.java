/*
 * Base for the discovery provider of one device driver. Subclasses say which services can be
 * found, which settings variables exist, and how to switch a service on or off in a device. This
 * class keeps named settings tables in a concurrent map, storing and handing out copies only. It
 * creates devices through the devices context's "add" function. configureService needs a
 * DeviceContext, which createDevice returns, so a device is created before its services are
 * configured.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Discovery of the devices of one driver: names the services that network discovery looks for on a
 * host, keeps their discovery settings (a service without stored settings uses its defaults),
 * switches a found service on in the device created for the host, and creates that device.
 */
public abstract class AbstractDiscoveryProvider implements DiscoveryProvider
{
  private final String name;
  private final String description;
  private final String driverId;
  
  /**
   * A ConcurrentHashMap, so reads and writes from several threads need no extra locking. It cannot
   * hold null keys or values, which is why null settings mean removal and a null name is never
   * looked up.
   */
  private final Map<String, DataTable> discoverySettings = new ConcurrentHashMap<String, DataTable>();
  
  public AbstractDiscoveryProvider(DeviceDriver driver)
  {
    // The driver's id serves both as the provider's name and as its driver id.
    this(driver.getId(), driver.getDescription(), driver.getId());
  }
  
  /**
   * @param driverId
   *          plug-in id of the driver of the devices this provider creates
   */
  public AbstractDiscoveryProvider(String name, String description, String driverId)
  {
    this.name = name;
    this.description = description;
    this.driverId = driverId;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public String getDriverId()
  {
    return driverId;
  }
  
  /**
   * The services discovery can look for.
   */
  public abstract List<DiscoverableServiceDefinition> getAvailableServices();
  
  /**
   * Definitions of the variables holding each service's discovery settings.
   */
  public abstract Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions();
  
  /**
   * Switches a service on or off in a device, with the connection parameters it was found with
   * (or null).
   */
  public abstract void configureService(String serviceName, boolean enable, DeviceContext deviceContext, DataTable parameters,
      CallerController callerController) throws ContextException;
  
  /**
   * The stored discovery settings of that name, or null to use the service's defaults.
   */
  @Override
  public DataTable getDiscoverySettings(String variableName) throws ContextException
  {
    // A null name yields null without touching the map, because a ConcurrentHashMap lookup would
    // reject a null key.
    DataTable settings = variableName != null ? discoverySettings.get(variableName) : null;
    // A clone is returned, so a caller editing the result leaves the stored settings unchanged.
    return settings != null ? settings.clone() : null;
  }
  
  public void setDiscoverySettings(String variableName, DataTable settings)
  {
    // Null settings remove the entry; otherwise a clone is stored, so later edits to the caller's
    // table do not reach the map. A null variableName makes the map throw NullPointerException.
    if (settings == null)
      discoverySettings.remove(variableName);
    else
      discoverySettings.put(variableName, settings.clone());
  }
  
  /**
   * Creates a device of the provider's driver in the user's devices, the way the "add" function of
   * the devices context does, and returns it. The address is not stored here: subclasses know where
   * their driver keeps it.
   */
  public DeviceContext createDevice(String username, String deviceName, String descriptionString, String address, CallerController caller)
      throws ContextException
  {
    String devicesPath = ContextUtils.devicesContextPath(username);
    // The lookup uses the given caller, so the devices context must be visible to that caller.
    Context devices = Server.getContextManager().get(devicesPath, caller);
    
    if (devices == null)
      throw new ContextException(MessageFormat.format(Lsres.get().getString("naContextNotFound"), devicesPath));
    
    // The "add" function gets the driver id, the device name and the description, with a null
    // description sent as an empty string. Its result's first record gives the new device's path
    // in the "path" field.
    DataTable result = devices.callFunction("add", caller, driverId, deviceName, descriptionString != null ? descriptionString : "");
    
    Context device = Server.getContextManager().get(result.rec().getString("path"), caller);
    
    // instanceof is also false for null, so a missing context and a context that is not a device
    // both fail with the same not-found message.
    if (!(device instanceof DeviceContext))
      throw new ContextException(MessageFormat.format(Lsres.get().getString("naContextNotFound"), result.rec().getString("path")));
    
    return (DeviceContext) device;
  }
}

/*
 * Keeps three registries for devices: controller classes by type name, setting synchronization
 * options by variable name, and an address repository that maps device addresses to context paths.
 * It also looks up, creates and deletes a user's device contexts through the server's context
 * manager. Controllers are built reflectively, so each call to getControllers or createController
 * makes new instances. updateAddresses records a device's addresses under its path, findDevice
 * turns an address back into a path and then a context, and contextRenamed moves those records to
 * the new path.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.linkserver.Server;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Device manager.
 */
public class DeviceManager
{
  /**
   * The LinkedHashMap keeps registration order, so getControllers lists instances in that order,
   * with "generic" first because the constructor registers it.
   */
  private final Map<String, Class<? extends ServerDeviceController>> controllers =
      new LinkedHashMap<String, Class<? extends ServerDeviceController>>();

  /**
   * getSynchronizationOptions() returns this map itself, so changes made through it reach this
   * manager.
   */
  private final Map<String, SettingSynchronizationOptions> synchronizationOptions =
      new LinkedHashMap<String, SettingSynchronizationOptions>();

  private AddressRepository addresses;

  public DeviceManager()
  {
    addresses = new AddressRepository();

    // Registering "generic" here means createController("generic") works even if nothing else is
    // registered; GenericProperties uses "generic" as its default type.
    registerController("generic", GenericDeviceController.class);
  }

  public void registerController(String type, Class<? extends ServerDeviceController> clazz)
  {
    // Registering the same type again replaces the class but keeps the type's original position in
    // iteration order.
    controllers.put(type, clazz);
  }
  
  public List<ServerDeviceController> getControllers()
  {
    List<ServerDeviceController> cs = new LinkedList<ServerDeviceController>();

    for (Class<? extends ServerDeviceController> cc : controllers.values())
    {
      try
      {
        // newInstance needs an accessible no-argument constructor; a failure for any one class
        // fails the whole listing as an IllegalStateException.
        cs.add(cc.newInstance());
      }
      catch (Exception ex)
      {
        throw new IllegalStateException(ex);
      }
    }

    return cs;
  }

  public ServerDeviceController createController(String type)
  {
    Class<? extends ServerDeviceController> clazz = controllers.get(type);

    // An unregistered type gives IllegalArgumentException and a class that can't be instantiated
    // gives IllegalStateException, so callers can tell the two cases apart.
    if (clazz == null)
    {
      throw new IllegalArgumentException("Unknown device type: " + type);
    }

    try
    {
      return clazz.newInstance();
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  public Map<String, SettingSynchronizationOptions> getSynchronizationOptions()
  {
    return synchronizationOptions;
  }

  public SettingSynchronizationOptions getSynchronizationOptions(String variable)
  {
    return synchronizationOptions.get(variable);
  }
  
  public void defineSynchronizationOptions(String variable, SettingSynchronizationOptions options, boolean override)
  {
    // With override false, the first definition for a variable wins. Example: define(x, A, false)
    // then define(x, B, false) leaves A, and a later define(x, C, true) leaves C.
    if (override || !synchronizationOptions.containsKey(variable))
    {
      synchronizationOptions.put(variable, options);
    }
  }

  public void updateAddresses(DeviceContext deviceContext, Set<String> newAddresses)
  {
    addresses.update(deviceContext.getPath(), newAddresses);
  }
  
  public DeviceContext findDevice(String address, CallerController caller)
  {
    String path = addresses.getContextPath(address);
    
    // When the address is unknown, null comes back without querying the context manager; otherwise
    // the result is cast to DeviceContext.
    return path != null ? (DeviceContext) Server.getContextManager().get(path, caller) : null;
  }

  public void contextRenamed(String oldPath, String newPath)
  {
    // A null old path has no entries to re-key in the address repository.
    if (oldPath == null)
    {
      return;
    }

    addresses.changeDeviceContextPath(oldPath, newPath);
  }
  
  public boolean exists(String user, String device)
  {
    // The check runs with the server's own caller controller, not a caller supplied by the
    // requester.
    return Server.getContextManager().get(ContextUtils.deviceContextPath(user, device), Server.getCallerController()) != null;
  }
  
  public DefaultDeviceContext create(String username, String name, String description, String driver) throws ContextException
  {
    DevicesContext devicesContext = getDevicesContext(username);
    
    // A null description is turned into an empty string; createDevice then leaves the device's
    // description unset.
    if (description == null)
    {
      description = "";
    }

    // The row values are driver, name and description in that order; later the "driver" value
    // selects the child type through getChildTypeByChildInfo.
    DataTable parameters = new DataTable(DeviceHelper.DEVICE_CREATION_FORMAT, driver, name, description);

    return devicesContext.createDevice(name, description, Server.getCallerController(), parameters, true);
  }
  
  public DevicesContext getDevicesContext(String username)
  {
    return (DevicesContext) Server.getContextManager().get(ContextUtils.devicesContextPath(username), Server.getCallerController());
  }
  
  public void delete(String username, String device) throws ContextException
  {
    DevicesContext con = getDevicesContext(username);
    
    // Deletion goes through the devices context's "delete" function, with the device name as its
    // argument.
    con.callFunction("delete", Server.getCallerController(), device);
  }
}

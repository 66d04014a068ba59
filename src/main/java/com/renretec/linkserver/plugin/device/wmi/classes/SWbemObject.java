/*
 * Wraps a WMI class or instance and adds the calls that change it on the host. Changes follow an
 * order: spawnInstance, or an existing object, then setPropertyValue for each property, then
 * store. delete removes the object directly. Methods are looked up by name in the Methods_ set.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import org.jinterop.dcom.core.JIVariant;

/**
 * A WMI class or instance (SWbemObject).
 */
public class SWbemObject extends WmiObject
{
  public SWbemObject(WmiVariant value)
  {
    super(value);
  }
  
  /**
   * The relative path of the object (e.g. Win32_Service.Name="Spooler"), by which the services
   * object gets it again.
   */
  public String getId() throws WmiException
  {
    return getPath().getRelPathProperty();
  }
  
  public SWbemSet<SWbemMethod> getMethods() throws WmiException
  {
    return new SWbemMethodSet(get("Methods_"));
  }
  
  public SWbemMethod getMethod(String methodName) throws WmiException
  {
    // A null from getItem becomes an exception that names the object's path.
    SWbemMethod method = getMethods().getItem(methodName);
    if (method == null)
      throw new WmiException("No method " + methodName + " in " + getPathStringSafely());
    return method;
  }
  
  /**
   * A new instance of this class, not yet stored.
   */
  public SWbemObject spawnInstance() throws WmiException
  {
    // The one optional argument is sent as OPTIONAL_PARAM; results[0] is the new, unsaved object.
    WmiVariant[] results = callMethodA("SpawnInstance_", new Object[] { JIVariant.OPTIONAL_PARAM() });
    if (results == null || results.length == 0)
      throw new WmiException("SpawnInstance_ returned nothing for " + getPathStringSafely());
    return new SWbemObject(results[0]);
  }
  
  /**
   * Sets a property of the object; {@link #store()} makes the change on the host.
   */
  public void setPropertyValue(String propertyName, JIVariant aValue) throws WmiException
  {
    put(propertyName, aValue);
  }
  
  /**
   * Writes the object (Put_): creates or updates the instance on the host.
   */
  public void store() throws WmiException
  {
    // Both optional arguments are omitted, so the call runs with default flags and no context.
    callMethodA("Put_", new Object[] { JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
  }
  
  /**
   * Deletes the object on the host (Delete_).
   */
  public void delete() throws WmiException
  {
    callMethodA("Delete_", new Object[] { JIVariant.OPTIONAL_PARAM(), JIVariant.OPTIONAL_PARAM() });
  }
}

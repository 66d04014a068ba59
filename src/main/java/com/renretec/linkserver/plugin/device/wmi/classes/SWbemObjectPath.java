/*
 * Reads the string properties of an object path; WmiObject uses Path for getPathString and Class
 * for getClassName, and SWbemObject uses RelPath for its id.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

/**
 * The path of a WMI object (SWbemObjectPath), e.g. \\HOST\root\cimv2:Win32_Service.Name="Spooler".
 */
public class SWbemObjectPath extends WmiObject
{
  public SWbemObjectPath(WmiVariant value)
  {
    super(value);
  }
  
  public String getPathProperty() throws WmiException
  {
    return stringProperty("Path");
  }
  
  public String getRelPathProperty() throws WmiException
  {
    return stringProperty("RelPath");
  }
  
  public String getClassProperty() throws WmiException
  {
    return stringProperty("Class");
  }
  
  private String stringProperty(String name) throws WmiException
  {
    // A missing property yields null rather than the text "null".
    Object result = get(name).toJava();
    return result == null ? null : result.toString();
  }
}

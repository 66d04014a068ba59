/*
 * Wraps one qualifier; its value is read from the Value property as a plain Java value, as
 * SWbemProperty does for the write and ID qualifiers.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

/**
 * A qualifier (SWbemQualifier): a named value attached to a class, property or method, e.g. "key",
 * "write" or the "ID" of a method parameter.
 */
public class SWbemQualifier extends WmiObject
{
  public SWbemQualifier(WmiVariant value)
  {
    super(value);
  }
  
  public Object getQualifierValue() throws WmiException
  {
    return get("Value").toJava();
  }
}

/*
 * Reads a named WMI property as text via toString; unlike IntegerProperty, a null value is
 * returned as null rather than rejected.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

/**
 * A string property, e.g. the Name of an object.
 */
public class StringProperty extends WmiProperty<String>
{
  public StringProperty(WmiObject anOwner, String aName)
  {
    super(anOwner, aName);
  }
  
  @Override
  protected String convert(Object value)
  {
    return value == null ? null : value.toString();
  }
}

/*
 * Reads a named property of a WMI object as an int: the base class fetches the raw value, and
 * convert accepts numbers directly, otherwise parses the text, and reports every failure as a
 * WmiException.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

/**
 * An integer property, e.g. the Count of a collection.
 */
public class IntegerProperty extends WmiProperty<Integer>
{
  public IntegerProperty(WmiObject anOwner, String aName)
  {
    super(anOwner, aName);
  }
  
  @Override
  protected Integer convert(Object value) throws WmiException
  {
    // A Number is narrowed with intValue, so a fractional 3.9 becomes 3.
    if (value instanceof Number)
      return ((Number) value).intValue();
    if (value == null)
      throw new WmiException("Property " + name + " of " + owner + " is null");
    try
    {
      // Surrounding spaces are trimmed, so " 42 " gives 42; "4.2" fails, and the
      // NumberFormatException is kept as the cause.
      return Integer.valueOf(value.toString().trim());
    }
    catch (NumberFormatException ex)
    {
      throw new WmiException("Property " + name + " of " + owner + " is not an integer: " + value, ex);
    }
  }
}

/*
 * Typed set whose instantiate wraps each item as an SWbemProperty, so property lists come back
 * typed.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

/**
 * The properties of a WMI object (SWbemPropertySet).
 */
public class SWbemPropertySet extends SWbemSet<SWbemProperty>
{
  public SWbemPropertySet(WmiVariant value)
  {
    super(value);
  }
  
  @Override
  public SWbemProperty instantiate(WmiVariant aValue)
  {
    return new SWbemProperty(aValue);
  }
}

/*
 * Typed set whose instantiate wraps each item as an SWbemMethod, so lookups and lists yield
 * methods.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

/**
 * The methods of a WMI class (SWbemMethodSet).
 */
public class SWbemMethodSet extends SWbemSet<SWbemMethod>
{
  public SWbemMethodSet(WmiVariant value)
  {
    super(value);
  }
  
  @Override
  public SWbemMethod instantiate(WmiVariant aValue)
  {
    return new SWbemMethod(aValue);
  }
}

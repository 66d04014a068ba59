/*
 * Typed set whose instantiate wraps each item as an SWbemObject, so query results come back as
 * objects.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

/**
 * The objects a query returned (SWbemObjectSet).
 */
public class SWbemObjectSet extends SWbemSet<SWbemObject>
{
  public SWbemObjectSet(WmiVariant value)
  {
    super(value);
  }
  
  @Override
  public SWbemObject instantiate(WmiVariant aValue)
  {
    return new SWbemObject(aValue);
  }
}

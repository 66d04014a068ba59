/*
 * Typed set whose instantiate wraps each item as an SWbemQualifier, so lookups by name yield
 * qualifiers.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

/**
 * The qualifiers of a class, property or method (SWbemQualifierSet).
 */
public class SWbemQualifierSet extends SWbemSet<SWbemQualifier>
{
  public SWbemQualifierSet(WmiVariant value)
  {
    super(value);
  }
  
  @Override
  public SWbemQualifier instantiate(WmiVariant aValue)
  {
    return new SWbemQualifier(aValue);
  }
}

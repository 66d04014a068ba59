/*
 * Binds a property name to one owner; get reads the current value from the owner on every call,
 * turns it into a Java object and hands it to the subclass's convert.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

/**
 * A property of one WMI object, read by name and converted to a Java type.
 */
public abstract class WmiProperty<T>
{
  protected final WmiObject owner;
  protected final String name;
  
  public WmiProperty(WmiObject anOwner, String aName)
  {
    owner = anOwner;
    name = aName;
  }
  
  public T get() throws WmiException
  {
    return convert(owner.get(name).toJava());
  }
  
  protected abstract T convert(Object value) throws WmiException;
}

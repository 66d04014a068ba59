/*
 * Holds only a property name; instantiateFor binds it to whichever object is given, so one
 * definition can serve many objects of a collection.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

/**
 * A property named independently of any object, bound to one object by
 * {@link #instantiateFor(WmiObject)}: e.g. the key by which the objects of a collection are mapped.
 */
public abstract class WmiValueDefinition<T>
{
  protected final String name;
  
  public WmiValueDefinition(String aName)
  {
    name = aName;
  }
  
  public String getName()
  {
    return name;
  }
  
  public abstract WmiProperty<T> instantiateFor(WmiObject anObject);
}

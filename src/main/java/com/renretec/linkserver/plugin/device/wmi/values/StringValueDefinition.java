/*
 * A name-only definition of a string property; instantiateFor binds that name to one object as a
 * StringProperty that reads it there.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class StringValueDefinition extends WmiValueDefinition<String>
{
  public StringValueDefinition(String aName)
  {
    super(aName);
  }
  
  @Override
  public WmiProperty<String> instantiateFor(WmiObject anObject)
  {
    return new StringProperty(anObject, name);
  }
}

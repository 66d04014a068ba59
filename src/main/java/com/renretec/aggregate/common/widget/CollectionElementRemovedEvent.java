/*
 * Carries a removed element as the event's old value, with a null new value, so getRemovedValue
 * simply returns getOldValue.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;

/**
 * An element was removed from a collection property; the old value of the event is the element.
 */
public class CollectionElementRemovedEvent extends PropertyChangeEvent
{
  public CollectionElementRemovedEvent(Object source, String propertyName, Object removedValue)
  {
    super(source, propertyName, removedValue, null);
  }
  
  public Object getRemovedValue()
  {
    return getOldValue();
  }
}

/*
 * Carries an added element as the event's new value, with a null old value, so getAddedValue
 * simply returns getNewValue.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;

/**
 * An element was added to a collection property; the new value of the event is the element.
 */
public class CollectionElementAddedEvent extends PropertyChangeEvent
{
  public CollectionElementAddedEvent(Object source, String propertyName, Object addedValue)
  {
    super(source, propertyName, null, addedValue);
  }
  
  public Object getAddedValue()
  {
    return getNewValue();
  }
}

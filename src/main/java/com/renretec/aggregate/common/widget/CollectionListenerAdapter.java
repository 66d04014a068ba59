/*
 * Wraps a CollectionChangeListener so that it can be registered wherever a PropertyChangeListener
 * is accepted, choosing the method by the event's runtime class.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Property change listener that passes collection element events on to a CollectionChangeListener
 * and ignores every other property change.
 */
public class CollectionListenerAdapter implements PropertyChangeListener
{
  private final CollectionChangeListener listener;
  
  public CollectionListenerAdapter(CollectionChangeListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // Subclasses of the two event classes are routed the same way; a plain PropertyChangeEvent
    // reaches neither method.
    if (evt instanceof CollectionElementAddedEvent)
    {
      listener.collectionElementAdded((CollectionElementAddedEvent) evt);
    }
    else if (evt instanceof CollectionElementRemovedEvent)
    {
      listener.collectionElementRemoved((CollectionElementRemovedEvent) evt);
    }
  }
}

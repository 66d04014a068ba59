/*
 * Receives the two collection events, one method for each; CollectionListenerAdapter routes
 * property change events to these methods.
 */
package com.renretec.aggregate.common.widget;

/**
 * Told of elements added to and removed from collection properties.
 */
public interface CollectionChangeListener
{
  void collectionElementAdded(CollectionElementAddedEvent event);
  
  void collectionElementRemoved(CollectionElementRemovedEvent event);
}

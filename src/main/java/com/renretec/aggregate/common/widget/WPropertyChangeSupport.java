/*
 * Property change support that also announces single elements added to or removed from a
 * collection property. It also tallies, in one process-wide monitor, how many listeners of each
 * class are attached through the unnamed add and remove methods. The tally rises on each non-null
 * add and falls only when a removal actually took a listener out, so getRemained and
 * reportRemained show the listeners that were never removed.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.renretec.aggregate.common.Log;

/**
 * Property change support of widget components and templates. It tells added elements of a
 * collection property from removed ones (CollectionElementAddedEvent / CollectionElementRemovedEvent)
 * and counts the listeners each listener class still has registered, so that an editor can report
 * listeners left behind when it closes.
 */
public class WPropertyChangeSupport extends PropertyChangeSupport
{
  private static final ListenersMonitor MONITOR = new ListenersMonitor();
  
  private final Object source;
  
  public WPropertyChangeSupport(Object sourceBean)
  {
    super(sourceBean);
    // The source is kept here because the superclass holds its own copy privately; the collection
    // events need it as their source.
    this.source = sourceBean;
  }
  
  public static ListenersMonitor getListenersMonitor()
  {
    return MONITOR;
  }
  
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (listener == null)
    {
      // Null listeners are ignored before they reach the superclass or the monitor, so they are
      // never counted.
      return;
    }
    super.addPropertyChangeListener(listener);
    MONITOR.added(listener);
  }
  
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (listener == null)
    {
      return;
    }
    // Comparing listener counts before and after means that removing a listener that was not
    // registered leaves the tally unchanged.
    int before = getPropertyChangeListeners().length;
    super.removePropertyChangeListener(listener);
    if (getPropertyChangeListeners().length < before)
    {
      MONITOR.removed(listener);
    }
  }
  
  /**
   * Tells the listeners that an element was added to the collection property.
   */
  public void fireCollectionElementAdded(String propertyName, Object addedValue)
  {
    firePropertyChange(new CollectionElementAddedEvent(source, propertyName, addedValue));
  }
  
  /**
   * Tells the listeners that an element was removed from the collection property.
   */
  public void fireCollectionElementRemoved(String propertyName, Object removedValue)
  {
    firePropertyChange(new CollectionElementRemovedEvent(source, propertyName, removedValue));
  }
  
  /**
   * Count of registered listeners per listener class.
   */
  public static class ListenersMonitor
  {
    /**
     * Counts are keyed by class name, so all instances of a listener class, across every support
     * object, share one count; the atomic values let several threads update it.
     */
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    
    void added(PropertyChangeListener listener)
    {
      // computeIfAbsent creates the counter only once per class, even when threads race.
      counts.computeIfAbsent(listener.getClass().getName(), k -> new AtomicInteger()).incrementAndGet();
    }
    
    void removed(PropertyChangeListener listener)
    {
      AtomicInteger count = counts.get(listener.getClass().getName());
      if (count != null)
      {
        count.decrementAndGet();
      }
    }
    
    /**
     * Listeners of the class still registered.
     */
    public int getRemained(Class<?> listenerClass)
    {
      AtomicInteger count = counts.get(listenerClass.getName());
      return count != null ? count.get() : 0;
    }
    
    /**
     * Logs, at debug level, each listener class that still has listeners registered.
     */
    public void reportRemained()
    {
      for (Map.Entry<String, AtomicInteger> entry : counts.entrySet())
      {
        if (entry.getValue().get() > 0)
        {
          Log.WIDGETS.debug("Property change listeners remained: " + entry.getKey() + " x" + entry.getValue().get());
        }
      }
    }
  }
}

/*
 * Keeps what a context tracks at runtime for one event. Listeners are held in a copy-on-write set
 * and matched by identity, looking through WeakListener wrappers, so a listener is registered at
 * most once whether it was added strongly or weakly. Every add or remove first prunes wrappers
 * whose listener has been collected. store appends fired events, and both store and getHistory
 * trim expired ones under the object's lock, while fireCount is counted apart from the history.
 */
package com.renretec.aggregate.common.context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Runtime data of one event of a context: its definition, its listeners (each registered once),
 * the number of times it was fired and the fired instances kept until they expire.
 */
public class EventData
{
	private final EventDefinition definition;
	
	/**
	 * Copy-on-write, so an iteration during delivery sees a snapshot while listeners are added or
	 * removed.
	 */
	private final Set<ContextEventListener> listeners = new CopyOnWriteArraySet<ContextEventListener>();
	
	/**
	 * Counts every registerFiring call, independent of what the history keeps.
	 */
	private final AtomicLong fireCount = new AtomicLong();
	
	/**
	 * Touched only inside the synchronized methods store and getHistory, through removeExpired.
	 */
	private final LinkedList<Event> history = new LinkedList<Event>();
	
	EventData(EventDefinition definition)
	{
		this.definition = definition;
	}
	
	public EventDefinition getDefinition()
	{
		return definition;
	}
	
	/**
	 * The listeners in the order they were added (a listener added weakly appears wrapped). The set
	 * is live and safe to iterate while listeners are added or removed.
	 */
	public Set<ContextEventListener> getListeners()
	{
		return listeners;
	}
	
	boolean addListener(ContextEventListener listener)
	{
		pruneClearedListeners();
		
		// Returns false when the listener is already present, strongly or wrapped, so a duplicate
		// add changes nothing.
		return find(listener) == null && listeners.add(listener);
	}
	
	boolean addWeakListener(ContextEventListener listener)
	{
		pruneClearedListeners();
		
		// A listener already added strongly is not wrapped a second time.
		return find(listener) == null && listeners.add(new WeakListener(listener));
	}
	
	boolean removeListener(ContextEventListener listener)
	{
		pruneClearedListeners();
		
		ContextEventListener registered = find(listener);
		
		// Removes the stored object, which is the wrapper for a weakly added listener, because the
		// set holds wrappers rather than the listeners themselves.
		return registered != null && listeners.remove(registered);
	}
	
	private ContextEventListener find(ContextEventListener listener)
	{
		for (ContextEventListener cur : listeners)
		{
			// Compares by identity, not equals, so two equal but distinct listeners are both
			// registered.
			if (cur == listener || (cur instanceof WeakListener && ((WeakListener) cur).get() == listener))
			{
				return cur;
			}
		}
		
		return null;
	}
	
	private void pruneClearedListeners()
	{
		for (ContextEventListener cur : listeners)
		{
			if (cur instanceof WeakListener && ((WeakListener) cur).get() == null)
			{
				// Removing while iterating works here because the set's iterator walks a snapshot.
				listeners.remove(cur);
			}
		}
	}
	
	public long getFireCount()
	{
		return fireCount.get();
	}
	
	void registerFiring()
	{
		fireCount.incrementAndGet();
	}
	
	/**
	 * Fired instances whose expiration time has not passed, oldest first.
	 */
	public synchronized List<Event> getHistory()
	{
		removeExpired();
		
		// Returns a copy, so callers can keep the list while the history changes.
		return new ArrayList<Event>(history);
	}
	
	synchronized void store(Event event)
	{
		removeExpired();
		
		history.add(event);
	}
	
	private void removeExpired()
	{
		Date now = new Date();
		
		for (Iterator<Event> it = history.iterator(); it.hasNext(); )
		{
			Date expiration = it.next().getExpirationtime();
			
			// Events without an expiration time are never dropped; one that expired a second ago
			// is dropped on the next store or getHistory.
			if (expiration != null && expiration.before(now))
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Holds a listener weakly; once the listener is collected it handles nothing and is pruned.
	 */
	private static class WeakListener implements ContextEventListener
	{
		private final WeakReference<ContextEventListener> reference;
		
		WeakListener(ContextEventListener listener)
		{
			reference = new WeakReference<ContextEventListener>(listener);
		}
		
		ContextEventListener get()
		{
			return reference.get();
		}
		
		@Override
		public CallerController getCallerController()
		{
			ContextEventListener listener = reference.get();
			return listener != null ? listener.getCallerController() : null;
		}
		
		@Override
		public Integer getListenerCode()
		{
			ContextEventListener listener = reference.get();
			return listener != null ? listener.getListenerCode() : null;
		}
		
		@Override
		public boolean shouldHandle(Event event) throws EventHandlingException
		{
			ContextEventListener listener = reference.get();
			// Once the listener is collected, every event is declined.
			return listener != null && listener.shouldHandle(event);
		}
		
		@Override
		public void handle(Event event) throws EventHandlingException
		{
			ContextEventListener listener = reference.get();
			
			if (listener != null)
			{
				listener.handle(event);
			}
		}
		
		@Override
		public String toString()
		{
			return "Weak reference to " + reference.get();
		}
	}
}

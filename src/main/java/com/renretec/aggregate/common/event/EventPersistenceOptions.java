/*
 * Collects the storage settings of an event definition: an ordered list of persistence bindings,
 * created lazily, and a per-context table flag. isDedicatedTablePreferred combines the two
 * settings, and clone gives each copy a binding list of its own.
 */
package com.renretec.aggregate.common.event;

import java.util.ArrayList;
import java.util.List;

/**
 * How the events of a definition are stored. The context and name of each event are always
 * stored with it. An event with persistence bindings, or one preferring a table per context, needs
 * a dedicated table, as the common event table has no columns for binding values.
 */
public class EventPersistenceOptions implements Cloneable
{
	/**
	 * Stays null until the first addPersistenceBinding, so code reading the getter must handle
	 * null as well as an empty list.
	 */
	private List<PersistenceBinding> persistenceBindings;
	
	private boolean perContextTablePreferred;
	
	/**
	 * The bindings in the order they were added, or null if none was.
	 */
	public List<PersistenceBinding> getPersistenceBindings()
	{
		return persistenceBindings;
	}
	
	public void addPersistenceBinding(PersistenceBinding binding)
	{
		if (persistenceBindings == null)
		{
			persistenceBindings = new ArrayList<PersistenceBinding>();
		}
		
		persistenceBindings.add(binding);
	}
	
	public boolean isDedicatedTablePreferred()
	{
		// && binds tighter than ||, so the result is true when the flag is set or at least one
		// binding exists. E.g. flag false with one binding gives true; flag false with null
		// bindings gives false.
		return perContextTablePreferred || persistenceBindings != null && !persistenceBindings.isEmpty();
	}
	
	/**
	 * True when each context gets a table of its own rather than one table shared by all contexts
	 * firing the event.
	 */
	public boolean isPerContextTablePreferred()
	{
		return perContextTablePreferred;
	}
	
	public void setPerContextTablePreferred(boolean perContextTablePreferred)
	{
		this.perContextTablePreferred = perContextTablePreferred;
	}
	
	public boolean isPersistContext()
	{
		// Fixed at true. Neither this nor isPersistName has a setter.
		return true;
	}
	
	public boolean isPersistName()
	{
		return true;
	}
	
	/**
	 * A copy whose binding list can be changed without changing this one.
	 */
	@Override
	public EventPersistenceOptions clone()
	{
		try
		{
			// super.clone copies fields shallowly. Without the new list below, the clone and this
			// object would share one binding list, and an addition to either would show in both.
			// The binding objects themselves are still shared.
			EventPersistenceOptions clone = (EventPersistenceOptions) super.clone();
			
			if (persistenceBindings != null)
			{
				clone.persistenceBindings = new ArrayList<PersistenceBinding>(persistenceBindings);
			}
			
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			// Cannot occur, because the class implements Cloneable. The exception is rethrown
			// unchecked so that clone needs no throws clause.
			throw new IllegalStateException(ex);
		}
	}
}

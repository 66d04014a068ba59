/*
 * Holds the declaration of one context event. All constructors lead to the four-argument one, and
 * the level, expiration, synchronous flag and permissions are set later through setters. The
 * persistence options object is the only part each definition owns: it is created with the
 * definition and copied by clone, while the format and permissions are shared between a definition
 * and its clone. Ordering uses the shared entity comparison. Equality adds the format, level,
 * expiration period, synchronous flag and permissions to the entity checks.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventPersistenceOptions;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Util;

/**
 * Declares an event of a context: the format of its data, its default level, the permissions
 * needed to receive it (the context's own when null) and how long fired instances are kept (0:
 * not kept). A synchronous event reaches its listeners in the firing thread even when the context
 * manager delivers events asynchronously.
 */
public class EventDefinition extends AbstractEntityDefinition implements Comparable<EventDefinition>
{
	/**
	 * Fired instances are kept for one day unless the definition says otherwise.
	 */
	private static final long DEFAULT_EXPIRATION_PERIOD = 24L * 60 * 60 * 1000;
	
	/**
	 * Format of the event's data table, fixed at construction; no setter replaces it.
	 */
	private TableFormat format;
	
	private int level;
	
	/**
	 * Starts at 24 * 60 * 60 * 1000 = 86 400 000 ms, which is one day; setExpirationPeriod
	 * overrides it, and 0 keeps nothing.
	 */
	private long expirationPeriod = DEFAULT_EXPIRATION_PERIOD;
	
	private boolean synchronous;
	
	private Permissions permissions;
	
	/**
	 * Each definition creates its own options object here, and getPersistenceOptions returns this
	 * same object, so callers edit it in place.
	 */
	private EventPersistenceOptions persistenceOptions = new EventPersistenceOptions();
	
	public EventDefinition(String name, TableFormat format)
	{
		this(name, format, null, null);
	}
	
	public EventDefinition(String name, TableFormat format, String description)
	{
		this(name, format, description, null);
	}
	
	public EventDefinition(String name, TableFormat format, String description, String group)
	{
		super(name, description, group);
		this.format = format;
	}
	
	public TableFormat getFormat()
	{
		return format;
	}
	
	public int getLevel()
	{
		return level;
	}
	
	public void setLevel(int level)
	{
		this.level = level;
	}
	
	public long getExpirationPeriod()
	{
		return expirationPeriod;
	}
	
	public void setExpirationPeriod(long expirationPeriod)
	{
		this.expirationPeriod = expirationPeriod;
	}
	
	public boolean isSynchronous()
	{
		return synchronous;
	}
	
	public void setSynchronous(boolean synchronous)
	{
		this.synchronous = synchronous;
	}
	
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	public void setPermissions(Permissions permissions)
	{
		this.permissions = permissions;
	}
	
	/**
	 * How fired instances are stored (storage table, bindings); changed in place.
	 */
	public EventPersistenceOptions getPersistenceOptions()
	{
		return persistenceOptions;
	}
	
	/**
	 * Copy with its own persistence options, so changing those leaves this definition alone.
	 */
	@Override
	public EventDefinition clone()
	{
		try
		{
			EventDefinition clone = (EventDefinition) super.clone();
			// super.clone copies only the reference, so without this line the clone and the
			// original would share one options object, and an edit through either would show in
			// both.
			clone.persistenceOptions = persistenceOptions.clone();
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			// Reached only if the class hierarchy is not Cloneable; it is rethrown unchecked so
			// clone declares no checked exception.
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public int compareTo(EventDefinition other)
	{
		return compareEntity(other);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof EventDefinition))
		{
			return false;
		}
		
		EventDefinition other = (EventDefinition) obj;
		
		// Persistence options are not compared, so two definitions that differ only in storage
		// settings are equal.
		return equalsEntity(other) && Util.equals(format, other.format) && level == other.level && expirationPeriod == other.expirationPeriod && synchronous == other.synchronous
				&& equalPermissions(permissions, other.permissions);
	}
	
	@Override
	public int hashCode()
	{
		// The hash comes from the superclass alone, so the format, level and other fields compared
		// in equals do not feed it; definitions that differ only in those fields may collide.
		return super.hashCode();
	}
}

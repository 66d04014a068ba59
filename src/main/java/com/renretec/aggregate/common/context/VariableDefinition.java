/*
 * Holds the declaration of one context variable. All constructors lead to the six-argument one,
 * and the remaining properties are tuned through setters afterwards. The readable and writable
 * flags are fixed at construction, while the format, permissions, accessors, storage flags,
 * change-event period and default value can all change later. Ordering uses the shared entity
 * comparison. Equality checks the entity data and every field declared here, but the hash ignores
 * those fields and clone shares their objects.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.Util;

/**
 * Declares a variable of a context: its value format (null for a format decided by each value),
 * whether it may be read and written, the permissions needed for that (the context's own when
 * null), and how its value is got and set. A getter or setter object set here is used before a
 * getV&lt;name&gt;/setV&lt;name&gt; method of the context. Values are stored by the context's default
 * setter when the variable is persistent or value caching is enabled (both are by default).
 */
public class VariableDefinition extends AbstractEntityDefinition implements Comparable<VariableDefinition>
{
	private TableFormat format;
	
	/**
	 * Fixed at construction, as there is no setter for readable or writable.
	 */
	private boolean readable;
	
	private boolean writable;
	
	private String helpId;
	
	private Permissions readPermissions;
	
	private Permissions writePermissions;
	
	private VariableGetter getter;
	
	private VariableSetter setter;
	
	private Class valueClass;
	
	/**
	 * Storing needs only one of persistent or valueCachingEnabled to be true, so both must be set
	 * false before the default setter keeps no value.
	 */
	private boolean persistent = true;
	
	private boolean valueCachingEnabled = true;
	
	private boolean allowUpdateEvents = true;
	
	/**
	 * Primitive, so it starts at 0 and the variable fires no change events until a period is set.
	 */
	private long changeEventsExpirationPeriod;
	
	private DataTable defaultValue;
	
	public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable)
	{
		this(name, format, readable, writable, null, null);
	}
	
	public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description)
	{
		this(name, format, readable, writable, description, null);
	}
	
	public VariableDefinition(String name, TableFormat format, boolean readable, boolean writable, String description, String group)
	{
		super(name, description, group);
		this.format = format;
		this.readable = readable;
		this.writable = writable;
	}
	
	public TableFormat getFormat()
	{
		return format;
	}
	
	public void setFormat(TableFormat format)
	{
		this.format = format;
	}
	
	public boolean isReadable()
	{
		return readable;
	}
	
	public boolean isWritable()
	{
		return writable;
	}
	
	public String getHelpId()
	{
		return helpId;
	}
	
	public void setHelpId(String helpId)
	{
		this.helpId = helpId;
	}
	
	public Permissions getReadPermissions()
	{
		return readPermissions;
	}
	
	public void setReadPermissions(Permissions readPermissions)
	{
		this.readPermissions = readPermissions;
	}
	
	public Permissions getWritePermissions()
	{
		return writePermissions;
	}
	
	public void setWritePermissions(Permissions writePermissions)
	{
		this.writePermissions = writePermissions;
	}
	
	public VariableGetter getGetter()
	{
		return getter;
	}
	
	public void setGetter(VariableGetter getter)
	{
		this.getter = getter;
	}
	
	public VariableSetter getSetter()
	{
		return setter;
	}
	
	public void setSetter(VariableSetter setter)
	{
		this.setter = setter;
	}
	
	/**
	 * Bean class the value converts to (see AbstractContext.getVariableObject), or null.
	 */
	public Class getValueClass()
	{
		return valueClass;
	}
	
	public void setValueClass(Class valueClass)
	{
		this.valueClass = valueClass;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}
	
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public boolean isValueCachingEnabled()
	{
		return valueCachingEnabled;
	}
	
	public void setValueCachingEnabled(boolean valueCachingEnabled)
	{
		this.valueCachingEnabled = valueCachingEnabled;
	}
	
	/**
	 * Whether writing the variable fires the context's "updated" event.
	 */
	public boolean isAllowUpdateEvents()
	{
		return allowUpdateEvents;
	}
	
	public void setAllowUpdateEvents(boolean allowUpdateEvents)
	{
		this.allowUpdateEvents = allowUpdateEvents;
	}
	
	/**
	 * How long the "change" events of the variable are kept; 0 (the default) fires none.
	 */
	public long getChangeEventsExpirationPeriod()
	{
		return changeEventsExpirationPeriod;
	}
	
	/**
	 * Null, like 0, fires none.
	 */
	public void setChangeEventsExpirationPeriod(Long changeEventsExpirationPeriod)
	{
		// Checked for null before unboxing, because assigning a null Long to this long field would
		// throw a NullPointerException. For example, null stores 0 and 60000L stores 60000.
		this.changeEventsExpirationPeriod = changeEventsExpirationPeriod != null ? changeEventsExpirationPeriod : 0;
	}
	
	/**
	 * Value the default getter gives while none is stored, or null.
	 */
	public DataTable getDefaultValue()
	{
		return defaultValue;
	}
	
	public void setDefaultValue(DataTable defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	/**
	 * Copy sharing the format, permissions, accessors and default value.
	 */
	@Override
	public VariableDefinition clone()
	{
		try
		{
			return (VariableDefinition) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public int compareTo(VariableDefinition other)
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
		
		if (!(obj instanceof VariableDefinition))
		{
			return false;
		}
		
		VariableDefinition other = (VariableDefinition) obj;
		
		// Compares every field declared here, including the getter and setter objects, so
		// definitions with separately created accessors are equal only if those accessor objects
		// compare equal.
		return equalsEntity(other) && Util.equals(format, other.format) && readable == other.readable && writable == other.writable && Util.equals(helpId, other.helpId)
				&& equalPermissions(readPermissions, other.readPermissions) && equalPermissions(writePermissions, other.writePermissions) && Util.equals(getter, other.getter)
				&& Util.equals(setter, other.setter) && Util.equals(valueClass, other.valueClass) && persistent == other.persistent
				&& valueCachingEnabled == other.valueCachingEnabled && allowUpdateEvents == other.allowUpdateEvents
				&& changeEventsExpirationPeriod == other.changeEventsExpirationPeriod && Util.equals(defaultValue, other.defaultValue);
	}
	
	@Override
	public int hashCode()
	{
		// The hash comes from the superclass alone; none of the many fields compared in equals
		// changes it.
		return super.hashCode();
	}
	
	@Override
	public String toDetailedString()
	{
		// Appends the format text, then " R" and " W" markers; for example, a readable,
		// non-writable variable without a format adds only " R".
		return super.toDetailedString() + (format != null ? " " + format.toString() : "") + (readable ? " R" : "") + (writable ? " W" : "");
	}
}

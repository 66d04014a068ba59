/*
 * Mutable pair of context and entity name with value equality. The entity name is stored in a
 * field called property and read through both getEntity and getProperty, and equal objects hash
 * alike.
 */
package com.renretec.aggregate.common.context;

import java.io.Serializable;

import com.renretec.aggregate.common.util.Util;

/**
 * Names an entity (variable, event, property...) of a context: a context path or mask and an
 * entity name. It is a value (usable as a map key) and a bean with the properties "context" and
 * "property" (the entity name), so it can serve as a persistent composite key.
 */
public class EntityReference implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	
	private String context;
	
	private String property;
	
	/**
	 * Bean-style constructor; both fields stay null until they are set.
	 */
	public EntityReference()
	{
	}
	
	public EntityReference(String context, String entity)
	{
		this.context = context;
		this.property = entity;
	}
	
	public String getContext()
	{
		return context;
	}
	
	public void setContext(String context)
	{
		this.context = context;
	}
	
	/**
	 * The entity name, the same as getProperty().
	 */
	public String getEntity()
	{
		return property;
	}
	
	public String getProperty()
	{
		return property;
	}
	
	public void setProperty(String property)
	{
		this.property = property;
	}
	
	@Override
	public EntityReference clone()
	{
		try
		{
			// A shallow copy is enough because both fields are immutable strings.
			return (EntityReference) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof EntityReference))
		{
			return false;
		}
		
		EntityReference other = (EntityReference) obj;
		
		return Util.equals(context, other.context) && Util.equals(property, other.property);
	}
	
	@Override
	public int hashCode()
	{
		// Null fields count as 0, so a reference with only property "x" hashes to "x".hashCode(),
		// and equal references get equal hashes.
		return (context != null ? context.hashCode() : 0) * 31 + (property != null ? property.hashCode() : 0);
	}
	
	@Override
	public String toString()
	{
		// Null fields print as "null", giving for example "null:updated".
		return context + ":" + property;
	}
}

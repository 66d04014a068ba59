/*
 * Wraps an ArrayList of EntityReference objects and provides adding, iteration, deep copying and
 * order-sensitive equality; FORMAT gives its table form as two string fields.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * An ordered list of entity references, such as the (context mask, event name) pairs an event log
 * shows. In a table it takes the form FORMAT: one record per reference.
 */
public class EntityList implements Iterable<EntityReference>, Cloneable
{
	public static final TableFormat FORMAT = new TableFormat();
	
	/**
	 * The field descriptions come from Cres resource strings, read once when the class loads.
	 */
	static
	{
		FORMAT.addField("<context><S><D=" + Cres.get().getString("conContextMask") + ">");
		FORMAT.addField("<entity><S><D=" + Cres.get().getString("efEventName") + ">");
	}
	
	/**
	 * Not final because clone swaps in a fresh list; getEntities exposes this list for direct
	 * editing.
	 */
	private List<EntityReference> entities = new ArrayList<EntityReference>();
	
	public EntityList()
	{
	}
	
	/**
	 * List holding one reference.
	 */
	public EntityList(String context, String entity)
	{
		add(context, entity);
	}
	
	public void add(String context, String entity)
	{
		entities.add(new EntityReference(context, entity));
	}
	
	public List<EntityReference> getEntities()
	{
		return entities;
	}
	
	public boolean isEmpty()
	{
		return entities.isEmpty();
	}
	
	@Override
	public Iterator<EntityReference> iterator()
	{
		return entities.iterator();
	}
	
	/**
	 * Copy with copies of the references.
	 */
	@Override
	public EntityList clone()
	{
		try
		{
			EntityList clone = (EntityList) super.clone();
			// super.clone copies only the reference to this list, so without a new list both
			// objects would share one.
			clone.entities = new ArrayList<EntityReference>(entities.size());
			
			for (EntityReference ref : entities)
			{
				// References are mutable beans, so each one is cloned, and changing a copy's
				// reference leaves the original list untouched.
				clone.entities.add(ref.clone());
			}
			
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equal only when both lists hold equal references in the same order.
		return obj instanceof EntityList && entities.equals(((EntityList) obj).entities);
	}
	
	@Override
	public int hashCode()
	{
		return entities.hashCode();
	}
	
	@Override
	public String toString()
	{
		return entities.toString();
	}
}

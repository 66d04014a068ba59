/*
 * Wraps a non-null ID string; equality, hash code and text form all come from that string alone,
 * so identifiers work as map keys.
 */
package com.renretec.aggregate.common.action;

/**
 * Identifies one running action within the action manager that started it. Its text form (see
 * toString) is what travels to the client and back, so an identifier made from that text is equal
 * to the original.
 */
public class ActionIdentifier
{
	private final String id;
	
	public ActionIdentifier(String id)
	{
		// Rejecting null here lets equals and hashCode use the ID without null checks.
		if (id == null)
		{
			throw new IllegalArgumentException("Action ID is null");
		}
		
		this.id = id;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ActionIdentifier && id.equals(((ActionIdentifier) obj).id);
	}
	
	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
	
	@Override
	public String toString()
	{
		return id;
	}
}

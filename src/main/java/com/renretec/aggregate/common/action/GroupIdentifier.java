/*
 * Wraps a non-null group ID string; equality, hash code and text form all come from that string,
 * so definitions given the same ID fall into one group.
 */
package com.renretec.aggregate.common.action;

/**
 * Execution group of actions: actions of the same group are one operation offered once, however
 * many contexts define it (for example "remove from group" of every member of one group). Equal
 * identifiers have equal hash codes.
 */
public class GroupIdentifier
{
	private final String id;
	
	public GroupIdentifier(String id)
	{
		// Rejecting null keeps equals and hashCode free of null checks;
		// ActionDefinition.setExecutionGroup maps a null ID to no group instead.
		if (id == null)
		{
			throw new IllegalArgumentException("Group ID is null");
		}
		
		this.id = id;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof GroupIdentifier && id.equals(((GroupIdentifier) obj).id);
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

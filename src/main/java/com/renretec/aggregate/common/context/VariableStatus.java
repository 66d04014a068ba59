/*
 * Immutable pair of a status name and a comment, set once in the constructor. equals and hashCode
 * both cover the two values, so statuses built from equal strings are interchangeable as map keys.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.util.Util;

/**
 * Status of one variable of a context: a status name (used as an icon ID, may be null) and a
 * comment.
 */
public class VariableStatus
{
	private final String status;
	
	private final String comment;
	
	public VariableStatus(String status, String comment)
	{
		this.status = status;
		this.comment = comment;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VariableStatus))
		{
			return false;
		}
		
		VariableStatus other = (VariableStatus) obj;
		
		return Util.equals(status, other.status) && Util.equals(comment, other.comment);
	}
	
	@Override
	public int hashCode()
	{
		// A null part counts as 0; for example, a status and comment that are both null give 0 *
		// 31 + 0 = 0.
		return (status != null ? status.hashCode() : 0) * 31 + (comment != null ? comment.hashCode() : 0);
	}
	
	@Override
	public String toString()
	{
		// A null status prints as "null"; for example, ("ok", null) gives "ok" and ("ok", "slow")
		// gives "ok (slow)".
		return status + (comment != null ? " (" + comment + ")" : "");
	}
}

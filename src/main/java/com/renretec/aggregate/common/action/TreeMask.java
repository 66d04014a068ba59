/*
 * Matches tree contexts by type name; equality and hash code both depend only on that name.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.util.Util;

/**
 * Accepts contexts of the system tree whose type is the given context type.
 */
public class TreeMask implements ResourceMask
{
	private final String contextType;
	
	public TreeMask(String contextType)
	{
		this.contextType = contextType;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof TreeMask && Util.equals(contextType, ((TreeMask) obj).contextType);
	}
	
	@Override
	public int hashCode()
	{
		// A null type hashes to 0, so a mask made with null still hashes without throwing.
		return contextType != null ? contextType.hashCode() : 0;
	}
	
	@Override
	public String toString()
	{
		return "tree:" + contextType;
	}
}

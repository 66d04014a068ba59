/*
 * Mutable pair of a context mask and a level. Permissions builds these while parsing, and toString
 * writes one back in the text form that parser reads.
 */
package com.renretec.aggregate.common.security;

/**
 * One permission entry: a level granted on a context mask. A null mask stands for every context
 * (the bare-level form, e.g. "manager").
 */
public class Permission implements Cloneable
{
	private String context;
	private String level;
	
	public Permission(String context, String level)
	{
		this.context = context;
		this.level = level;
	}
	
	/**
	 * Context mask of the entry, or null when the entry covers every context.
	 */
	public String getContext()
	{
		return context;
	}
	
	public String getLevel()
	{
		return level;
	}
	
	public void setLevel(String level)
	{
		this.level = level;
	}
	
	/**
	 * A shallow copy, which is independent of the original because both fields are immutable
	 * strings.
	 */
	@Override
	public Permission clone()
	{
		try
		{
			return (Permission) super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Text form "mask:level", or just the level for an entry without a mask.
	 */
	@Override
	public String toString()
	{
		// A null level is written as empty, so mask users with a null level gives "users:".
		String lvl = level != null ? level : "";
		return context != null ? context + Permissions.LEVEL_SEPARATOR + lvl : lvl;
	}
}

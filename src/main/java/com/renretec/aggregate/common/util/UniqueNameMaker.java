/*
 * Finds a free name by calling the subclass's exists for each candidate in turn and stopping at
 * the first one reported free.
 */
package com.renretec.aggregate.common.util;

/**
 * Makes names that are not taken yet. Subclasses tell which names exist.
 */
public abstract class UniqueNameMaker
{
	/**
	 * Returns the base name if it is free, otherwise the base followed by the first free number, e.g.
	 * "dev", "dev1", "dev2".
	 */
	public String makeUniqueName(String base)
	{
		if (!exists(base))
		{
			return base;
		}
		
		int i = 1;
		
		while (exists(base + i))
		{
			i++;
		}
		
		return base + i;
	}
	
	protected abstract boolean exists(String name);
}

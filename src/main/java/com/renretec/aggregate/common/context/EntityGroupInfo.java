/*
 * One node of a group tree. EntityGroupHelper fills it through getOrCreateSubgroup and the live
 * entities list, and readers walk getSubgroups recursively from the unnamed root.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a group tree built by EntityGroupHelper: the group's name, the members placed directly
 * in it and its subgroups, in the order they were first met.
 */
public class EntityGroupInfo<T>
{
	private final String name;
	
	/**
	 * Live list returned by getEntities; EntityGroupHelper adds members to it directly.
	 */
	private final List<T> entities = new ArrayList<T>();
	
	private final List<EntityGroupInfo<T>> subgroups = new ArrayList<EntityGroupInfo<T>>();
	
	EntityGroupInfo(String name)
	{
		this.name = name;
	}
	
	/**
	 * Name shown for the group; null for the root of the tree.
	 */
	public String getName()
	{
		return name;
	}
	
	public List<T> getEntities()
	{
		return entities;
	}
	
	public List<EntityGroupInfo<T>> getSubgroups()
	{
		return subgroups;
	}
	
	EntityGroupInfo<T> getOrCreateSubgroup(String subgroupName)
	{
		// Linear search by name, so every member with the same name reuses one node and subgroups
		// keep the order of first creation.
		for (EntityGroupInfo<T> subgroup : subgroups)
		{
			if (subgroup.name.equals(subgroupName))
			{
				return subgroup;
			}
		}
		
		EntityGroupInfo<T> subgroup = new EntityGroupInfo<T>(subgroupName);
		subgroups.add(subgroup);
		return subgroup;
	}
	
	@Override
	public String toString()
	{
		return name + " " + entities + " " + subgroups;
	}
}

/*
 * Turns a flat collection of group members into a tree of EntityGroupInfo nodes. Each member's
 * group is split into elements, and one node is found or created per element, or a single joined
 * node in flat mode. Members are added to the node they reach, in the collection's iteration
 * order.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds the group tree of members by their "|"-separated groups.
 */
public final class EntityGroupHelper
{
	private static final String FLAT_NAME_SEPARATOR = " / ";
	
	private EntityGroupHelper()
	{
	}
	
	/**
	 * A group name made of the parts, as ContextUtils.createGroup does.
	 */
	public static String createGroupName(String... parts)
	{
		return ContextUtils.createGroup(parts);
	}
	
	/**
	 * Groups the members: members without a group stay at the root, the others go to the group
	 * named by their group's elements.
	 * 
	 * @param includeBaseGroup
	 *          whether the base group (first element) names a group; when false it is dropped, so
	 *          members of a bare base group stay at the root
	 * @param flat
	 *          whether all groups are direct subgroups of the root, named by their elements joined
	 *          by " / ", instead of nesting one level per element
	 */
	public static <T extends EntityGroupMember> EntityGroupInfo<T> buildGroupTree(Collection<T> members, boolean includeBaseGroup, boolean flat)
	{
		// The root has no name; members whose path is empty are added to it directly.
		EntityGroupInfo<T> root = new EntityGroupInfo<T>(null);
		
		for (T member : members)
		{
			// Example: the group "a|b|c" gives [a, b, c], or [b, c] without the base group; flat
			// mode then files the member under "b / c", nested mode under b and then c.
			List<String> path = groupPath(member.getGroup(), includeBaseGroup);
			
			EntityGroupInfo<T> target = root;
			
			if (!path.isEmpty())
			{
				if (flat)
				{
					StringBuilder name = new StringBuilder();
					
					for (String element : path)
					{
						if (name.length() > 0)
						{
							name.append(FLAT_NAME_SEPARATOR);
						}
						name.append(element);
					}
					
					target = root.getOrCreateSubgroup(name.toString());
				}
				else
				{
					for (String element : path)
					{
						target = target.getOrCreateSubgroup(element);
					}
				}
			}
			
			target.getEntities().add(member);
		}
		
		return root;
	}
	
	private static List<String> groupPath(String group, boolean includeBaseGroup)
	{
		List<String> path = new ArrayList<String>();
		
		if (group == null || group.length() == 0)
		{
			return path;
		}
		
		// Escaped because split takes a regular expression and an unescaped "|" would split
		// between every character.
		path.addAll(Arrays.asList(group.split("\\" + AbstractContext.GROUP_SEPARATOR)));
		
		if (!includeBaseGroup)
		{
			// Drops the first element, so a group with a single element yields an empty path and
			// its member stays at the root.
			path.remove(0);
		}
		
		return path;
	}
}

/*
 * Builds a node's children from a list of contexts through two callbacks: the creator makes each
 * node and the adder places it, so one loop serves different trees. An optional group node comes
 * first, and children whose names repeat can be dropped.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.context.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the child nodes of a context tree node, for the trees that let a user select entities.
 */
public final class EntitySelectorHelper
{
	/**
	 * User object of the group node standing for all children of a node (the mask "<node>.*").
	 */
	public static final String GROUP_NODE = "*";
	
	/**
	 * Creates the node of a user object (a child context, or GROUP_NODE).
	 */
	public interface NodeCreator
	{
		/**
		 * @return the node created, or null when the creator places it itself
		 */
		Object createNode(Object userObject);
	}
	
	/**
	 * Adds a created node to the tree.
	 */
	public interface NodeAdder
	{
		void addNode(Object node);
	}
	
	private EntitySelectorHelper()
	{
	}
	
	/**
	 * Creates a node for each child, in order, after the group node when one is asked for; each
	 * node the creator returns is given to the adder (if any).
	 * 
	 * @param addGroupNode
	 *          whether a GROUP_NODE node comes first
	 * @param skipNullGroup
	 *          whether the group node is left out when there are no children
	 * @param allowDuplicateNames
	 *          whether a child named like an earlier one gets a node too
	 */
	public static void createChildNodes(List<? extends Context> children, NodeCreator creator, NodeAdder adder, boolean addGroupNode, boolean skipNullGroup, boolean allowDuplicateNames)
	{
		// With skipNullGroup and no children, the group node is left out. For example,
		// addGroupNode true, skipNullGroup true and an empty list give no nodes at all.
		if (addGroupNode && !(skipNullGroup && children.isEmpty()))
		{
			add(creator.createNode(GROUP_NODE), adder);
		}
		
		Set<String> names = new HashSet<String>();
		
		for (Context child : children)
		{
			// Names are recorded even when duplicates are allowed. With allowDuplicateNames false
			// the first child of a name wins: for the names [a, b, a], the second a is skipped.
			if (!names.add(child.getName()) && !allowDuplicateNames)
			{
				continue;
			}
			
			add(creator.createNode(child), adder);
		}
	}
	
	/**
	 * Nothing is added when the node is null (the creator placed it itself) or when there is no
	 * adder.
	 */
	private static void add(Object node, NodeAdder adder)
	{
		if (node != null && adder != null)
		{
			adder.addNode(node);
		}
	}
}

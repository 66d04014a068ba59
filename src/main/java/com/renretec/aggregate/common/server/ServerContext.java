package com.renretec.aggregate.common.server;

import java.util.Collection;
import java.util.Set;

import com.renretec.aggregate.common.context.Context;

/**
 * A context of the server's tree. Besides the context operations it can belong to groups (group
 * contexts keep the paths of their members) and tells which contexts it stands for as a member.
 */
public interface ServerContext<C extends ServerContext> extends Context<C>
{
	/**
	 * Paths of the contexts this context stands for as a group member: its own path for a plain
	 * context, the members of a group (with the nested group paths themselves when includeSubgroups
	 * is set).
	 */
	Collection<String> getMembers(boolean includeSubgroups);
	
	/**
	 * True when the context should not be shown, e.g. because a group that hides its members
	 * contains it.
	 */
	boolean shouldBeHidden();
	
	/**
	 * Called when the context became a member of a group.
	 */
	void addedToGroup(GroupContext groupContext);
	
	/**
	 * Called when the context stopped being a member of a group.
	 */
	void removedFromGroup(GroupContext groupContext);
	
	/**
	 * The groups this context is a member of.
	 */
	Set<GroupContext> getGroups();
	
	/**
	 * True for contexts whose visible children are mapped from elsewhere in the tree (e.g. group
	 * members) instead of being their own children.
	 */
	boolean isMapped();
}

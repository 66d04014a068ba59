package com.renretec.aggregate.common.server;

import com.renretec.aggregate.common.context.ContextException;

/**
 * A server context that groups other contexts, its members, by their paths.
 */
public interface GroupContext<C extends ServerContext> extends ServerContext<C>
{
	/**
	 * True when the members should be hidden from the places where they are otherwise shown.
	 */
	boolean isHidesMembers();
	
	/**
	 * Called when a context became a member of this group, directly or through a nested group.
	 */
	void memberAdded(ServerContext member) throws ContextException;
	
	/**
	 * Called when a context stopped being a member of this group, directly or through a nested
	 * group.
	 */
	void memberRemoved(ServerContext member) throws ContextException;
	
	/**
	 * Removes the member with the given path; with failIfDynamic a member the group holds
	 * dynamically cannot be removed.
	 */
	void removeMember(String path, boolean failIfDynamic) throws ContextException;
	
	/**
	 * Follows a member whose path changed.
	 */
	void renameMember(String oldPath, String newPath) throws ContextException;
}

/*
 * Contract between holders of permission lists and the code guarding contexts. Implementations
 * rank level names, match entry masks to context paths, and answer access, visibility and granting
 * questions. DefaultPermissionChecker supplies the ordered-level and dotted-mask rules, and
 * ServerPermissionChecker adds masks naming a group's members.
 */
package com.renretec.aggregate.common.security;

import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;

/**
 * Decides what a set of permissions allows: levels are ordered, and each permission entry grants
 * its level on the contexts its mask covers.
 */
public interface PermissionChecker
{
	/**
	 * Tells whether the caller's permissions meet every entry of the required ones. A required entry
	 * without a mask applies to the accessed context (to the root when none is given), an entry with
	 * a mask to that mask.
	 */
	boolean has(CallerController caller, Permissions required, Context accessed);
	
	/**
	 * The level the permissions grant on a context path: that of the first entry covering the path,
	 * or "" if none does.
	 */
	String getLevel(Permissions permissions, String path, ContextManager cm);
	
	/**
	 * Tells whether the permissions grant something below the path, so the context there must be
	 * visible to reach it.
	 */
	boolean canSee(Permissions permissions, String path, ContextManager cm);
	
	/**
	 * Checks that the holder of some permissions may grant other ones: it must hold at least every
	 * granted level on the granted mask.
	 * 
	 * @return null if allowed, otherwise the error message
	 */
	String canActivate(Permissions has, Permissions wanted, ContextManager cm);
	
	/**
	 * The known levels in ascending order, with their descriptions.
	 */
	Map<Object, String> getPermissionLevels();
	
	/**
	 * True only for a level name the checker knows; the Permissions constructor that takes a
	 * checker uses this to reject unknown levels while parsing.
	 */
	boolean isValid(String level);
}

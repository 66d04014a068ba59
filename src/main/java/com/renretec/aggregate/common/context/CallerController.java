/*
 * Describes one caller to the context tree: who it is (user name, type, address, creation time),
 * what it may do (the permissions set at login and whether they are checked at all), and how to
 * reach it (feedback messages). A session is started and ended with login and logout, and
 * isLoggedIn and getPermissions report the outcome.
 */
package com.renretec.aggregate.common.context;

import java.util.Date;
import java.util.Map;

import com.renretec.aggregate.common.security.Permissions;

/**
 * Stands for whoever makes calls to contexts: a logged-in user of a client session, a server job
 * or the server itself. Contexts check its permissions before reading or writing variables,
 * calling functions and delivering events, unless permission checking is disabled for it.
 */
public interface CallerController<D extends CallerData>
{
	/**
	 * Typed by D, so a controller hands back its own kind of caller data without a cast.
	 */
	D getCallerData();
	
	/**
	 * Permissions given at the last login, or null when not logged in.
	 */
	Permissions getPermissions();
	
	String getUsername();
	
	boolean isLoggedIn();
	
	/**
	 * Logs the caller in as the user with the given permissions. Logging in again replaces both.
	 */
	void login(String username, Permissions permissions);
	
	void logout();
	
	/**
	 * False for callers whose calls are never checked against permissions.
	 */
	boolean isPermissionCheckingEnabled();
	
	/**
	 * Free-form properties of the caller; contexts read flags such as "no_change_events" and
	 * "no_update_events" (by key presence) from them.
	 */
	Map<String, Object> getProperties();
	
	/**
	 * Kind of caller (for example a client type), or null.
	 */
	String getType();
	
	/**
	 * Network address of the caller, or null.
	 */
	String getAddress();
	
	Date getCreationTime();
	
	/**
	 * True when no interactive client stands behind the caller.
	 */
	boolean isHeadless();
	
	/**
	 * Passes a progress or result message of the given level to the caller.
	 */
	void sendFeedback(int level, String message);
}

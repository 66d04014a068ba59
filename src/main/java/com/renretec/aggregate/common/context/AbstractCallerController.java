/*
 * Holds the per-session state that caller implementations share: login identity and permissions, a
 * property map, type, address and creation time. login and logout write volatile fields, so other
 * threads see the latest values. The constructor adds every instance to a weakly held registry,
 * which getControllers copies under its lock.
 */
package com.renretec.aggregate.common.context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.security.Permissions;

/**
 * Base of caller controllers: keeps the login state, the properties, type, address and creation
 * time. Every controller created is registered, so that logins can be changed for all sessions of
 * a user at once (see getControllers()); a controller that is no longer referenced drops out of
 * the registry.
 */
public abstract class AbstractCallerController<D extends CallerData> implements CallerController<D>
{
	/**
	 * Keys are held weakly, so registering a controller does not keep it alive. The synchronized
	 * wrapper still needs its lock during iteration, which getControllers takes.
	 */
	private static final Set<CallerController> CONTROLLERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<CallerController, Boolean>()));
	
	private final D callerData;
	
	private final Date creationTime = new Date();
	
	/**
	 * Synchronized, so properties such as the no_update_events flag that AbstractContext checks
	 * can be set and read from different threads.
	 */
	private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
	
	private volatile String username;
	
	private volatile Permissions permissions;
	
	private volatile boolean loggedIn;
	
	private String type;
	
	private String address;
	
	public AbstractCallerController(D callerData)
	{
		this.callerData = callerData;
		
		// Registered in the constructor, so every instance, subclasses included, appears in
		// getControllers from creation on, even before login.
		CONTROLLERS.add(this);
	}
	
	/**
	 * All caller controllers still in use.
	 */
	public static Collection<CallerController> getControllers()
	{
		synchronized (CONTROLLERS)
		{
			// Iterating a synchronized set requires holding its monitor. Copying under the monitor
			// lets callers walk the result without holding any lock.
			return new ArrayList<CallerController>(CONTROLLERS);
		}
	}
	
	@Override
	public D getCallerData()
	{
		return callerData;
	}
	
	@Override
	public Permissions getPermissions()
	{
		return permissions;
	}
	
	@Override
	public String getUsername()
	{
		return username;
	}
	
	@Override
	public boolean isLoggedIn()
	{
		return loggedIn;
	}
	
	@Override
	public void login(String username, Permissions permissions)
	{
		this.username = username;
		this.permissions = permissions;
		// Written last, so a thread that reads loggedIn as true afterwards also sees the username
		// and permissions of this login or of a later change.
		this.loggedIn = true;
	}
	
	@Override
	public void logout()
	{
		loggedIn = false;
		username = null;
		permissions = null;
	}
	
	@Override
	public boolean isPermissionCheckingEnabled()
	{
		// Always true here, so AbstractContext checks permissions for these callers unless a
		// subclass overrides this method.
		return true;
	}
	
	@Override
	public Map<String, Object> getProperties()
	{
		return properties;
	}
	
	@Override
	public String getType()
	{
		return type;
	}
	
	protected void setType(String type)
	{
		this.type = type;
	}
	
	@Override
	public String getAddress()
	{
		return address;
	}
	
	protected void setAddress(String address)
	{
		this.address = address;
	}
	
	@Override
	public Date getCreationTime()
	{
		return creationTime;
	}
	
	/**
	 * No interactive client by default.
	 */
	@Override
	public boolean isHeadless()
	{
		return true;
	}
	
	/**
	 * Without a client to send it to, the message is logged.
	 */
	@Override
	public void sendFeedback(int level, String message)
	{
		Log.CONTEXT.info("Feedback to " + this + " (level " + level + "): " + message);
	}
	
	@Override
	public String toString()
	{
		// Appends the user name only while one is set, and logout clears it.
		return getClass().getSimpleName() + (username != null ? ": '" + username + "'" : "");
	}
}

package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.context.ContextManager;

/**
 * A connection to a server that desktop components (event log, widgets) work through.
 */
public interface RemoteConnector
{
	/**
	 * Preferences of the user logged in through this connection.
	 */
	UserSettings getSettings();
	
	/**
	 * The context tree reached through the connection.
	 */
	ContextManager getContextManager();
}

package com.renretec.aggregate.common.util;

/**
 * A connection to a server that desktop components (event log, widgets) work through.
 */
public interface RemoteConnector
{
	/**
	 * Preferences of the user logged in through this connection.
	 */
	UserSettings getSettings();
}

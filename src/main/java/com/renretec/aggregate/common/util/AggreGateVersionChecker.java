/*
 * Carries out the start-up version check as a single debug log line naming the product and the
 * GUI-mode and first-launch flags. parent is never read, nothing is shown or returned, and no
 * checked exception is thrown, so callers can invoke it unconditionally.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Log;

import java.awt.Component;

/**
 * Start-up check for a newer product version. This build asks no update server on the network, so
 * the check only notes locally that it was skipped; there is never anything to show, in GUI mode
 * or not, and it never fails the start-up.
 */
public class AggreGateVersionChecker
{
	/**
	 * @param product
	 *          product being started, e.g. "server"
	 * @param guiMode
	 *          true when a newer version would be announced in a window rather than in the log
	 * @param parent
	 *          owner of that window, or null
	 * @param firstLaunch
	 *          true on the first start of a new installation
	 */
	public static void check(String product, boolean guiMode, Component parent, boolean firstLaunch)
	{
		Log.CORE.debug("Version check for '" + product + "' skipped, no update server is contacted (GUI mode: " + guiMode + ", first launch: " + firstLaunch + ")");
	}
}

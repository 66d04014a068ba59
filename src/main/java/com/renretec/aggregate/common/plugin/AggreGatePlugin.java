/*
 * Declares what a director needs from any plug-in: an identity used for lookup and ordering,
 * set-up and teardown hooks run around the root context once per server, and set-up and teardown
 * hooks run per user context.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;

/**
 * A plug-in served by a {@link PluginDirector}: context plug-ins and device drivers alike. Besides its id and
 * description it gets the global hooks (once per server, with the root context) and the per-user hooks (once per
 * user context).
 */
public interface AggreGatePlugin
{
	/**
	 * The plug-in id, i.e. the id of its plug-in descriptor.
	 */
	String getId();
	
	/**
	 * The human-readable name of the plug-in.
	 */
	String getDescription();
	
	void globalInit(Context rootContext) throws PluginException;
	
	void globalStart() throws PluginException;
	
	void globalStop() throws PluginException;
	
	void globalDeinit(Context rootContext) throws PluginException;
	
	void userInit(Context userContext) throws PluginException;
	
	void userDeinit(Context userContext) throws PluginException;
}

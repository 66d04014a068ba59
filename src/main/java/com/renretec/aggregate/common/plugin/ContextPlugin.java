/*
 * Every step may fail with PluginException. The steps that touch the context tree may also fail
 * with ContextException raised by the tree itself.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * A plug-in that adds contexts and definitions to the server's context tree. Life cycle: {@link #initialize()},
 * {@link #install(ContextManager)}, then {@link #install(ServerContext)} for every context added to the tree (and
 * {@link #deinstall(ServerContext)} for every removed one, so a plug-in must ignore contexts it does not care
 * about), {@link #launch()}; on shutdown {@link #shutdown()}, {@link #deinstall(ContextManager)},
 * {@link #deinitialize()}.
 */
public interface ContextPlugin extends AggreGatePlugin
{
	void initialize() throws PluginException;
	
	void deinitialize() throws PluginException;
	
	/**
	 * Receives the whole context manager once, whereas the ServerContext overloads receive single
	 * contexts as they come and go.
	 */
	void install(ContextManager contextManager) throws ContextException, PluginException;
	
	void deinstall(ContextManager contextManager) throws ContextException, PluginException;
	
	void install(ServerContext context) throws ContextException, PluginException;
	
	void deinstall(ServerContext context) throws ContextException, PluginException;
	
	void launch() throws PluginException;
	
	void shutdown() throws PluginException;
}

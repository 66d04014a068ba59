/*
 * Gives context plug-ins empty bodies for every step of the context-plug-in life cycle and,
 * through BasePlugin, for the global and per-user hooks, so a subclass writes only the steps it
 * uses. Creating the global configuration context is handed to the director that serves the
 * plug-in.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Base of the context plug-ins: every life-cycle step does nothing here, so a plug-in overrides only the steps it
 * needs (calling {@code super} as well).
 */
public abstract class AbstractContextPlugin extends BasePlugin implements ContextPlugin
{
	public AbstractContextPlugin(String description)
	{
		super(description);
	}
	
	@Override
	public void initialize() throws PluginException
	{
	}
	
	@Override
	public void deinitialize() throws PluginException
	{
	}
	
	@Override
	public void install(ContextManager contextManager) throws ContextException, PluginException
	{
	}
	
	@Override
	public void deinstall(ContextManager contextManager) throws ContextException, PluginException
	{
	}
	
	@Override
	public void install(ServerContext context) throws ContextException, PluginException
	{
	}
	
	@Override
	public void deinstall(ServerContext context) throws ContextException, PluginException
	{
	}
	
	@Override
	public void launch() throws PluginException
	{
	}
	
	@Override
	public void shutdown() throws PluginException
	{
	}
	
	/**
	 * Creates this plug-in's global configuration context (through its director) under the given root context,
	 * holding the given properties, and returns it.
	 */
	public Context createGlobalConfigContext(Context rootContext, VariableDefinition... properties)
	{
		// Needs a director to have been set: getPluginDirector returns null for an instance no
		// director has taken up, and the call then fails with NullPointerException.
		return getPluginDirector().createGlobalConfigContext(this, rootContext, properties);
	}
}

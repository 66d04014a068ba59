/*
 * Gives every plug-in its description, its id and the director serving it, while staying a JPF
 * Plugin so the plug-in manager can activate it. The id comes either from the director that built
 * the instance or from the JPF descriptor. Comparing by description and then by id gives plug-ins
 * a stable sort order. JPF's start and stop steps are left empty because the director drives the
 * life cycle.
 */
package com.renretec.aggregate.common.plugin;

import org.apache.commons.lang.ObjectUtils;
import org.java.plugin.Plugin;

import com.renretec.aggregate.common.context.Context;

/**
 * Base of every plug-in class named in a plug-in descriptor (the descriptor's "class" attribute). The shared
 * instance of a plug-in is created and activated by the JPF plug-in manager; further instances (one device driver
 * per device) are created by {@link PluginDirector#createNewPlugin(String)}. The global and per-user hooks do
 * nothing here. Plug-ins are ordered by description, then by id.
 */
public abstract class BasePlugin extends Plugin implements AggreGatePlugin, Comparable<BasePlugin>
{
	private final String description;
	
	private String id;
	
	private PluginDirector pluginDirector;
	
	public BasePlugin(String description)
	{
		this.description = description;
	}
	
	/**
	 * The id given by the director that created this instance, else the id of the descriptor JPF activated it with.
	 */
	@Override
	public String getId()
	{
		// A set id wins. Otherwise the descriptor's id is used, and the result is null for an
		// instance that has neither.
		if (id == null && getDescriptor() != null)
		{
			return getDescriptor().getId();
		}
		
		return id;
	}
	
	/**
	 * Package-private, so only code in this package, such as PluginDirector.createNewPlugin, can
	 * name an instance.
	 */
	void setId(String id)
	{
		this.id = id;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * The director serving this plug-in, or null for an instance no director has taken up.
	 */
	public PluginDirector getPluginDirector()
	{
		return pluginDirector;
	}
	
	public void setPluginDirector(PluginDirector pluginDirector)
	{
		this.pluginDirector = pluginDirector;
	}
	
	@Override
	public void globalInit(Context rootContext) throws PluginException
	{
	}
	
	@Override
	public void globalStart() throws PluginException
	{
	}
	
	@Override
	public void globalStop() throws PluginException
	{
	}
	
	@Override
	public void globalDeinit(Context rootContext) throws PluginException
	{
	}
	
	@Override
	public void userInit(Context userContext) throws PluginException
	{
	}
	
	@Override
	public void userDeinit(Context userContext) throws PluginException
	{
	}
	
	@Override
	public int compareTo(BasePlugin other)
	{
		// ObjectUtils.compare puts null before any value, so plug-ins without a description sort
		// first; equal descriptions fall back to the id, compared the same way.
		int res = ObjectUtils.compare(getDescription(), other.getDescription());
		
		return res != 0 ? res : ObjectUtils.compare(getId(), other.getId());
	}
	
	/**
	 * JPF activation: the plug-in's own life cycle is driven by its director, so there is nothing to start.
	 */
	@Override
	protected void doStart() throws Exception
	{
	}
	
	/**
	 * JPF deactivation (plug-in manager shutdown): nothing to stop.
	 */
	@Override
	protected void doStop() throws Exception
	{
	}
}

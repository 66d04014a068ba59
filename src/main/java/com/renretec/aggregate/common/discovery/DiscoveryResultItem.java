/*
 * Pairs the definition of a found service with the record of connection properties that reached
 * it. Both are set once in the constructor and returned unchanged, as the items of the lists that
 * DiscoverableService.check returns.
 */
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;

/**
 * A service found on a host by network discovery, with the connection properties that worked.
 */
public class DiscoveryResultItem
{
	private final DiscoverableServiceDefinition definition;
	private final DataRecord parameters;
	
	public DiscoveryResultItem(DiscoverableServiceDefinition definition, DataRecord parameters)
	{
		this.definition = definition;
		this.parameters = parameters;
	}
	
	/**
	 * The service that was found.
	 */
	public DiscoverableServiceDefinition getDefinition()
	{
		return definition;
	}
	
	/**
	 * The connection properties that worked.
	 */
	public DataRecord getParameters()
	{
		return parameters;
	}
}

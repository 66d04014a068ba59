/*
 * Base for the services that discovery looks for. A subclass passes its connection options to the
 * constructor and implements createServiceInstance to build the DiscoverableService whose check is
 * run against hosts.
 */
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Describes a service that network discovery can look for, with the connection options to try,
 * and creates the service instances that do the checks.
 */
public abstract class DiscoverableServiceDefinition
{
	/**
	 * Set once at construction and never changed, so every service instance created from this
	 * definition sees the same table.
	 */
	private final DataTable connectionOptions;
	
	protected DiscoverableServiceDefinition(DataTable connectionOptions)
	{
		this.connectionOptions = connectionOptions;
	}
	
	/**
	 * Connection options to try, one record per set of options (may be null).
	 */
	public DataTable getConnectionOptions()
	{
		return connectionOptions;
	}
	
	/**
	 * A new instance of the service, set up with the connection options.
	 */
	public abstract DiscoverableService createServiceInstance();
}

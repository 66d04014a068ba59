package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Source of the services that network discovery looks for (a device driver's discovery), holding
 * the discovery settings of each service.
 */
public interface DiscoveryProvider
{
	/**
	 * Value of the discovery settings variable of the given name, or null to use the service's
	 * defaults.
	 */
	DataTable getDiscoverySettings(String variableName) throws ContextException;
}

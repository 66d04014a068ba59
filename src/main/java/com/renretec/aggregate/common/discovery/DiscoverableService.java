package com.renretec.aggregate.common.discovery;

import java.util.List;

/**
 * A service that network discovery looks for on a host (e.g. answering ping, a RADIUS server).
 */
public interface DiscoverableService
{
	/**
	 * Checks whether the host at the address offers the service, waiting at most timeout
	 * milliseconds per try. Returns one item per way the service was found (with the connection
	 * properties that worked), or null if it was not found.
	 */
	List<DiscoveryResultItem> check(DiscoverableServiceDefinition definition, String address, long timeout, int tries);
}

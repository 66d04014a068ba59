/*
 * Holds the connection properties table passed in when the service is created and returns that
 * same reference from getConnectionProperties. Each record is one set of settings to try.
 * Subclasses supply the rest of the DiscoverableService behaviour.
 */
package com.renretec.linkserver.plugin;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;

/**
 * Base of discoverable services that probe a host with connection properties given when the
 * service is created (one record per set of settings to try).
 */
public abstract class AbstractDiscoverableService implements DiscoverableService
{
    private final DataTable connectionProperties;

    public AbstractDiscoverableService(DataTable connectionProperties)
    {
        this.connectionProperties = connectionProperties;
    }

    public DataTable getConnectionProperties()
    {
        return connectionProperties;
    }
}

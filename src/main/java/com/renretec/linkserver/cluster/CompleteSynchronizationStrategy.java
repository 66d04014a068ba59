/*
 * HA-JDBC full synchronization that, unless this node's configured role is failover, first updates
 * the target database schema through SynchronizationHelper and then runs the library's full data
 * copy. On a failover node the call returns without touching either database.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.Log;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ServerConfig;

import java.sql.SQLException;

import net.sf.hajdbc.SynchronizationContext;
import net.sf.hajdbc.sync.FullSynchronizationStrategy;

public class CompleteSynchronizationStrategy extends FullSynchronizationStrategy
{
    @Override
    public <D> void synchronize(SynchronizationContext<D> context) throws SQLException 
    {
        if (Server.getConfig().getClusterRole() == ServerConfig.CLUSTER_ROLE_FAILOVER)
        {
            // Failover nodes don't synchronize
            
            return;
        }
        
        Log.CLUSTER.info("Performing full synchronization from database '" + context.getSourceDatabase().getId() + "' to '" + context.getTargetDatabase().getId() + "'");
        
        SynchronizationHelper.synchronizeSchema(context);
        
        super.synchronize(context);
    }
}

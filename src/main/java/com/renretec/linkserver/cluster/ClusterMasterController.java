/*
 * Master side of the cluster: connect() waits until no other active node is still beating, clears
 * old heartbeat rows and publishes this node's first beat. run() then keeps beating and warns when
 * no failover node is alive, judging liveness by counter changes between reads. run() keeps a
 * snapshot in which this controller stamps each node's lastHeartBeatTime when its counter moves,
 * and detectInactiveFailovers reads only that snapshot.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.event.EventHelper;

import java.util.Date;
import java.util.List;

public class ClusterMasterController extends ClusterController
{
    public ClusterMasterController()
    {
        super("ClusterMaster", true);
        
        // Master role
        getStatus().setRole(ServerConfig.CLUSTER_ROLE_MASTER);
    }

    @Override
    public boolean connect() throws AggreGateException
    {
        Log.CLUSTER.info("Initializing cluster master mode");
        
        // Waiting until no other active node reports heart beats

        List<ClusterNodeStatus> previous = readStatuses();

        // Set on a pass when any other active node's counter moved since the previous read, or
        // when that node is new in this read.
        boolean foundForeignHeartbeat;
        
        do
        {
            tickHeartBeat();
            
            try
            {
                // Waits 3000 ms, one and a half update periods, so a peer beating every 2000 ms
                // shows at least one counter change between the two reads.
                Thread.sleep(UPDATE_PERIOD + UPDATE_PERIOD / 2);
            } 
            catch (InterruptedException ex)
            {
                interrupt();
            }
            
            List<ClusterNodeStatus> current = readStatuses();
            
            foundForeignHeartbeat = false;
            
            for (ClusterNodeStatus cur : current)
            {
                ClusterNodeStatus old = getStatus(previous, cur.getId());
                
                // This node's own row is excluded by id, and an inactive node never holds the
                // master back however its counter changes.
                if (cur.isActive() && !cur.getId().equals(getStatus().getId()) && (old == null || old.getCounter() != cur.getCounter()))
                {
                    foundForeignHeartbeat = true;
                }
            }
            
            previous = current;
        }
        while (foundForeignHeartbeat && !isInterrupted());
        
        getStatus().setActive(true);
        
        if (isInterrupted())
        {
            // Stopping in the middle of the initialization
            
            return false;
        }
        
        // Removing all previous active statuses, then writing this node's own at once, so that a
        // failover connecting now finds the master
        
        Server.getDaoFactory().getClusterDao().resetHeartbeat(); 
        tickHeartBeat();
        
        return true;
    }

    @Override
    public void run()
    {
        // Remembers whether the no-failover warning has already fired, so it is raised once per
        // drop to zero failovers.
        boolean noFailovers = false;
        
        do
        {
            // While the server restarts or stops, neither the heartbeat nor the snapshot is
            // refreshed, so stamped times age and the failover check below may count nodes as
            // gone.
            if (!Server.isRestarting() && !Server.isStopping())
            {
                try
                {
                    tickHeartBeat();
                }
                catch (Exception ex)
                {
                    Log.CLUSTER.error("Error updating cluster master node status", ex);
                }

                try
                {
                    List<ClusterNodeStatus> statuses = readStatuses();
                    
                    for (ClusterNodeStatus cur : statuses)
                    {
                        // Looks the node up in the previous snapshot. A node missing there gets no
                        // time this cycle, so a failover first seen now is stamped only when its
                        // counter changes on a later cycle.
                        ClusterNodeStatus old = getStatus(cur.getId());
                        
                        if (old != null)
                        {
                            if (cur.getCounter() != old.getCounter())
                            {
                                cur.setLastHeartBeatTime(new Date());
                            }
                            else
                            {
                                cur.setLastHeartBeatTime(old.getLastHeartBeatTime());
                            }
                        }
                    }
                    
                    setStatuses(statuses);
                } 
                catch (DaoException ex)
                {
                    Log.CLUSTER.warn("Error reading cluster node statuses", ex);
                }
            }
            
            // Failover liveness is not judged while the server is starting.
            if (!Server.isStarting())
            {
                noFailovers = detectInactiveFailovers(noFailovers);
            }

            try
            {
                Thread.sleep(UPDATE_PERIOD);
            }
            catch (InterruptedException ex)
            {
                interrupt();
            }
            
        } while (!isInterrupted());
        
        Log.CLUSTER.debug("Stopping failover master controller");
    }

    /**
     * Counts failover nodes other than this one whose stamped beat is younger than the detection
     * time; with 5000 ms, a beat stamped 6000 ms ago is not counted. Returns the new flag, or the
     * passed-in one if anything throws.
     */
    private boolean detectInactiveFailovers(boolean noFailovers)
    {
        try
        {
            int activeFailovers = 0;
            
            for (ClusterNodeStatus cur : getStatuses())
            {
                if (cur.getId().equals(getStatus().getId()) || cur.getRole() != ServerConfig.CLUSTER_ROLE_FAILOVER || cur.getLastHeartBeatTime() == null)
                {
                    // Skipping myself and non-failover nodes
                    
                    continue;
                }

                if (System.currentTimeMillis() - cur.getLastHeartBeatTime().getTime() < Server.getConfig().getClusterFailureDetectionTime())
                {
                    ++activeFailovers;
                }
            }

            if (activeFailovers == 0)
            {
                // Fires only on the change from some failovers to none, and the flag clears as
                // soon as one counts again.
                if (!noFailovers)
                {
                    EventHelper.fireInfoEvent("administration", EventLevel.WARNING, Lsres.get().getString("clusterNoFailovers"));
                }
                
                noFailovers = true;
            }
            else
            {
                noFailovers = false;
            }
        }
        catch (Exception ex)
        {
            Log.CLUSTER.warn("Error analyzing inactive failover nodes", ex);
        }
        
        return noFailovers;
    }
}

/*
 * Failover side of the cluster: connect() blocks while a master keeps beating and returns once it
 * goes silent, after which run() keeps watching and triggers a restart if the master beats again.
 * Both loops tick this node's heartbeat every UPDATE_PERIOD, reread all statuses and compare the
 * master's counter with the previous read, where a change means the master is alive. connect() and
 * run() keep separate local state, so run() starts its comparison from scratch. The caller
 * supplies the restart action as a Runnable.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.ServerConfig;
import com.renretec.linkserver.dao.DaoException;

import java.util.Date;
import java.util.List;

public class ClusterFailoverController extends ClusterController
{
    private final Runnable serverRestarter;
    
    public ClusterFailoverController(Runnable serverRestarter)
    {
        super("ClusterFailover", false);
        
        this.serverRestarter = serverRestarter;
        
        // Failover role
        getStatus().setRole(ServerConfig.CLUSTER_ROLE_FAILOVER);
    }

    @Override
    public boolean connect() throws AggreGateException
    {
        Log.CLUSTER.info("Initializing cluster failover mode");
        
        // Outside service mode a connect is refused unless the server is in testing.
        if (!Server.getRuntimeConfig().isServiceMode() && !Server.isTesting())
        {
            throw new AggreGateException(Lsres.get().getString("clusterNotServiceMode"));
        }
        
        String masterNodeId = findMasterNodeId();
        
        if (masterNodeId == null)
        {
            throw new AggreGateException(Lsres.get().getString("clusterNoMasterNode"));
        }
        
        // Silence is measured from now. With a detection time of 5000 ms and a master that never
        // beats, the loop checks at about 2000, 4000 and 6000 ms and leaves after the third pass.
        Date lastBeatTime = new Date();
        
        ClusterNodeStatus oldMasterStatus = null;
        
        // Running until heart beat counter for the master is not changed and time since last beat is more than timeout 
        
        do
        {
            tickHeartBeat();

            try
            {
                Thread.sleep(UPDATE_PERIOD);
            } 
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag so the loop condition sees it and stops.
                interrupt();
            }
            
            if (masterNodeId == null)
            {
                Log.CLUSTER.error("Cluster master node not detected");
            }
            else
            {
                ClusterNodeStatus masterStatus = getStatus(readStatuses(), masterNodeId);
                
                if (masterStatus == null)
                {
                    Log.CLUSTER.warn("Status of master node '" + masterNodeId + "' not detected");
                    
                    // The master record vanished, so the id is looked up again. It may come back
                    // null, which is then only logged on later passes.
                    masterNodeId = findMasterNodeId();
                }
                else
                {
                    // The first read of the master only sets the baseline; a beat is recognised
                    // only once two consecutive reads differ.
                    if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter())
                    {
                        lastBeatTime = new Date();
                        
                        Server.setStartupStatus(Lsres.get().getString("clusterMonitoring"));
                    }

                    oldMasterStatus = masterStatus;
                }
            }
        } while (System.currentTimeMillis() - lastBeatTime.getTime() < Server.getConfig().getClusterFailureDetectionTime() && !isInterrupted());
        
        // Enabling failover status
        
        getStatus().setActive(true);

        // The active flag was already set above, so it stays set when this returns false on
        // interrupt.
        if (isInterrupted())
        {
            // Stopping in the middle of the initialization
            
            return false;
        }
        
        Log.CLUSTER.info("Cluster master blackout - starting failover server");
        
        return true;
    }

    /**
     * Scans all statuses for the master role and returns the id of the last one found, or null if
     * there is none. Each extra master is logged as an error but not rejected.
     */
    private String findMasterNodeId() throws DaoException
    {
        List<ClusterNodeStatus> statuses = readStatuses();

        String masterNodeId = null;
        
        for (ClusterNodeStatus cur : statuses)
        {
            // Master role
            if (cur.getRole() == ServerConfig.CLUSTER_ROLE_MASTER)
            {
                if (masterNodeId != null)
                {
                    Log.CLUSTER.error("More than one master node detected in the cluster (" + masterNodeId + " and " + cur.getId() + ")");
                }

                masterNodeId = cur.getId();
            }
        }
        
        return masterNodeId;
    }

    @Override
    public void run()
    {
        // Baseline and master id start empty here, so the first cycle only finds the master and
        // records its counter.
        ClusterNodeStatus oldMasterStatus = null;
        
        String masterNodeId = null;
        
        do
        {
            if (masterNodeId == null)
            {
                try
                {
                    masterNodeId = findMasterNodeId();
                }
                catch (Exception ex)
                {
                    Log.CLUSTER.error("Error detecting cluster master node ID", ex);
                }
            }
            
            try
            {
                tickHeartBeat();
            } 
            catch (Exception ex)
            {
                Log.CLUSTER.error("Error updating cluster failover node status", ex);
            }
            
            try
            {
                List<ClusterNodeStatus> statuses = readStatuses();

                ClusterNodeStatus masterStatus = getStatus(statuses, masterNodeId);
                
                if (masterStatus == null)
                {
                    Log.CLUSTER.warn("Status of master node '" + masterNodeId + "' not detected");
                }
                else
                {
                    if (oldMasterStatus != null && oldMasterStatus.getCounter() != masterStatus.getCounter())
                    {
                        Log.CLUSTER.info("Master node heart beat detected - restarting failover node");
                        
                        // Called on every counter change. The loop keeps running, so repeated
                        // master beats call the restarter repeatedly until the thread is
                        // interrupted.
                        serverRestarter.run();
                    }

                    oldMasterStatus = masterStatus;
                    
                    // The shared snapshot is replaced only when the master's status was found.
                    setStatuses(statuses);
                }
            } 
            catch (Exception ex)
            {
                Log.CLUSTER.error("Error detecting and processing master node status", ex);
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
    }
}

/*
 * Base for a cluster node thread that writes its own heartbeat and reads every node's heartbeat
 * through the cluster DAO. Subclasses call connect() to wait until the node may take its role,
 * then run as a daemon thread. tickHeartBeat raises this node's counter by one and stores it, and
 * peers judge liveness by whether a counter changes between reads, not by its value. The last
 * snapshot of all statuses is kept in statuses for lookups by id.
 */
package com.renretec.linkserver.cluster;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.security.LicenseManager;

import java.util.LinkedList;
import java.util.List;

public abstract class ClusterController extends Thread
{
    /**
     * Update period in ms.
     */
    public static final int UPDATE_PERIOD = 2000;
    
    private final ClusterNodeStatus status = new ClusterNodeStatus();
    
    private List<ClusterNodeStatus> statuses = new LinkedList<ClusterNodeStatus>();
    
    public ClusterController(String name, boolean master)
    {
        super(name);
        
        setDaemon(true);
        
        // The id is the role prefix plus the license key; a master gets "Master-" followed by the
        // key.
        getStatus().setId((master ? "Master" : "Failover") + "-" + LicenseManager.getKey());
    }

    public abstract boolean connect() throws AggreGateException;
    
    protected List<ClusterNodeStatus> readStatuses() throws DaoException
    {
        return Server.getDaoFactory().getClusterDao().getNodeStatuses();
    }
    
    protected void tickHeartBeat() throws DaoException
    {
        getStatus().setCounter(getStatus().getCounter() + 1);
        
        Server.getDaoFactory().getClusterDao().updateNoteStatus(getStatus());
    }

    protected ClusterNodeStatus getStatus()
    {
        return status;
    }
    
    protected void setStatuses(List<ClusterNodeStatus> statuses)
    {
        this.statuses = statuses;
    }

    public List<ClusterNodeStatus> getStatuses()
    {
        return statuses;
    }
    
    public ClusterNodeStatus getStatus(String nodeId)
    {
        return getStatus(statuses, nodeId);
    }

    /**
     * Linear search that returns the first status whose id equals nodeId, or null. nodeId must not
     * be null, since equals is called on it.
     */
    protected ClusterNodeStatus getStatus(List<ClusterNodeStatus> statusList, String nodeId)
    {
        for (ClusterNodeStatus cur : statusList)
        {
            if (nodeId.equals(cur.getId()))
            {
                return cur;
            }
        }
        
        return null;
    }
}

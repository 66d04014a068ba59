/*
 * Mutable bean for one cluster node's status, filled through setters and read back through
 * getters. It holds the node ID, a numeric role, the active flag, the heartbeat counter and the
 * time of the last heartbeat. No field is checked or derived, so every value is exactly what was
 * last set.
 */
package com.renretec.aggregate.common.data;

import java.util.Date;

/**
 * Status of a cluster node as stored in the shared database: the node's ID and role, whether it is
 * active, and a heartbeat counter that the node increases while it is alive.
 */
public class ClusterNodeStatus
{
	private String id;
	
	private int role;
	
	private boolean active;
	
	private long counter;
	
	private Date lastHeartBeatTime;
	
	public String getId()
	{
		return id;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public int getRole()
	{
		return role;
	}
	
	public void setRole(int role)
	{
		this.role = role;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public long getCounter()
	{
		return counter;
	}
	
	public void setCounter(long counter)
	{
		this.counter = counter;
	}
	
	public Date getLastHeartBeatTime()
	{
		return lastHeartBeatTime;
	}
	
	public void setLastHeartBeatTime(Date lastHeartBeatTime)
	{
		this.lastHeartBeatTime = lastHeartBeatTime;
	}
	
	@Override
	public String toString()
	{
		// Prints only the ID, role, active flag and counter; the last heartbeat time is left out.
		return "ClusterNodeStatus [id=" + id + ", role=" + role + ", active=" + active + ", counter=" + counter + "]";
	}
}

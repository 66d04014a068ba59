/*
 * Holds per-context server state: the paths of the groups the context belongs to, and a map of
 * active alerts with their integer types. Group paths are resolved to GroupContext objects through
 * the context manager on every read, and any path that no longer resolves is dropped during that
 * read. Joining or leaving a group samples whether the context should be hidden before and after,
 * and tells a BaseServerContext parent only when that flips. Both pieces of state can also be
 * exported as data tables.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ServerContextDelegate
{
  private final ServerContext context;

  // Paths of the group contexts this context is a member of.
  private final Set<String> groups = new LinkedHashSet<String>();
  /**
   * Guards the groups set. Every access, including the read in getGroups, takes the write lock.
   */
  private final ReentrantReadWriteLock groupsLock = new ReentrantReadWriteLock();

  // Active alerts list is some kind of cache used for immediate information retrieval.
  private final Map<Event, Integer> activeAlerts = new Hashtable<Event, Integer>();

  public ServerContextDelegate(ServerContext context)
  {
    this.context = context;
  }

  public boolean shouldBeHidden()
  {
    Set<GroupContext> groups = getGroups();
    synchronized (groups)
    {
      // The context is hidden if at least one of its resolved groups hides its members; with no
      // groups it stays visible.
      for (GroupContext gc : groups)
      {
        if (gc.isHidesMembers())
          return true;
      }

      return false;
    }
  }

  public void addedToGroup(GroupContext groupContext)
  {
    // Visibility is sampled before and after the change, so the parent fires an event only when
    // visibility actually flips. It is taken outside the write lock because getGroups acquires the
    // lock itself.
    boolean shouldBeHidden = shouldBeHidden();

    groupsLock.writeLock().lock();
    try
    {
      groups.add(groupContext.getPath());
    }

    finally
    {
      groupsLock.writeLock().unlock();
    }

    // Visible before, hidden now: the parent reports the child as removed from its visible
    // children.
    if (!shouldBeHidden && shouldBeHidden())
    {
      Context parent = context.getParent();
      if (parent instanceof BaseServerContext)
        ((BaseServerContext)parent).fireVisibleChildRemoved(context.getPath());
    }
  }

  public void removedFromGroup(GroupContext groupContext)
  {
    boolean shouldBeHidden = shouldBeHidden();

    groupsLock.writeLock().lock();
    try
    {
      groups.remove(groupContext.getPath());
    }

    finally
    {
      groupsLock.writeLock().unlock();
    }

    // Hidden before, visible now: the mirror case of addedToGroup, reported as a visible child
    // added.
    if (shouldBeHidden && !shouldBeHidden())
    {
      Context parent = context.getParent();
      if (parent instanceof BaseServerContext)
        ((BaseServerContext)parent).fireVisibleChildAdded(context.getPath());
    }
  }

  public Set<GroupContext> getGroups()
  {
    Set<GroupContext> res = new LinkedHashSet<GroupContext>();
    // A write lock rather than a read lock is needed because the loop may remove stale paths from
    // the set.
    groupsLock.writeLock().lock();
    try
    {
      Iterator<String> iterator = groups.iterator();
      while (iterator.hasNext())
      {
        String group = iterator.next();
        // Each path is resolved with the server's caller controller; a null result removes the
        // path, so memberships of groups that no longer resolve are pruned lazily here.
        GroupContext gc = (GroupContext)context.getContextManager().get(group, Server.getCallerController());
        if (gc != null)
          res.add(gc);
        else
        {
          iterator.remove();
        }
      }
    }

    finally
    {
      groupsLock.writeLock().unlock();
    }

    return res;
  }

  public Map<Event, Integer> getActiveAlerts()
  {
    return activeAlerts;
  }

  public void alertActivated(Event alert, Integer type)
  {
    activeAlerts.put(alert, type);
  }

  public void alertDeactivated(Event alert)
  {
    activeAlerts.remove(alert);
  }

  public DataTable getGroupMembershipTable()
  {
    // One record per resolved group, holding the group path in its first field.
    DataTable res = new DataTable(BaseServerContext.VFT_GROUP_MEMBERSHIP);
    for (GroupContext group : getGroups())
    {
      res.addRecord(0, group.getPath());
    }
    return res;
  }

  public DataTable getActiveAlertsTable()
  {
    DataTable res = new DataTable(BaseServerContext.VFT_ACTIVE_ALERTS);
    for (Map.Entry<Event, Integer> entry : activeAlerts.entrySet())
    {
      Event alert = entry.getKey();
      // Values are appended in the column order of VFT_ACTIVE_ALERTS; the first integer is always
      // written as 0.
      DataRecord rec = res.addRecord();
      rec.addInt(0);
      rec.addLong(alert.getId());
      rec.addString(alert.getContext());
      // The type stored by alertActivated for this alert.
      rec.addInt(entry.getValue());
      rec.addDate(alert.getCreationtime());
      rec.addInt(alert.getLevel());
      // Message, trigger, cause and nested data are all read from the first record of the alert's
      // event data.
      rec.addString(alert.getData().rec().getString("message"));
      rec.addString(alert.getData().rec().getString("trigger"));
      rec.addString(alert.getData().rec().getString("cause"));
      rec.addDataTable(alert.getData().rec().getDataTable("data"));
    }
    return res;
  }
}

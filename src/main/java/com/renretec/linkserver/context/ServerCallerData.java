/*
 * Keeps every collection in a final field and hands it out directly, so callers read and change
 * this caller's state through the returned collections rather than through setters; only the
 * action manager is replaced through a setter. The format-ID map, the data-ID set and the history
 * list are synchronized wrappers, whose single calls are atomic but whose iteration needs the
 * wrapper's own lock. The event filter map is a ConcurrentHashMap, which needs no outside lock and
 * rejects null keys and values.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.aggregate.common.event.EventsFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-caller protocol and action state of a server caller: the table format IDs the caller has
 * been sent, the binary data blocks it may fetch, its action manager and action history, and the
 * realtime event filters of its listeners. A fresh instance holds empty collections and no action
 * manager.
 */
public class ServerCallerData implements CallerData
{
  /**
   * Format ID mapped to true once the caller is known to have the format, false while it has only
   * been sent. Threads that walk the map synchronize on the map itself.
   */
  private final Map<Integer, Boolean> knownTableFormatIds = Collections.synchronizedMap(new HashMap<Integer, Boolean>());
  
  /**
   * IDs of data blocks the caller may fetch, each held at most once.
   */
  private final Collection<Long> availableDataIds = Collections.synchronizedSet(new HashSet<Long>());
  
  /**
   * Actions the caller ran, oldest first.
   */
  private final List<ActionHistoryItem> actionHistory = Collections.synchronizedList(new LinkedList<ActionHistoryItem>());
  
  /**
   * Listener code mapped to the filter its events must pass.
   */
  private final Map<Integer, EventsFilter> realtimeEventFilters = new ConcurrentHashMap<Integer, EventsFilter>();
  
  /**
   * Volatile, so a manager set by one thread is seen by threads that read it without a lock.
   */
  private volatile ActionManager actionManager;
  
  public ServerCallerData()
  {
  }
  
  public Map<Integer, Boolean> getKnownTableFormatIds()
  {
    return knownTableFormatIds;
  }
  
  public Collection<Long> getAvailableDataIds()
  {
    return availableDataIds;
  }
  
  /**
   * Null until one is set.
   */
  public ActionManager getActionManager()
  {
    return actionManager;
  }
  
  public void setActionManager(ActionManager actionManager)
  {
    this.actionManager = actionManager;
  }
  
  public List<ActionHistoryItem> getActionHistory()
  {
    return actionHistory;
  }
  
  public Map<Integer, EventsFilter> getRealtimeEventFilters()
  {
    return realtimeEventFilters;
  }
}

/*
 * Creates trackers and statuses on behalf of a named user. The container is looked up by the
 * user's trackers path, and both the lookup and the changes use the server's caller controller,
 * not the user's. The static methods share no state.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

/**
 * Creates trackers and their statuses in a user's trackers container, through the container's
 * "create" function and the tracker's "statuses" variable.
 */
public class TrackerManager
{
  /**
   * The private constructor leaves only the static methods.
   */
  private TrackerManager()
  {
  }
  
  public static TrackersContext getTrackersContext(String username)
  {
    // A missing container is returned as null. create turns that into an exception; the action
    // classes check for it themselves.
    return (TrackersContext) Server.getContextManager().get(ContextUtils.trackersContextPath(username), Server.getCallerController());
  }
  
  public static TrackerContext create(String username, Tracker tracker) throws ContextException
  {
    TrackersContext trackersContext = getTrackersContext(username);
    
    if (trackersContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.trackersContextPath(username));
    }
    
    trackersContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(tracker, Tracker.FORMAT, true));
    
    // The new tracker is looked up by the bean's name, so that name must be the child name the
    // "create" function gives the tracker.
    return (TrackerContext) trackersContext.getChild(tracker.getName(), Server.getCallerController());
  }
  
  public static void addStatus(TrackerContext trackerContext, TrackerStatus status) throws ContextException
  {
    // The status is appended after the existing rows. Because the first matching status wins, a
    // status added here only applies when none of the earlier ones match.
    trackerContext.addVariableRecord("statuses", Server.getCallerController(), DataTableConversion.beanToRecord(status, TrackerStatus.FORMAT, true, false));
  }
}

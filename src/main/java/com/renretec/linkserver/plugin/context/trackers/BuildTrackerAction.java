/*
 * Creates a tracker for a context chosen by drag-and-drop or picked by the user. The action asks
 * for the source context and builds a default Tracker from it. It then lets the user edit that
 * tracker as a table and passes the edited table to the trackers container's "create" function.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;

/**
 * Builds a tracker for a context dropped on (or chosen for) the trackers container: the user edits
 * the properties of a new tracker whose expression starts as a reference to that context, and the
 * tracker is created from them.
 */
public class BuildTrackerAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    TrackersContext trackers = (TrackersContext) getDefiningContext();
    
    // The source context is fetched with the caller's rights, relative to the trackers container's
    // path. A null result ends the action without creating anything.
    Context source = getProcessor().fetchDnDSourceContext(Lsres.get().getString("trkBuildTracker"), getActionDefinition(), parameters, getCallerController(), trackers.getPath());
    
    if (source == null)
    {
      return null;
    }
    
    // The name is built from the source context name, limited to 48 characters, and then passed
    // through the container's child-name generator.
    String name = trackers.generateChildName(StringUtils.makeName(source.getName(), 48));
    // The expression refers to the whole source context. For example, a source at path
    // "users.admin.devices.dev1" gives "{users.admin.devices.dev1:}".
    Tracker tracker = new Tracker(name, StringUtils.makeName(source.toString(), 100), "{" + source.getPath() + ":}");
    
    DataTable properties = getProcessor().editData(Lsres.get().getString("trkBuildTracker"), DataTableConversion.beanToTable(tracker, Tracker.FORMAT, true), "st_tracker", "ls_trackers_properties", null);
    
    // A null table means editing was not completed, so no tracker is created.
    if (properties == null)
    {
      return null;
    }
    
    trackers.callFunction("create", getCallerController(), properties);
    
    return null;
  }
}

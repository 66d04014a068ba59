/*
 * Creates a tracker that follows the status of the group the action runs on. The tracker goes into
 * the calling user's trackers container through TrackerManager.create, and the action then
 * redirects to the new tracker's "configure" action.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;

import java.text.MessageFormat;

/**
 * Creates a tracker showing the status of the group the action runs on, for the user who runs it,
 * then opens its properties.
 */
public class CreateStatusTrackerAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext group = getDefiningContext();
    String username = getCallerController().getUsername();
    
    TrackersContext trackers = TrackerManager.getTrackersContext(username);
    
    // A user without a trackers container gets no tracker, and the action ends quietly.
    if (trackers == null)
    {
      return null;
    }
    
    // For a group named "servers", the candidate name is "serversStatus" (at most 48 characters)
    // before the container's child-name generator is applied.
    String name = trackers.generateChildName(StringUtils.makeName(group.getName() + "Status", 48));
    String description = StringUtils.makeName(MessageFormat.format(Lsres.get().getString("trkGroupStatus"), group.toString()), 100);
    // The expression reads the "status" field of the group's "groupStatusValue" variable. For
    // group path "users.admin.groups.servers" it is
    // "{users.admin.groups.servers:groupStatusValue$status}".
    String expression = "{" + group.getPath() + ":groupStatusValue$status}";
    
    TrackerContext trackerContext = TrackerManager.create(username, new Tracker(name, description, expression));
    
    return redirect(trackerContext, "configure", parameters);
  }
}

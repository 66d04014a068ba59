/*
 * Creates a tracker that follows one field of a chosen variable of a chosen context. The tracker
 * goes into the caller's trackers container through TrackerManager.create, and the action then
 * redirects to its "configure" action.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.action.VariableRelatedAction;

/**
 * Creates a tracker showing the chosen variable field (the first field when the variable as a whole
 * was chosen) of the chosen context, then opens its properties.
 */
public class TrackerForVariableAction extends VariableRelatedAction
{
  @Override
  protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
  {
    String username = getCallerController().getUsername();
    
    // When the definition carries no format, the format of the variable's current value is used.
    TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName(), getCallerController()).getFormat();
    
    // When no field was chosen, the first field of the format is used. A format without fields
    // leaves the expression pointing at the whole variable.
    if (field == null && format != null && format.getFieldCount() > 0)
    {
      field = format.getField(0).getName();
    }
    
    // For context "users.admin.devices.dev1", variable "status" and field "value", the expression
    // is "{users.admin.devices.dev1:status$value}".
    String expression = "{" + con.getPath() + ":" + vd.getName() + (field != null ? "$" + field : "") + "}";
    
    TrackersContext trackers = TrackerManager.getTrackersContext(username);
    // The candidate name is the variable name, limited to 48 characters; the description is
    // limited to 100.
    String name = trackers.generateChildName(StringUtils.makeName(vd.getName(), 48));
    String description = StringUtils.makeName(con.toString() + " - " + vd.toString(), 100);
    
    TrackerContext trackerContext = TrackerManager.create(username, new Tracker(name, description, expression));
    
    redirect(trackerContext, "configure", parameters);
  }
}

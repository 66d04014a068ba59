/*
 * Starts one new alert per input record, each with an event trigger for the named event on its
 * resolved context, and then opens the configuration of the last alert created. For each record,
 * the context path is looked up relative to the defining context using the caller's permissions,
 * and the event definition is fetched from that context. The alert's name and description come
 * from that event definition. Creation goes through the caller's AlertManager alerts context, so
 * every alert belongs to the calling user.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.action.ServerAction;

/**
 * Creates an alert for the chosen event, with an event trigger on the event's context. Then the
 * alert's "configure" action opens. The input names the context ("context", the defining context
 * if absent) and the event ("entity") of each record.
 */
public class AlertForEventAction extends ServerAction
{
  private static final String FIELD_CONTEXT = "context";
  private static final String FIELD_ENTITY = "entity";
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    DataTable data = parameters.getData();
    
    // Without data or an entity column there is nothing to build, so the action ends without
    // creating anything or redirecting.
    if (data == null || !data.getFormat().hasField(FIELD_ENTITY))
    {
      return null;
    }
    
    AlertManager alertManager = AlertManager.get();
    String username = getCallerController().getUsername();
    
    AlertContext alertContext = null;
    
    for (DataRecord rec : data)
    {
      // The context column is optional for the whole table, so a null path here means the record
      // targets the defining context itself.
      String path = data.getFormat().hasField(FIELD_CONTEXT) ? rec.getString(FIELD_CONTEXT) : null;
      
      ServerContext con = path != null ? (ServerContext) getDefiningContext().get(path, getCallerController()) : getDefiningContext();
      
      if (con == null)
      {
        // A missing context aborts the action at this record; alerts already created for earlier
        // records are not removed by this loop.
        throw new ContextException(Cres.get().getString("conNotAvail") + path);
      }
      
      String event = rec.getString(FIELD_ENTITY);
      
      EventDefinition ed = con.getEventDefinition(event, getCallerController());
      
      if (ed == null)
      {
        throw new ContextException(Cres.get().getString("conEvtNotAvail") + event);
      }
      
      // The event name is cut to 48 characters and then made unique among the user's existing
      // alerts, so two alerts for the same event get different names.
      String name = alertManager.getAlertsContext(username).generateChildName(StringUtils.makeName(ed.getName(), 48));
      String description = StringUtils.makeName(ed.toString(), 100);
      
      // Each record overwrites this reference, so only the alert from the last record is used for
      // the redirect below.
      alertContext = alertManager.create(username, new Alert(name, description));
      
      EventTrigger trigger = new EventTrigger(con.getPath(), ed.getName());
      alertManager.addEventTrigger(alertContext, trigger);
    }
    
    // An empty table leaves alertContext null, and then the action returns null instead of
    // redirecting.
    return alertContext != null ? redirect(alertContext, "configure", parameters) : null;
  }
}

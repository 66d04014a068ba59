/*
 * Defines a "monitor" action that opens an event log for the grouped events of the defining
 * context. The constructor sets the icon and index and registers a window-location command.
 * execute reads that location if present, collects the events that have a group, and opens the log
 * only when at least one was found.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

/**
 * Action for monitoring all grouped events which are defined on the context.
 */
public class MonitorRelatedEventsAction extends ServerActionDefinition
{
  private static final String A_MONITOR = "monitor";

  public MonitorRelatedEventsAction()
  {
    super(A_MONITOR, Lsres.get().getString("acMonitorRelatedEvents"), MonitorRelatedEventsActionImpl.class);
    setIcon("cm_monitor");
    setIndex(-300);

    // The default value is a WindowLocation table; execute reads it back under the same "location"
    // name.
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
  }

  public static class MonitorRelatedEventsActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(ServerActionInput parameters)
    {
      Context<ServerContext> invoker = getDefiningContext();

      DataTable locationData = getParameter(parameters, "location");

      // Without a location parameter, null is passed through to showEventLog.
      WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;

      EntityList relatedEvents = new EntityList();

      for (EventDefinition ed : invoker.getEventDefinitions(getCallerController()))
      {
        // Events without a group are left out of the monitored list.
        if (ed.getGroup() != null)
        {
          // Each entry pairs the context path with an event name.
          relatedEvents.add(invoker.getPath(), ed.getName());
        }
      }

      // With no grouped events no window is opened; the action returns null in both cases.
      if (relatedEvents.getEntities().size() > 0)
        getProcessor().showEventLog(invoker.toString() + " - " + Cres.get().getString("events"), relatedEvents, true, true, true, false, true, true, true, false, null, location);

      return null;
    }
  }
}

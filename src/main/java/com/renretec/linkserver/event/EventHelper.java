/*
 * Static helpers that fire standard context events and decide whether an event should reach a
 * listener. The info and updated helpers build the event data and call fireEvent on the context.
 * shouldHandleEvent checks event permissions first, then the caller's realtime filter registered
 * under the listener code.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.context.ServerContextManager;

import java.util.Map;

public class EventHelper
{
  public static void fireInfoEvent(Context con, int level, String info)
  {
    // The data is a one-row table in the format the context declares for "info", holding only the
    // message text.
    con.fireEvent("info", level, new DataTable(con.getEventDefinition("info").getFormat(), new Object[] { info }));
  }

  public static void fireInfoEvent(String context, int level, String info)
  {
    ServerContextManager contextManager = Server.getContextManager();

    // With no context manager, the event is skipped without an error.
    if (contextManager == null)
    {
      return;
    }

    Context con = contextManager.get(context, Server.getCallerController());

    if (con != null)
    {
      fireInfoEvent(con, level, info);
    }
    else
    {
      // A null lookup result raises IllegalStateException, whose message ends with the context
      // path.
      throw new IllegalStateException(Cres.get().getString("conNotAvail") + context);
    }
  }

  public static void fireUpdatedEvent(Context con, String variable, CallerController caller)
  {
    try
    {
      // The data holds the variable name, its current value read with the same caller, and the
      // caller's username, or null when there is no caller.
      con.fireEvent("updated", new Object[] { variable, con.getVariable(variable, caller), caller != null ? caller.getUsername() : null });
    }
    catch (ContextException ex)
    {
      throw new ContextRuntimeException(ex);
    }
  }

  public static boolean shouldHandleEvent(Event ev, ContextManager contextManager, CallerController<ServerCallerData> callerController, Integer listenerCode) throws EventHandlingException
  {
    try
    {
      // The permission check runs only when the event has permissions and both the caller and the
      // manager are present.
      if (ev.getPermissions() != null && callerController != null && contextManager != null)
      {
        Context accessedContext = contextManager.get(ev.getContext(), callerController);
        if (!Server.getPermissionChecker().has(callerController, ev.getPermissions(), accessedContext))
        {
          return false;
        }
      }
      // With no listener code or no caller, no filter can apply, so the event is handled.
      if (listenerCode == null || callerController == null)
      {
        return true;
      }
      Map<Integer, EventsFilter> filters = callerController.getCallerData().getRealtimeEventFilters();
      EventsFilter activeFilter = filters != null ? filters.get(listenerCode) : null;

      // If no filter is registered for the listener code, the event also passes.
      if (activeFilter == null || activeFilter.pass(ev, callerController, Server.getContextManager(), true))
      {
        return true;
      }
      else
      {
        Log.CONTEXT_EVENTS.debug("Event '" + ev + "' did not pass through a filter '" + activeFilter + "', not handling");

        return false;
      }
    }
    catch (Exception ex)
    {
      // Any failure, including one from the permission or filter checks, is wrapped in an
      // EventHandlingException that keeps the original message.
      throw new EventHandlingException(ex.getMessage(), ex);
    }
  }
}

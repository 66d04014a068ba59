/*
 * Raises an alert from a matching event. It resolves the event's source context and definition and
 * lets the trigger decide via processEvent(true, ...). On acceptance it raises the alert, records
 * activation for that context when the trigger supports it, and recomputes the alert status.
 * Filtering by the trigger's filter stays in the base class's shouldHandle.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

import java.text.MessageFormat;

/**
 * The Class DirectEventListener.
 */
public class DirectEventListener extends AlertEventListener
{
	/**
	 * Instantiates a new direct event listener.
	 * 
	 * @param alertContext the alert context
	 * @param trigger the trigger
	 * @param filter the filter
	 */
        public DirectEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter)
	{
		super(alertContext, trigger, filter);
	}

	/**
	 * Handle.
	 * 
	 * @param ev the ev
	 * 
	 * @throws EventHandlingException the event handling exception
	 */
	@Override
        public void handle(Event ev) throws EventHandlingException
	{
		ServerContext con = Server.getContextManager().get(ev.getContext(), getAlertContext().getCallerController());
		EventDefinition def = con != null ? con.getEventDefinition(ev.getName()) : null;

		// Events from unresolvable contexts or without a definition there are dropped before the
		// trigger sees them.
		if (def == null)
			return;

                if (getTrigger().processEvent(true, con, ev))
		{
			try
			{
				Log.ALERTS.debug("Activating for: " + con.getPath());

				String cause = MessageFormat.format(Lsres.get().getString("alCauseEvent"), def != null ? def.toString() : ev.getName(), con != null ? con.toString() : ev.getContext());
				// A trigger level of -1 keeps the event's own level; for example, a trigger set to
				// FATAL raises FATAL even for an INFO event.
				int level = getTrigger().getLevel() != -1 ? getTrigger().getLevel() : ev.getLevel();
				Event alert = getAlertContext().raiseAlert(getTrigger(), cause, ev.getContext(), ev.getName(), level, null, ev.getData());
				
				// The event returned by raiseAlert is stored with the activation so it is tied to
				// this source context.
				if (getTrigger().isActivationSupported())
					getTrigger().activateFor(getAlertContext(), con, alert);
				
				getAlertContext().updateStatus();
			} catch (ContextException ex)
			{
				// If raising fails, activation and the status update are skipped and the error is
				// only logged.
				Log.ALERTS.error("Error raising alert", ex);
			}
		}
	}

}

package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventsFilter;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;

/**
 * The Class AlertEventListener.
 */
abstract class AlertEventListener extends DefaultContextEventListener
{
	private final EventTrigger trigger;
	private final AlertContext alertContext;
	private final DataTableFilter filter;

	/**
	 * Instantiates a new alert event listener.
	 * 
	 * @param alertContext the alert context
	 * @param trigger the trigger
	 * @param filter the filter
	 */
	public AlertEventListener(AlertContext alertContext, EventTrigger trigger, DataTableFilter filter)
	{
		super(alertContext.getCallerController());
		this.alertContext = alertContext;
		this.trigger = trigger;
		this.filter = filter;
	}

	/**
	 * Gets the alert context.
	 * 
	 * @return the alert context
	 */
	public AlertContext getAlertContext()
	{
		return alertContext;
	}

	/**
	 * Gets the trigger.
	 * 
	 * @return the trigger
	 */
	public EventTrigger getTrigger()
	{
		return trigger;
	}

	/**
	 * Should handle.
	 * 
	 * @param ev the ev
	 * 
	 * @return true, if successful
	 * 
	 * @throws EventHandlingException the event handling exception
	 */
	@Override
	public boolean shouldHandle(Event ev) throws EventHandlingException
	{
		// A null filter lets every event through. Otherwise the filter alone decides.
		if (filter != null)
		{
			try
			{
				// The source context is resolved with the alert's caller controller. It is handed
				// to the filter even when it could not be resolved.
				ServerContext context = Server.getContextManager().get(ev.getContext(), alertContext.getCallerController());
				if (filter.pass(ev.getData(), EventsFilter.getEnvironment(ev), alertContext.getCallerController(), Server.getContextManager(), context, true))
				{
					return true;
				} else
				{
					return false;
				}
			} catch (Exception ex)
			{
				// When filter evaluation fails, the failure is reported as an info event on the
				// alert and logged. It is then rethrown, so the event counts neither as a match
				// nor as a miss.
				String msg = MessageFormat.format(Lsres.get().getString("alErrMatchingEventToFilter"), filter.getFilterExpression().toString()) + ex.getMessage();
				EventHelper.fireInfoEvent(alertContext, EventLevel.ERROR, msg);
				Log.ALERTS.warn(msg, ex);
				throw new EventHandlingException(ex);
			}
		} else
		{
			return true;
		}
	}
}

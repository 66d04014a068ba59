/*
 * Runs an alert's corrective actions once, off the caller's thread. For each record it evaluates
 * an optional condition against the alert event's data. It then expands the mask, or the event's
 * source context, into target contexts and runs the named action non-interactively in each one.
 * Progress, skips and per-action errors are reported as info events on the alert context.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.linkserver.event.EventHelper;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

/**
 * The Class CorrectiveActionExecutor.
 */
public class CorrectiveActionExecutor implements Runnable
{
	/**
	 * Each record supplies the mask, action, input, condition and runFromSource fields read in
	 * run.
	 */
	private final DataTable actionsData;
	private final AlertContext alertContext;
	private final Event alertEvent;

	/**
	 * Instantiates a new corrective action executor.
	 * 
	 * @param alertContext the alert context
	 * @param alertEvent the alert event
	 * @param actionsData the actions data
	 */
	public CorrectiveActionExecutor(AlertContext alertContext, Event alertEvent, DataTable actionsData)
	{
		this.alertContext = alertContext;
		this.alertEvent = alertEvent;
		this.actionsData = actionsData;
	}

	/**
	 * Executes the corrective actions non-interactively.
	 * 
	 * @see CorrectiveActionExecutor#CorrectiveActionExecutor(AlertContext, Event, DataTable)
	 */
	@Override
	public void run()
	{
		try
		{
			for (DataRecord rec : actionsData)
			{
				String mask = rec.getString("mask");
				String actionName = rec.getString("action");
				DataTable inputData = rec.getDataTable("input");
				String expression = rec.getString("condition");
				boolean runFromSource = rec.getBoolean("runFromSource");
				
				// An empty condition runs the action unconditionally.
				if (expression.length() > 0)
				{
					// The condition is evaluated with the alert context, the alert event's data
					// and the user context's caller controller.
					Evaluator evaluator = new Evaluator(alertContext.getContextManager(), alertContext, alertEvent.getData(), alertContext.getUserContext().getCallerController());
					if (!evaluator.evaluateToBoolean(new Expression(expression)))
					{
						String msg = MessageFormat.format(Lsres.get().getString("alSkippingCorrectiveAction"), mask + ":" + actionName);
						EventHelper.fireInfoEvent(alertContext, EventLevel.NOTICE, msg);
						// A false condition fires a NOTICE event and moves on to the next record
						// instead of stopping.
						continue;
					}
				}
				
				// With runFromSource, the mask is replaced by the "context" field of the event
				// data's first record.
				mask = runFromSource ? alertEvent.getData().rec().getString("context") : mask;
				// A mask that expands to no contexts runs nothing for this record.
				List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), alertContext.getCallerController());
				for (Context actionContext : contexts)
				{
					String msg = MessageFormat.format(Lsres.get().getString("alNonInteractiveActionExecuting"),
							actionName, actionContext.toDetailedString());
					EventHelper.fireInfoEvent(alertContext, EventLevel.INFO, msg);
					Log.ALERTS.info("Executing action '" + actionName + "' in context '" + actionContext.getPath() + "' for alert '" +
							alertContext.getPath() + "'");

					ActionExecutionMode mode = new ActionExecutionMode(100);
					Map<String, String> errors = ServerActionHelper.executeNonInteractively(actionContext, actionName, alertEvent.getData(), inputData, mode, alertContext.getCallerController());
					
					// Only the error keys are reported: each key produces one WARNING event made
					// of the formatted text followed by that key.
					for (Map.Entry e : errors.entrySet())
					{
						String err = MessageFormat.format(Lsres.get().getString("alNonInteractiveActionError"),
								actionName, actionContext.toDetailedString());
						EventHelper.fireInfoEvent(alertContext, EventLevel.WARNING, err + e.getKey());
					}
				}
			}
		} catch (Exception ex)
		{
			// Any exception stops every remaining record and action; it is only logged, not
			// reported as an event.
			Log.ALERTS.error("Error executing non-interactive actions on alert", ex);
		}
	}
}

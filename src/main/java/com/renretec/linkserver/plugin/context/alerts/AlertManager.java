package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

/**
 * The Class AlertManager.
 */
public class AlertManager
{
	/**
	 * One shared instance. Every call below resolves contexts through the server context manager
	 * with the server caller controller.
	 */
	private static AlertManager INSTANCE = new AlertManager();

	private AlertManager(){}

	/**
	 * Gets the.
	 * 
	 * @return the alert manager
	 */
	public static AlertManager get()
	{
		return INSTANCE;
	}

	/**
	 * Exists.
	 * 
	 * @param user the user
	 * @param alert the alert
	 * 
	 * @return true, if successful
	 */
	public boolean exists(String user, String alert)
	{
		return Server.getContextManager().get(ContextUtils.alertContextPath(user, alert), Server.getCallerController()) != null;
	}

	/**
	 * Creates the.
	 * 
	 * @param username the username
	 * @param alert the alert
	 * 
	 * @return the alert context
	 * 
	 * @throws ContextException the context exception
	 */
	public AlertContext create(String username, Alert alert) throws ContextException
	{
		// Fails with the missing path appended to the message when the user has no alerts context.
		AlertsContext alertsContext = getAlertsContext(username);
		if (alertsContext == null)
		{
			throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.alertsContextPath(username));
		}

		// Creation goes through the "create" function of the alerts context, with the alert
		// converted to a table in Alert.FORMAT. The new context is then looked up by the alert's
		// name.
		alertsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(alert, Alert.FORMAT, true));

		return (AlertContext) alertsContext.getChild(alert.getName(), Server.getCallerController());
	}

	/**
	 * Gets the alerts context.
	 * 
	 * @param username the username
	 * 
	 * @return the alerts context
	 */
	public AlertsContext getAlertsContext(String username)
	{
		return (AlertsContext) Server.getContextManager().get(ContextUtils.alertsContextPath(username), Server.getCallerController());
	}

	/**
	 * Delete.
	 * 
	 * @param username the username
	 * @param alert the alert
	 * 
	 * @throws ContextException the context exception
	 */
	public void delete(String username, String alert) throws ContextException
	{
		AlertsContext con = getAlertsContext(username);
		// Deletion also goes through a context function, with the alert name as its only argument.
		con.callFunction("delete", Server.getCallerController(), new Object[]{alert});
	}

	/**
	 * Adds the event trigger.
	 * 
	 * @param alertContext the alert context
	 * @param trigger the trigger
	 * 
	 * @throws DataTableException the data table exception
	 * @throws ContextException the context exception
	 */
	public void addEventTrigger(AlertContext alertContext, EventTrigger trigger) throws DataTableException, ContextException
	{
		// Each call appends one record to the "eventTriggers" table variable. Existing triggers
		// are kept.
		alertContext.addVariableRecord("eventTriggers", Server.getCallerController(), DataTableConversion.beanToRecord(trigger, EventTrigger.FORMAT, true, false));
	}

	/**
	 * Adds the variable trigger.
	 * 
	 * @param alertContext the alert context
	 * @param trigger the trigger
	 * 
	 * @throws DataTableException the data table exception
	 * @throws ContextException the context exception
	 */
	public void addVariableTrigger(AlertContext alertContext, VariableTrigger trigger) throws DataTableException, ContextException
	{
		// Same as addEventTrigger, but the record goes to "variableTriggers" in
		// VariableTrigger.FORMAT.
		alertContext.addVariableRecord("variableTriggers", Server.getCallerController(), DataTableConversion.beanToRecord(trigger, VariableTrigger.FORMAT, true, false));
	}

}

package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

/**
 * Test helpers that work on the admin user's alert named ALERT_NAME.
 */
public class AlertsTestHelper
{
	protected static final String ALERT_NAME = "test";
	
	static final int UPDATE_TIME = 10000;

	/**
	 * Creates the alert.
	 * 
	 * @return the alert context
	 * 
	 * @throws ContextException the context exception
	 */
	protected static AlertContext createAlert() throws ContextException
	{
		Alert alert = new Alert(ALERT_NAME, "Test Alert");
		// Throws ContextException if the admin user has no alerts context.
		AlertContext ac = AlertManager.get().create("admin", alert);
		return ac;
	}

	/**
	 * Delete alert.
	 * 
	 * @throws ContextException the context exception
	 */
	protected static void deleteAlert() throws ContextException
	{
		AlertManager.get().delete("admin", ALERT_NAME);
	}
	

	/**
	 * Checks if is active for debug context.
	 * 
	 * @param ac the ac
	 * 
	 * @return true, if is active for debug context
	 * 
	 * @throws ContextException the context exception
	 */
	static boolean isActiveForDebugContext(AlertContext ac) throws ContextException
	{
		// Finds the trigger status row whose "context" column holds the debug context's detailed
		// string. With no such row the alert counts as inactive.
		DataTable details = ac.getVariable("eventTriggerStatus", Server.getCallerController()).rec().getDataTable("details");
		String debugContextDesc = ac.getContextManager().get("debug", ac.getContextManager().getCallerController()).toDetailedString();
		DataRecord debugContextDetails = details.select("context", debugContextDesc);
		
		return debugContextDetails != null ? debugContextDetails.getBoolean("active") : false;
	}
	
	/**
	 * Checks if is registered within debug context.
	 * 
	 * @param ac the ac
	 * @param type the type
	 * 
	 * @return true, if is registered within debug context
	 * 
	 * @throws ContextException the context exception
	 */
	static boolean isRegisteredWithinDebugContext(AlertContext ac, int type) throws ContextException
	{
		Context dc = Server.getContextManager().get("debug", Server.getCallerController());
		DataTable alerts = dc.getVariable("activeAlerts", Server.getCallerController());
		
		// Rows of activeAlerts are matched by alert path. The result is true only if such a row
		// exists and its type equals the given type.
		DataRecord debugContextDetails = alerts.select("alert", ac.getPath());
		
		return debugContextDetails != null ? debugContextDetails.getInt("type") == type : false;
	}
}

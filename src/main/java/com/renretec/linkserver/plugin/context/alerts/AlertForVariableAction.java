/*
 * Creates an alert that watches one variable of a context and opens it for configuration. It first
 * registers a new alert for the calling user, then builds a variable trigger on that context path
 * and variable name. When the variable has a format, it asks the user for a trigger expression. It
 * then stores the trigger and redirects to the new alert's "configure" action.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;
import com.renretec.linkserver.util.ServerExpressionBuilder;

public class AlertForVariableAction extends VariableRelatedAction
{
	@Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord record, String field, ServerActionInput parameters) throws ContextException
	{
		AlertManager alertManager = AlertManager.get();
		// The variable name is shortened by makeName to 48 characters and then passed to the
		// user's alerts context to get the child name.
		String name = alertManager.getAlertsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
		String description = StringUtils.makeName(vd.toString(), 100);
		Alert alert = new Alert(name, description);

		// The alert is created before the trigger is built, because addVariableTrigger below
		// writes into this alert context.
		AlertContext alertContext = alertManager.create(getCallerController().getUsername(), alert);

		VariableTrigger vt = new VariableTrigger();
		vt.setMask(con.getPath());
		vt.setVariable(vd.getName());

		// Falls back to the format of the live variable when the definition carries none; a null
		// format skips the expression prompt, leaving the trigger without an expression.
		TableFormat format = vd.getFormat() != null ? vd.getFormat() : con.getVariable(vd.getName(), getCallerController()).getFormat();
		if (format != null)
		{
			// Repeats the prompt while the expression is empty; a null result returns before the
			// trigger is added and before the redirect.
			do
			{
				String expression = ServerExpressionBuilder.buildExpression(format, getProcessor(), Lsres.get().getString("alBuildTriggerExpression"), "st_alert", null, null);
				if (expression == null)
				{
					return;
				} else
				{
					vt.setExpression(expression);
				}
				if (expression.length() == 0)
				{
					getProcessor().showMessage(Lsres.get().getString("alFieldMustBeSelected"));
				}
			} while (vt.getExpression().length() == 0);
		}

		alertManager.addVariableTrigger(alertContext, vt);
		redirect(alertContext, "configure", parameters);
	}

}

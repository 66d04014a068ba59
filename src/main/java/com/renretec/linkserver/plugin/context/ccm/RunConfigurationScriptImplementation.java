/*
 * Implements a device function that runs a configuration script and reports its output.
 * getRunConfigurationScriptFunctionInputFormat builds the input format, binding the script name
 * choices and the parameters to the ccmConfigurationScripts variable of the driver's global config
 * context when one exists. execute forwards the parameters to the device's runScript function and
 * copies its result into FOFT_RUN_CONFIGURATION_SCRIPT.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;

public class RunConfigurationScriptImplementation implements FunctionImplementation {
	
	public static final String VF_CCM_SCRIPT_NAME = "ccmScriptName";
	public static final String VF_CCM_SCRIPT = "ccmScript";
	public static final String VF_CCM_SCRIPT_PARAMETERS = "ccmScriptParameters";
	private static final String V_CONFIGURATION_SCRIPTS = "ccmConfigurationScripts";
	public static final String VF_SCRIPT_OUTPUT = "scriptOutput";

	public static TableFormat getRunConfigurationScriptFunctionInputFormat(DeviceContext deviceContext) {
		TableFormat tf = new TableFormat(1, 1);

		FieldFormat ff = FieldFormat.create(VF_CCM_SCRIPT_NAME, 'S', Lres.get().getString(VF_CCM_SCRIPT_NAME));
		ff.setExtendableSelectionValues(true);
		tf.addField(ff);

		ff = FieldFormat.create(VF_CCM_SCRIPT_PARAMETERS, 'T', Lres.get().getString(VF_CCM_SCRIPT_PARAMETERS));
		tf.addField(ff);

		// Without a device context, driver or global config context the format gets no bindings,
		// leaving name and parameters as plain fields.
		if (deviceContext != null) {
			DeviceDriver driver = deviceContext.getDriver();
			if (driver != null) {
				Context configContext = driver.getGlobalConfigContext();
				if (configContext != null) {
					String devicePluginPath = configContext.getPath();
					String target;
					String expr;

					// Example with config context path p: the choices binding becomes
					// {utilities:selectionValues("{p:ccmConfigurationScripts}", "{ccmScriptName}",
					// "{ccmScriptName}")} and the parameters binding
					// {netmanagement:references({p:ccmConfigurationScripts},{ccmScriptName},{.:})}.
					target = VF_CCM_SCRIPT_NAME + "#choices";
					expr = "{utilities:selectionValues(\"{" + devicePluginPath + ":" + V_CONFIGURATION_SCRIPTS + "}\","
							+ " \"{" + VF_CCM_SCRIPT_NAME + "}\", \"{" + VF_CCM_SCRIPT_NAME + "}\")}";
					tf.addBinding(target, expr);

					expr = "{netmanagement:references({" + devicePluginPath + ":" + V_CONFIGURATION_SCRIPTS + "}," + "{"
							+ VF_CCM_SCRIPT_NAME + "}," + "{.:}" + ")" + "}";
					tf.addBinding(VF_CCM_SCRIPT_PARAMETERS, expr);
				}
			}
		}

		return tf;
	}

	/**
	 * Output format: the success flag, an error field and the script output shown with a text area
	 * editor.
	 */
	public static TableFormat FOFT_RUN_CONFIGURATION_SCRIPT = new TableFormat(1, 1);

	static {
		FOFT_RUN_CONFIGURATION_SCRIPT.addField(CommonFieldFormat.FF_SUCCESSFUL);
		FOFT_RUN_CONFIGURATION_SCRIPT
				.addField(CommonFieldFormat.error("error", Lres.get().getString("scriptExecutionError")));
		FieldFormat ff = FieldFormat.create(VF_SCRIPT_OUTPUT, 'S', Lres.get().getString(VF_SCRIPT_OUTPUT));
		ff.setEditor("textarea");
		FOFT_RUN_CONFIGURATION_SCRIPT.addField(ff);
	}

	private static final String F_RUN_SCRIPT = "runScript";

	@Override
	public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request,
			DataTable parameters) throws ContextException {
		// Contexts other than DeviceContext get a null result.
		if (!(con instanceof DeviceContext))
			return null;

		// runScript is called on the same context with the server's caller controller rather than
		// the caller passed in, and with the parameters unchanged.
		DataTable runResult = con.callFunction(F_RUN_SCRIPT, Server.getCallerController(), parameters);

		DataTable result = new DataTable(FOFT_RUN_CONFIGURATION_SCRIPT);
		DataTableReplication.copy(runResult, result, true);

		// If the copied table has no record one is added, so the returned table always has a
		// record, and its successful flag is set to true.
		DataRecord rec = (result.getRecordCount() < 1 ? result.addRecord() : result.rec());
		rec.setValue("successful", true);

		return result;
	}
}

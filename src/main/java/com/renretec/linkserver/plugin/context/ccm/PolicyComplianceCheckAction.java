/*
 * Runs an interactive compliance check of a device's stored configurations against the device's
 * compliance policies. execute reads the configurations and ccmCompliancePolicies variables, shows
 * a checkbox table with one fixed row per configuration, and passes the ticked rows to
 * policyCheck. policyCheck fetches each chosen configuration, collects violations from the
 * matching policy contexts through getPolicyViolations, builds one combined result table, and
 * hands the collected batches to PolicyViolations so the stored variable is refreshed. The choice
 * table must keep the same row order and count as the configurations table, because rows are
 * matched to configurations by index.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.plugin.context.compliancepolicies.CompliancePolicy;
import com.renretec.linkserver.plugin.context.compliancepolicies.CompliancePolicyContext;

import java.util.List;

public class PolicyComplianceCheckAction extends ServerAction {

    /**
     * Name of the boolean column the user ticks to include a configuration in the check.
     */
    public static final String FIF_ADD_TO_CHECK = "addToCheck";

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
	DeviceContext con = (DeviceContext) getDefiningContext();

	// A missing table or zero records ends the action with a message; every path returns null, so
	// results reach the user only through dialogs.
	DataTable configs = con.getVariable("configurations", Server.getCallerController());
	if (configs == null || configs.getRecordCount() < 1) {
	    getProcessor().showMessage(Lres.get().getString("policyComplianceCheck"), Lres.get().getString("nothingToCheck"));
	    return null;
	}

	DataTable policiesTable = con.getVariable("ccmCompliancePolicies",
		Server.getCallerController());
	if (policiesTable == null || policiesTable.getRecordCount() < 1) {
	    getProcessor().showMessage(Lres.get().getString("policyComplianceCheck"), Lres.get().getString("policiesAreNotSet"));
	    return null;
	}

	// Minimum and maximum record counts both equal the configuration count, so the user cannot add
	// or remove rows and row i of the choice table keeps referring to configuration i.
	TableFormat tf = makePolicyCheckChoiceFormat(configs.getFormat(), configs.getRecordCount());

	DataTable configsChoice = new DataTable(tf);
	DataTableReplication.copy(configs, configsChoice, true);

	// Repeats until the user ticks at least one row or the dialog returns null; with zero ticked
	// rows a hint is shown and the dialog reopens on configsChoice.
	while (true) {
	    DataTable editedConfigsChoice = getProcessor().editData(Lres.get().getString("policyComplianceCheck"), configsChoice,
		    false, false);
	    if (editedConfigsChoice == null)
		return null;
	    int chosenConfigurationsNumber = getChosenConfigurationsTotalNumber(editedConfigsChoice);

	    if (chosenConfigurationsNumber >= 1) {
		DataTable policyCheckResult = policyCheck(con, policiesTable, configs, editedConfigsChoice);

		// policyCheck returns null only when no policy produced a table for any chosen
		// configuration; the message wording depends on whether one or several configurations were
		// chosen.
		if (policyCheckResult == null) {
		    getProcessor().showMessage(Lres.get().getString("policyComplianceCheck"),
			    chosenConfigurationsNumber > 1 ? Lres.get().getString("allSelectedConfigurationsComply") : Lres.get()
				    .getString("selectedConfigurationComply"));
		    return null;
		}

		// The table returned by this dialog is ignored; the result is only displayed.
		getProcessor().editData(Lres.get().getString("policyComplianceCheckFoundViolations"), policyCheckResult, false, true);

		return null;

	    } else {
		getProcessor().showMessage(Lres.get().getString("policyComplianceCheck"),
			Lres.get().getString("chooseConfigurationsToCheck"));
	    }

	}
    }

    /**
     * Walks the choice rows alongside configNumber, which is the index into configs, so both
     * tables must share row order. Returns null when no chosen configuration produced a violations
     * table; otherwise one row per violation, prefixed by that configuration's fields.
     */
    private DataTable policyCheck(DeviceContext con, DataTable policiesTable, DataTable configs, DataTable configsChoice)
	    throws ContextException {

	CallerController caller = getCallerController();

	int configNumber = 0;

	DataTable result = null;

	PolicyViolationsUpdater violationsUpdater = null;

	for (DataRecord rec : configsChoice) {
	    if (rec.getBoolean(FIF_ADD_TO_CHECK)) {

		DataRecord configRec = configs.getRecord(configNumber);

		Data configData = configRec.getData("configuration");
		// The configuration data is fetched before it is turned into a string for the policy
		// checks.
		configData.fetchData(con.getContextManager(), Server.getCallerController());

		// The four-argument overload passes no configuration type and no administration context,
		// so no policyViolation events are fired from this interactive check.
		DataTable violations = getPolicyViolations(con, policiesTable, configData, caller);

		// A non-null but empty table still counts: it creates the result table and an updater
		// entry, and saving an empty entry clears the stored violations of that type.
		if (violations != null) {
		    // Result columns are built once, from the first violations table: every configurations
		    // column except the configuration data itself, followed by the violation columns.
		    if (result == null) {
			TableFormat resultFormat = new TableFormat();
			List<FieldFormat> configsFields = configs.getFormat().getFields();
			for (FieldFormat ff : configsFields) {
			    if (ff.getName().equals("configuration"))
				continue;
			    resultFormat.addField(ff);
			}
			resultFormat.addFields(violations.getFormat().getFields());
			result = new DataTable(resultFormat);
		    }
		    addViolationsToResult(result, configRec, violations);

		    if (violationsUpdater == null)
			violationsUpdater = new PolicyViolationsUpdater();

		    violationsUpdater.addViolations(configRec.getDate("timestamp"), configRec
			    .getString("configurationType"), configRec
			    .getString("configurationLabel"), violations);
		}
	    }
	    ++configNumber;
	}

	// Does nothing when violationsUpdater is null, which happens when no chosen configuration
	// produced a violations table.
	PolicyViolations.updatePolicyViolations(con, configs, violationsUpdater);

	return result;
    }

    /**
     * Adds one result row per violation record, copying by name every configuration field except
     * the configuration data and then every violation field. Example: a configuration with two
     * violation records yields two rows sharing the same timestamp, type and label.
     */
    private void addViolationsToResult(DataTable result, DataRecord configRec, DataTable violations) {
	int configRecSize = configRec.getFieldCount();
	for (DataRecord vrec : violations) {
	    DataRecord rec = result.addRecord();
	    for (int i = 0; i < configRecSize; ++i) {
		String fieldName = configRec.getFormat(i).getName();
		if (!fieldName.equals("configuration"))
		    rec.setValue(configRec.getFormat(i).getName(), configRec.getValue(i));
	    }
	    for (int i = 0; i < vrec.getFieldCount(); ++i) {
		rec.setValue(vrec.getFormat(i).getName(), vrec.getValue(i));
	    }
	}

    }

    /**
     * Checks one configuration against every policy listed in policiesTable. Each row's
     * ccmCompliancePolicy value is a mask expanded to contexts; contexts that are not
     * CompliancePolicyContext are skipped. Results of all policies are appended into one table of
     * CompliancePolicy.FOFT_POLICY_VIOLATIONS format, which stays null if no policy returned a
     * table.
     */
    public static DataTable getPolicyViolations(Context con, DataTable policiesTable, Data configData,
	    CallerController caller, String configurationType, ServerContext administrationContext)
	    throws ContextException {
	DataTable dt = null;

	for (DataRecord polRec : policiesTable) {
	    String policyNameMask = polRec.getString("ccmCompliancePolicy");
	    List<Context> contexts = ContextUtils.expandMaskToContexts(policyNameMask, Server.getContextManager(), caller);
	    if (contexts.size() == 0)
		continue;

	    for (Context context : contexts) {
		if (context instanceof CompliancePolicyContext) {
		    CompliancePolicyContext policyContext = (CompliancePolicyContext) context;
		    DataTable checkResult = policyContext.checkViolations(con, caller, ConfigUtils.configToString(configData));
		    if (checkResult != null) {
			// An event is fired for each policy that reported at least one violation, at that
			// policy's severity level; fireEventPolicyViolation itself does nothing without an
			// administration context.
			if (checkResult.getRecordCount() > 0) {
			    fireEventPolicyViolation(con, configurationType, policyContext.getSeverityLevel(), checkResult,
				    administrationContext);
			}
			if (dt == null)
			    dt = new DataTable(CompliancePolicy.FOFT_POLICY_VIOLATIONS);
			dt.append(checkResult);
		    }
		}
	    }
	}

	return dt;
    }

    public static DataTable getPolicyViolations(Context con, DataTable policiesTable, Data configData,
	    CallerController caller) throws ContextException {
	return getPolicyViolations(con, policiesTable, configData, caller, null, null);
    }

    /**
     * Fills one record of the administration context's policyViolation event format with the
     * device path, configuration type and violations table, then fires it at the given level.
     */
    private static void fireEventPolicyViolation(Context con, String configurationType, int eventLevel,
	    DataTable policyViolations, ServerContext administrationContext) {
	if (administrationContext != null) {
	    DataTable dt = new DataTable(administrationContext.getEventDefinition("policyViolation").getFormat());
	    DataRecord rec = dt.addRecord();
	    rec.setValue("device", con.getPath());
	    rec.setValue("configurationType", configurationType);
	    rec.setValue("violations", policyViolations);
	    administrationContext.fireEvent("policyViolation", eventLevel, Server.getCallerController(), dt);
	}
    }

    /**
     * Counts ticked rows; execute uses the count to choose between reopening the dialog and the
     * singular or plural compliance message.
     */
    private int getChosenConfigurationsTotalNumber(DataTable configsChoice) {
	int num = 0;
	for (DataRecord rec : configsChoice) {
	    if (rec.getBoolean(FIF_ADD_TO_CHECK)) {
		++num;
	    }
	}

	return num;
    }

    /**
     * Builds the choice format: an editable checkbox column defaulting to false, followed by
     * read-only copies of the timestamp, type and label fields of the configurations format.
     */
    private TableFormat makePolicyCheckChoiceFormat(TableFormat original, int recordsNumber) {
	TableFormat tf = new TableFormat();
	FieldFormat ff = FieldFormat.create(FIF_ADD_TO_CHECK, 'B', Lres.get().getString("addToCheck"), (Boolean) false);

	tf.addField(ff);

	// The field formats are cloned so that marking them read-only leaves the configurations
	// table's own format unchanged.
	ff = original.getField("timestamp").clone();
	ff.setReadonly(true);
	tf.addField(ff);

	ff = original.getField("configurationType").clone();
	ff.setReadonly(true);
	tf.addField(ff);

	ff = original.getField("configurationLabel").clone();
	ff.setReadonly(true);
	tf.addField(ff);

	tf.setMinRecords(recordsNumber);
	tf.setMaxRecords(recordsNumber);

	return tf;
    }
}

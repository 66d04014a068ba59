/*
 * Maintains a device's policyViolations variable, which stores violations per configuration type
 * together with the check date and the checked configuration's timestamp and label.
 * savePolicyViolations replaces all rows of one type with a new batch, updatePolicyViolations
 * saves only batches belonging to the configuration of each type nearest the end of the
 * configurations table, and cleanupPolicyViolations drops row groups whose configuration is no
 * longer in that table. Each method reads the variable, edits it and writes it back through the
 * context.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.compliancepolicies.CompliancePolicy;

import java.util.Date;

public class PolicyViolations {

    /************************************************
     * General variable "Policy Violations"
     ************************************************/

    public static final String V_POLICY_VIOLATIONS = "policyViolations";
    public static final String VF_POLICY_VIOLATIONS = "policyViolations";
    public static final String VF_POLICY_VIOLATIONS_CHECK_DATE = "policyViolationsCheckDate";

    /**
     * Row format of the variable: check date, backup timestamp, configuration type, label, then
     * the policy violation columns; the four leading fields are read-only.
     */
    public static final TableFormat VFT_POLICY_VIOLATIONS = new TableFormat();

    static {
	FieldFormat ff = FieldFormat.create(VF_POLICY_VIOLATIONS_CHECK_DATE, 'D', Lres.get().getString(
		"policyViolationsCheckDate"));
	ff.setReadonly(true);
	VFT_POLICY_VIOLATIONS.addField(ff);
	ff = FieldFormat.create("timestamp", 'D', Lres.get().getString("backupDate"));
	ff.setReadonly(true);
	VFT_POLICY_VIOLATIONS.addField(ff);
	ff = FieldFormat.create("configurationType", 'S', Lres.get().getString("configurationType"));
	ff.setReadonly(true);
	ff.setGroup("configurationType");
	VFT_POLICY_VIOLATIONS.addField(ff);
	ff = FieldFormat.create("configurationLabel", 'S',
		Lres.get().getString("configurationLabel"));
	ff.setReadonly(true);
	VFT_POLICY_VIOLATIONS.addField(ff);

	VFT_POLICY_VIOLATIONS.addFields(CompliancePolicy.FOFT_POLICY_VIOLATIONS.getFields());
    }

    /************************************************
     * Update variable "Policy Violations"
     ************************************************/

    public static void savePolicyViolations(Context con, Date timestamp, String type, String label, DataTable violations)
	    throws ContextException {
	// Old rows of this type are removed first, so each type keeps only its most recently saved
	// batch; an empty violations table therefore just clears the type.
	DataTable policyViolations = con.getVariable(V_POLICY_VIOLATIONS, Server.getCallerController());
	removeViolationsOfType(policyViolations, type);

	// One date is taken for the whole batch, so all rows saved together share the same check date.
	Date date = new Date();

	for (DataRecord vrec : violations) {
	    DataRecord rec = policyViolations.addRecord();
	    rec.setValue(VF_POLICY_VIOLATIONS_CHECK_DATE, date);
	    rec.setValue("timestamp", timestamp);
	    rec.setValue("configurationType", type);
	    rec.setValue("configurationLabel", label);
	    for (int i = 0; i < vrec.getFieldCount(); ++i) {
		rec.setValue(vrec.getFormat(i).getName(), vrec.getValue(i));
	    }
	}

	con.setVariable(V_POLICY_VIOLATIONS, Server.getCallerController(), policyViolations);
    }

    /**
     * The index advances only when nothing is removed, because removing row i shifts the next row
     * into position i. Example: types A, A, B with type A remove twice at index 0, then keep B.
     */
    private static void removeViolationsOfType(DataTable policyViolations, String type) {
	int i = 0;
	while (i < policyViolations.getRecordCount()) {
	    DataRecord rec = policyViolations.getRecord(i);
	    if (rec.getString("configurationType").equals(type)) {
		policyViolations.removeRecord(i);
	    } else {
		++i;
	    }
	}
    }

    /************************************************
     * Cleanup variable "Policy Violations"
     ************************************************/

    public static void cleanupPolicyViolations(Context con, DataTable configs) throws ContextException {

	// Treats consecutive rows with equal timestamp and configurationType as one group, as
	// savePolicyViolations writes them. A group is kept when configs still holds a configuration
	// with that timestamp and type, and removed otherwise. Example: groups (T1, A) and (T2, A)
	// with only (T2, A) in configs: the first pass deletes the (T1, A) rows, the next pass finds
	// (T2, A) and skips it.
	DataTable violations = con.getVariable(V_POLICY_VIOLATIONS, Server.getCallerController());
	int deletedCount = 0;

	int i = 0;

	while (i < violations.getRecordCount()) {

	    DataRecord frec = violations.getRecord(i);

	    Date firstTS = frec.getDate("timestamp");
	    String firstType = frec.getString("configurationType");

	    if (doHaveSuchConfig(configs, firstTS, firstType)) {

		// Skip the group belonging to an existing configuration
		++i;

		while (i < violations.getRecordCount()) {
		    DataRecord srec = violations.getRecord(i);

		    if (!srec.getDate("timestamp").equals(firstTS)
			    || !srec.getString("configurationType").equals(firstType)) {
			break;
		    }
		    ++i;
		}

	    }

	    // After a kept group the row at i already has a different key, so this loop breaks at once
	    // and the outer loop starts a new group there; after an unmatched first row it deletes the
	    // whole group.
	    while (i < violations.getRecordCount()) {
		DataRecord srec = violations.getRecord(i);

		if (srec.getDate("timestamp").equals(firstTS)
			&& srec.getString("configurationType").equals(firstType)) {
		    violations.removeRecord(i);
		    ++deletedCount;
		} else
		    break;
	    }
	}
	// The variable is written back only when something was deleted.
	if (deletedCount > 0)
	    con.setVariable(V_POLICY_VIOLATIONS, Server.getCallerController(), violations);
    }

    /**
     * True when any configuration has exactly this timestamp and type.
     */
    private static boolean doHaveSuchConfig(DataTable configs, Date date, String type) {
	for (DataRecord rec : configs) {
	    if (rec.getDate("timestamp").equals(date)
		    && rec.getString("configurationType").equals(type)) {
		return true;
	    }
	}

	return false;
    }

    public static void updatePolicyViolations(DeviceContext con, DataTable configs,
	    PolicyViolationsUpdater violationsUpdater) throws ContextException {

	if (violationsUpdater == null)
	    return;

	for (ConfigurationViolations cv : violationsUpdater) {
	    if (isLastConfig(configs, cv.getTimestamp(), cv.getType())) {
		PolicyViolations.savePolicyViolations(con, cv.getTimestamp(), cv.getType(), cv.getLabel(), cv.getViolations());
	    }
	}
    }

    /**
     * Finds the configuration of the given type nearest the end of configs and reports whether its
     * timestamp matches; false when configs has no row of that type. Example: configs (T1, A),
     * (T2, B), (T3, A) with T1 and type A give false, so for type A only violations of T3 are
     * stored.
     */
    private static boolean isLastConfig(DataTable configs, Date timestamp, String type) {
	for (int i = configs.getRecordCount() - 1; i >= 0; --i) {
	    DataRecord config = configs.getRecord(i);
	    if (config.getString("configurationType").equals(type))
		return config.getDate("timestamp").equals(timestamp);
	}

	return false;
    }

}

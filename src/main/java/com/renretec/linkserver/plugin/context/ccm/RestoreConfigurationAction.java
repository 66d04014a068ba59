/*
 * Lets the user restore one stored device configuration. execute shows the configurations as a
 * fixed-size table with a restore checkbox, takes the first ticked row, asks the user to choose a
 * type from the device's getRestoreConfigurationTypes result, and calls writeConfiguration with
 * that type and the fetched configuration data. The returned successful flag decides between a
 * success message and an error dialog carrying the returned error text.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.device.service.CommonFieldFormat;

public class RestoreConfigurationAction extends ServerAction {

    private static final String F_WRITE_CONFIGURATION = "writeConfiguration";

    /**
     * Input table for writeConfiguration: the target configuration type and the configuration
     * data.
     */
    public static TableFormat FIFT_RESTORE_CONFIGURATION = new TableFormat(1, 1);
    public static TableFormat FOFT_RESTORE_CONFIGURATION = null;

    static {

	FieldFormat ff = FieldFormat.create("configurationType", 'S', null);

	FIFT_RESTORE_CONFIGURATION.addField(ff);

	ff = FieldFormat.create("configuration", 'A', null);
	FIFT_RESTORE_CONFIGURATION.addField(ff);

	// Holds a success flag and an error field.
	FOFT_RESTORE_CONFIGURATION = new TableFormat(1, 1);
	FOFT_RESTORE_CONFIGURATION.addField(CommonFieldFormat.FF_SUCCESSFUL);
	FOFT_RESTORE_CONFIGURATION.addField(CommonFieldFormat.error("error", ""));
    }

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {

	DeviceContext con = (DeviceContext) getDefiningContext();

	DataTable configs = con.getVariable("configurations", Server.getCallerController());

	// Minimum and maximum records equal the configuration count, keeping choice rows aligned by
	// index with configs, which getChosenConfigurationNumber relies on.
	TableFormat tf = makeChoiceFormat(configs.getFormat(), configs.getRecordCount());

	DataTable configChoice = new DataTable(tf);
	DataTableReplication.copy(configs, configChoice, true);

	int configNumber;

	// Reopens the dialog on the unedited configChoice until a row is ticked; a null dialog result
	// ends the action.
	while (true) {
	    DataTable editedConfigChoice = getProcessor().editData(Lres.get().getString("restoreConfigurationTitle"),
		    configChoice, false, false);
	    if (editedConfigChoice == null) {
		return null;
	    }

	    configNumber = getChosenConfigurationNumber(editedConfigChoice);

	    if (configNumber < 0) {
		getProcessor().showMessage(Lres.get().getString("restoreConfiguration"),
			Lres.get().getString("chooseConfigurationToRestore"));

	    } else {
		break;
	    }
	}

	DataTable configTypes = con.callFunction("getRestoreConfigurationTypes", Server.getCallerController());

	// Only the first field of the first record of the edited type table is used as the target
	// type; a null result ends the action.
	configTypes = getProcessor().editData(Lres.get().getString("chooseConfigurationTypeTitle"), configTypes, false, false);

	if (configTypes == null)
	    return null;

	DataTable configDT = new DataTable(FIFT_RESTORE_CONFIGURATION);
	DataRecord configRec = configDT.addRecord();
	configRec.setValue("configurationType", configTypes.rec().getString(0));
	// configNumber indexes configs directly; the configuration data is fetched before being placed
	// in the function input.
	Data configData = configs.getRecord(configNumber).getData("configuration");
	configData.fetchData(con.getContextManager(), Server.getCallerController());
	configRec.setValue("configuration", configData);

	DataTable result = con.callFunction(F_WRITE_CONFIGURATION, Server.getCallerController(), configDT);
	DataRecord rec = result.rec();

	// On failure the error string returned by writeConfiguration is wrapped in an Exception for
	// the error dialog.
	if (rec.getBoolean("successful")) {
	    getProcessor().showMessage(Lres.get().getString("restoreConfigurationSuccessTitle"),
		    Lres.get().getString("restoreConfigurationSuccessMessage"));
	} else {
	    getProcessor().showError(Lres.get().getString("restoreConfigurationErrorTitle"), 0,
		    Lres.get().getString("restoreConfigurationErrorMessage"),
		    new Exception(rec.getString("error")));
	}

	return null;

    }

    /**
     * Returns the index of the first row with restore ticked, or -1 when none is. Example: ticks
     * false, true, true give 1, so later ticked rows are ignored.
     */
    private int getChosenConfigurationNumber(DataTable configChoice) {
	int num = 0;

	for (DataRecord rec : configChoice) {
	    if (rec.getBoolean("restore")) {
		return num;
	    }
	    ++num;
	}

	return -1;
    }

    private TableFormat makeChoiceFormat(TableFormat original, int recordsNumber) {
	TableFormat tf = new TableFormat();
	FieldFormat ff = FieldFormat.create("restore", 'B',
		Lres.get().getString("restore"), (Boolean) false);

	tf.addField(ff);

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

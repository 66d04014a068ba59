/*
 * Lets a user pick saved device configurations and view text diffs between them. The
 * "configurations" table is copied into a choice table with an editable compare checkbox and the
 * newest baseline preselected. The editor reopens until at least two rows are ticked or the user
 * cancels. Each consecutive pair of ticked rows, in table order, is then shown as a diff; for
 * example ticks on rows 1, 3 and 4 give diffs 1–3 and 3–4.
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

public class CompareConfigurationsAction extends ServerAction {

    /**
     * Name of the boolean checkbox column that exists only in the choice table.
     */
    public static String FIF_COMPARE = "compare";

    @Override
    protected ActionResult execute(ServerActionInput parameters) throws ContextException {
        DeviceContext con = (DeviceContext) getDefiningContext();
        DataTable configs = con.getVariable("configurations", Server.getCallerController());
        int firstConfigNumber, secondConfigNumber;
        int chosenConfigurationsNumber;
        DataTable editedConfigsChoice;
        // A comparison needs two stored records, so smaller tables end the action with a message.
        if (configs.getRecordCount() < 2) {
            getProcessor().showMessage(Lres.get().getString("compareConfigurations"), Lres.get().getString("nothingToCompare"));
            return null;
        }

        // The minimum and maximum record counts equal the current size, so rows cannot be added or
        // removed. Row i of the choice table is therefore used as index i into configs.
        TableFormat tf = makeComparisonChoiceFormat(configs.getFormat(), configs.getRecordCount());
        DataTable configsChoice = new DataTable(tf);
        DataTableReplication.copy(configs, configsChoice, true);
        markLastBaseline(configsChoice);
        while (true) {
            editedConfigsChoice = getProcessor().editData(Lres.get().getString("compareConfigurationsTitle"), configsChoice, false, false);
            // A null edit result means the user cancelled.
            if (editedConfigsChoice == null) {
                return null;
            }
            chosenConfigurationsNumber = getChosenConfigurationsTotalNumber(editedConfigsChoice);
            if (chosenConfigurationsNumber >= 2) {
                break;
            }
            getProcessor().showMessage(Lres.get().getString("compareConfigurations"), Lres.get().getString("chooseConfigurationsToCompare"));
        }

        firstConfigNumber = 0;
        // The loop runs once per ticked row minus one. For example, with three ticks the counter
        // goes 3 to 2 (continue) and then 2 to 1 (stop), giving two diffs.
        do {
            // The first ticked row is searched only on the first pass. Later passes reuse the
            // previous second row as the new first.
            if (firstConfigNumber == 0) {
                if ((firstConfigNumber = getNextChosenConfigurationNumber(editedConfigsChoice, firstConfigNumber)) < 0) {
                    return null;
                }
            }
            // The search starts after the first row, so a found index is always greater than it. A
            // result of -1 ends the action.
            if ((secondConfigNumber = getNextChosenConfigurationNumber(editedConfigsChoice, firstConfigNumber + 1)) > firstConfigNumber) {
                showConfigsDiff(con, configs, firstConfigNumber, secondConfigNumber);
            } else {
                return null;
            }
            firstConfigNumber = secondConfigNumber;
        } while (--chosenConfigurationsNumber >= 2);
        return null;
    }

    /**
     * Only the last baseline row in table order is preselected. If there is no baseline row, no
     * row is preselected.
     */
    private void markLastBaseline(DataTable configsChoice) {
        int configsNumber = configsChoice.getRecordCount();
        for (int i = configsNumber - 1; i >= 0; i--) {
            DataRecord rec = configsChoice.getRecord(i);
            if (rec.getBoolean("baseline")) {
                rec.setValue(FIF_COMPARE, true);
                return;
            }
        }
    }

    /**
     * Both indices refer to the original configs table, whose stored content is fetched and
     * converted to text before the diff viewer opens.
     */
    private void showConfigsDiff(DeviceContext con, DataTable configs, int firstConfigNumber, int secondConfigNumber) throws ContextException {
        // Get first config data
        DataRecord rec = configs.getRecord(firstConfigNumber);
        // The title is built from timestamp, type and label so the two sides can be told apart.
        String firstConfigTitle = rec.getDate("timestamp").toString() + " " + rec.getString("configurationType") + " " + rec.getString("configurationLabel");
        Data configData = rec.getData("configuration");
        configData.fetchData(con.getContextManager(), Server.getCallerController());
        String firstConfigString = ConfigUtils.configToString(configData);
        // Get second config data
        rec = configs.getRecord(secondConfigNumber);
        String secondConfigTitle = rec.getDate("timestamp").toString() + " " + rec.getString("configurationType") + " " + rec.getString("configurationLabel");
        configData = rec.getData("configuration");
        configData.fetchData(con.getContextManager(), Server.getCallerController());
        String secondConfigString = ConfigUtils.configToString(configData);
        // Show diff
        getProcessor().showDiff(Lres.get().getString("configurationsComparison"), firstConfigTitle, firstConfigString, secondConfigTitle, secondConfigString);
    }

    private int getChosenConfigurationsTotalNumber(DataTable configsChoice) {
        int num = 0;
        for (DataRecord rec : configsChoice) {
            if (rec.getBoolean(FIF_COMPARE)) {
                ++num;
            }
        }
        return num;
    }

    /**
     * Returns the index of the first ticked row at or after the given index, or -1 if there is
     * none.
     */
    private int getNextChosenConfigurationNumber(DataTable configsChoice, int nextConfigNumber) {
        int tableSize = configsChoice.getRecordCount();
        int num;
        for (num = nextConfigNumber; num < tableSize; ++num) {
            DataRecord rec = configsChoice.getRecord(num);
            if (rec.getBoolean(FIF_COMPARE)) {
                return num;
            }
        }
        return -1;
    }

    /**
     * The checkbox is the first column and defaults to false. The copied columns are made
     * read-only, so the selection is the only editable value.
     */
    private TableFormat makeComparisonChoiceFormat(TableFormat original, int recordsNumber) {
        TableFormat tf = new TableFormat();
        FieldFormat ff = FieldFormat.create(FIF_COMPARE, 'B', Lres.get().getString("addToComparison"), false);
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
        ff = original.getField("baseline").clone();
        ff.setReadonly(true);
        tf.addField(ff);
        tf.setMinRecords(recordsNumber);
        tf.setMaxRecords(recordsNumber);
        return tf;
    }
}

/*
 * Builds, once when the class loads, one shared table format for editing per-variable
 * synchronization options. Each field is created from an encoded string that embeds its FIELD_
 * name and a localized label, and some fields then get validators or fixed selection lists.
 * Bindings added at the end make the master field's enabled state depend on the mode, and give the
 * filter and master fields their expression-editor options. The FIELD_ constants are both the keys
 * inside these encoded strings and the names callers use to read records, so renaming one changes
 * both.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.Lsres;

/**
 * Table format for edit dialogs of "settingSyncOptions" variable
 */
public class SettingSynchronizationOptionsFormat
{
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_MODE = "mode";    
    
    public static final String FIELD_UPDATE_HISTORY_STORAGE_TIME = "updateHistoryStorageTime";
    public static final String FIELD_SYNC_PERIOD = "syncPeriod";
    public static final String FIELD_HISTORY_RATE = "historyRate";
    public static final String FIELD_FILTER = "filter";
    public static final String FIELD_MASTER = "master";
    
    /**
     * Shared, mutable instance; the static block finishes adding every field and binding before
     * any other code can reach it through class initialization.
     */
    public static final TableFormat FORMAT = new TableFormat();
    
    static
    {
        FORMAT.addField(FieldFormat.create("<" + FIELD_NAME + "><S><F=RK><D=" + Cres.get().getString("name") + ">"));
        FORMAT.addField(FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=R><D=" + Cres.get().getString("description") + ">"));
        
        // Selection codes are added out of numeric order (0, 1, 5, 2, 6, 3, 4, 100). The binding
        // at the end compares the stored code, not the list position, so code 3 must stay tied to
        // the master-value option.
        final FieldFormat mode = FieldFormat.create("<" + FIELD_MODE + "><I><A=0><D=" + Lsres.get().getString("devSyncMode") + ">");
        mode.addSelectionValue(0, Lsres.get().getString("devNormalSync"));
        mode.addSelectionValue(1, Lsres.get().getString("devSyncDisabled"));
        mode.addSelectionValue(5, Lsres.get().getString("devSyncDeviceToServer"));
        mode.addSelectionValue(2, Lsres.get().getString("devDirectAccess"));
        mode.addSelectionValue(6, Lsres.get().getString("devDirectDeviceWrite"));
        mode.addSelectionValue(3, Lsres.get().getString("devUseMasterValue"));
        mode.addSelectionValue(4, Lsres.get().getString("devIgnoreModtime"));
        mode.addSelectionValue(100, Cres.get().getString("custom"));
        FORMAT.addField(mode);
        
        FieldFormat ff = FieldFormat.create("<" + FIELD_UPDATE_HISTORY_STORAGE_TIME + "><L><F=N><D=" + Lsres.get().getString("devUpdateHistoryStorageTime") + ">" +
                "<E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(4, 8) + ">");
        // Limits of 1 to Long.MAX_VALUE keep zero and negative storage times out of this field.
        ff.addValidator(new LimitsValidator(1L, Long.MAX_VALUE));
        FORMAT.addField(ff);
        
        ff = FieldFormat.create("<" + FIELD_HISTORY_RATE + "><I><F=E><A=0><D=" + Lsres.get().getString("devHistoryRate") + ">");
        // Only two choices exist: -1 for changes only and 0 for all values.
        ff.addSelectionValue(-1, Lsres.get().getString("devChangesOnly"));
        ff.addSelectionValue(0, Lsres.get().getString("devAllValues"));
        FORMAT.addField(ff);
        
        ff = FieldFormat.create("<" + FIELD_SYNC_PERIOD + "><L><F=N><D=" + Lsres.get().getString("devCustomSyncPeriod") + ">" +
                "<E=" + "period" + ">");
        // Same lower bound of 1 as the storage time, so a zero or negative sync period is
        // rejected.
        ff.addValidator(new LimitsValidator(1L, Long.MAX_VALUE));
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_FILTER + "><S><F=N><D=" + Cres.get().getString("filter") + "><H=" + Lsres.get().getString("devFilterHelp") + "><E=" + "expression" + ">");
        FORMAT.addField(ff);

        ff = FieldFormat.create("<" + FIELD_MASTER + "><S><F=N><D=" + Lsres.get().getString("devMasterValue") + "><E=" + "expression" + ">");
        FORMAT.addField(ff);

        String ref;
        String exp;
        
        // References use the form field#property, so this sets the master field's enabled state
        // from the row's mode, for example true when mode is 3 and false when it is 0.
        ref = FIELD_MASTER + "#" + "enabled";
        exp = "{" + FIELD_MODE + "} == " + 3;
        FORMAT.addBinding(ref, exp);
        
        // The filter and master fields receive identical options from the same expression, built
        // with the row's own name field.
        ref = FIELD_FILTER + "#" + "options";
        exp = "expressionEditorOptions({.:}, {" + FIELD_NAME + "}, " + 1 + ")";
        FORMAT.addBinding(ref, exp);
        
        ref = FIELD_MASTER + "#" + "options";
        exp = "expressionEditorOptions({.:}, {" + FIELD_NAME + "}, " + 1 + ")";
        FORMAT.addBinding(ref, exp);
    }
}

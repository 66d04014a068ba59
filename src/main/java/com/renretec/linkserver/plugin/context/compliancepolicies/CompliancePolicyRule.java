/*
 * Declares the field layout for a rule record with a mode, an expression-edited rule and a
 * comment, built once in a static block when the class loads.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class CompliancePolicyRule
{
    public static final String FIELD_MODE = "mode";
    public static final String FIELD_RULE = "rule";
    public static final String FIELD_COMMENT = "comment";
    
    /**
     * These mode numbers are the reverse of CompliancePolicy's RULE_MODE constants, where file is
     * 0 and line is 1, so stored mode values can't be carried between the two formats unchanged.
     */
    public static final Integer RULE_MODE_LINE = 0;
    public static final Integer RULE_MODE_FILE = 1;
    
    public static TableFormat FORMAT = new TableFormat();
    
    static
    {
        // Mode defaults to RULE_MODE_LINE here, unlike CompliancePolicy's rule format, which
        // defaults to file mode.
        FieldFormat ff = FieldFormat.create(FIELD_MODE, 'I', Lres.get().getString("mode"), RULE_MODE_LINE);
        ff.addSelectionValue(RULE_MODE_LINE, Lres.get().getString("modeLine"));
        ff.addSelectionValue(RULE_MODE_FILE, Lres.get().getString("modeFile"));
        FORMAT.addField(ff);
        
        ff = FieldFormat.create(FIELD_RULE, 'S', Lres.get().getString("rule"), "");
        ff.setEditor("expression");
        FORMAT.addField(ff);
        
        ff = FieldFormat.create(FIELD_COMMENT, 'S', Lres.get().getString("comment"), "");
        FORMAT.addField(ff);
    }
}

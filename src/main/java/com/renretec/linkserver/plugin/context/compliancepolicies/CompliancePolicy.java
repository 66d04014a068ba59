/*
 * Describes a compliance policy record and checks configuration text against its rules. Static
 * blocks fill the table formats when the class loads: the policy record, the rule table, the
 * per-violation output table, a device-level violation table and a one-field parameter table.
 * checkViolations walks the rule table and sends each rule to a whole-file or a line-by-line check
 * according to its mode. Every check evaluates the rule's expression with the tested text in the
 * parameter field. A rule is violated where its expression is false, and each violation becomes
 * one output record.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

public class CompliancePolicy extends AggreGateBean
{
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_RULES = "rules";
    public static final String FIELD_SEVERITY = "severity";
    
    public static TableFormat FORMAT = new TableFormat(1, 1);
    
    public static final String VF_RULE_RULE = "rule";
    public static final String VF_RULE_SEVERITY = "severity";
    public static final String VF_RULE_MODE = "mode";
    public static final String VF_RULE_EXPRESSION = "expression";
    
    public static final Integer RULE_MODE_FILE = 0;
    public static final Integer RULE_MODE_LINE = 1;
    
    public static TableFormat VFT_RULE = new TableFormat();
    
    public static final String FOF_POLICY_DESCRIPTION = "policyDescription";
    public static final String FOF_POLICY_VIOLATION_RULE = "rule";
    public static final String FOF_POLICY_VIOLATION_RULE_SEVERITY = "severity";
    public static final String FOF_POLICY_VIOLATION_RULE_EXPRESSION = "expression";
    public static final String FOF_POLICY_VIOLATION_LINE_NUMBER = "lineNumber";
    
    public static TableFormat FOFT_POLICY_VIOLATIONS = new TableFormat();
    
    public static final String VF_POLICY_VIOLATION_DEVICE = "device";
    public static final String VF_POLICY_VIOLATION_RULE = "rule";
    public static final String VF_POLICY_VIOLATION_RULE_SEVERITY = "severity";
    
    public static TableFormat VFT_POLICY_VIOLATIONS = new TableFormat();
    
    public static String FIF_RULE_PARAMETER = "X";
    public static TableFormat FIFT_RULE_PARAMETER = new TableFormat(1, 1);
    
    CompliancePolicy()
    {
        super(FORMAT);
    }
    
    static
    {
        FieldFormat field = FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("name"), "");
        field.setHelp(Cres.get().getString("conNameChangeWarning"));
        field.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
        field.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        FORMAT.addField(field);
        
        field = FieldFormat.create(FIELD_DESCRIPTION, 'S', Lres.get().getString("description"), "");
        FORMAT.addField(field);
        
        // Severity choices come from EventLevel with a default of 3; every severity field below
        // repeats this same default.
        field = FieldFormat.create(FIELD_SEVERITY, 'I', Lres.get().getString("severity"));
        field.setSelectionValues(EventLevel.getSelectionValues());
        field.setDefault(3);
        FORMAT.addField(field);
    }
    
    static
    {
        FieldFormat field = FieldFormat.create(VF_RULE_RULE, 'S', Lres.get().getString("rule"), "");
        // Rule name is the key field, and the TableKeyFieldsValidator added at the end of this
        // block checks the rule table against it.
        field.setKeyField(true);
        field.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
        VFT_RULE.addField(field);
        
        field = FieldFormat.create(VF_RULE_SEVERITY, 'I', Lres.get().getString("severity"));
        field.setSelectionValues(EventLevel.getSelectionValues());
        field.setDefault(3);
        VFT_RULE.addField(field);
        
        // Mode defaults to RULE_MODE_FILE, so a rule whose mode is never changed is evaluated once
        // against the whole text.
        field = FieldFormat.create(VF_RULE_MODE, 'I', Lres.get().getString("mode"), RULE_MODE_FILE);
        field.addSelectionValue(RULE_MODE_FILE, Lres.get().getString("modeFile"));
        field.addSelectionValue(RULE_MODE_LINE, Lres.get().getString("modeLine"));
        VFT_RULE.addField(field);
        
        field = FieldFormat.create(VF_RULE_EXPRESSION, 'S', Lres.get().getString("expression"), "");
        // The expression must yield a boolean, read by doesLineViolate as true for compliant text.
        field.setEditor("expression");
        VFT_RULE.addField(field);
        
        VFT_RULE.addTableValidator(new TableKeyFieldsValidator());
    }
    
    static
    {
        // Output format for checkViolations: one record per violation, copying the policy
        // description and the rule's name, severity and expression.
        FieldFormat policyViolationField = FieldFormat.create(FOF_POLICY_DESCRIPTION, 'S', Lres.get().getString("policyDescription"));
        FOFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        policyViolationField = FieldFormat.create(FOF_POLICY_VIOLATION_RULE, 'S', Lres.get().getString("rule"));
        FOFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        policyViolationField = FieldFormat.create(FOF_POLICY_VIOLATION_RULE_SEVERITY, 'I', Lres.get().getString("severity"));
        policyViolationField.setSelectionValues(EventLevel.getSelectionValues());
        policyViolationField.setDefault(3);
        FOFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        policyViolationField = FieldFormat.create(FOF_POLICY_VIOLATION_RULE_EXPRESSION, 'S', Lres.get().getString("expression"));
        FOFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        // Line number defaults to null; whole-file violations store null here, while line
        // violations store a line number counted from 1.
        policyViolationField = FieldFormat.create(FOF_POLICY_VIOLATION_LINE_NUMBER, 'I', Lres.get().getString("lineNumber"), (Integer) null, true);
        FOFT_POLICY_VIOLATIONS.addField(policyViolationField);
    }
    
    static
    {
        // Per-device violation layout with device, rule and severity; checkViolations does not
        // fill this table.
        FieldFormat policyViolationField = FieldFormat.create(VF_POLICY_VIOLATION_DEVICE, 'S', Lres.get().getString("device"));
        VFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        policyViolationField = FieldFormat.create(VF_POLICY_VIOLATION_RULE, 'S', Lres.get().getString("rule"));
        VFT_POLICY_VIOLATIONS.addField(policyViolationField);
        
        policyViolationField = FieldFormat.create(VF_POLICY_VIOLATION_RULE_SEVERITY, 'I', Lres.get().getString("severity"));
        policyViolationField.setSelectionValues(EventLevel.getSelectionValues());
        policyViolationField.setDefault(3);
        VFT_POLICY_VIOLATIONS.addField(policyViolationField);
    }
    
    static
    {
        // A single string field that carries the tested text, either a whole file or one line,
        // into each expression evaluation.
        FIFT_RULE_PARAMETER.addField(FieldFormat.create(FIF_RULE_PARAMETER, 'S'));
    }
    
    public static DataTable checkViolations(Context con, CallerController caller, String policyDescription, DataTable rulesTable, String file) throws SyntaxErrorException, EvaluationException
    {
        if (rulesTable.getRecordCount() < 1)
        {
            return null;
        }
        
        DataTable violations = new DataTable(FOFT_POLICY_VIOLATIONS);
        
        for (DataRecord rec : rulesTable)
        {
            LinkedList<Integer> lineNumbers = getViolatedLine(con, caller, rec, file);
            
            for (Integer i : lineNumbers)
            {
                DataRecord vrec = violations.addRecord();
                vrec.setValue(FOF_POLICY_DESCRIPTION, policyDescription);
                vrec.setValue(FOF_POLICY_VIOLATION_RULE, rec.getString(VF_RULE_RULE));
                vrec.setValue(FOF_POLICY_VIOLATION_RULE_SEVERITY, rec.getInt(VF_RULE_SEVERITY));
                vrec.setValue(FOF_POLICY_VIOLATION_RULE_EXPRESSION, rec.getString(VF_RULE_EXPRESSION));
                // 0 is the whole-file marker from checkWholeFile, and it is stored as null because
                // real line numbers start at 1.
                vrec.setValue(FOF_POLICY_VIOLATION_LINE_NUMBER, i == 0 ? null : i);
            }
        }
        
        return violations.getRecordCount() > 0 ? violations : null;
    }
    
    private static LinkedList<Integer> getViolatedLine(Context con, CallerController caller, DataRecord rec, String file) throws SyntaxErrorException, EvaluationException
    {
        // mode is a primitive int, so the comparisons with the Integer constants unbox them and
        // compare values, not references.
        int mode = rec.getInt(VF_RULE_MODE);
        if (mode == RULE_MODE_FILE)
        {
            return checkWholeFile(con, caller, rec.getString(VF_RULE_EXPRESSION), file);
        }
        else if (mode == RULE_MODE_LINE)
        {
            return checkFileByLine(con, caller, rec.getString(VF_RULE_EXPRESSION), file);
        }
        
        // Any mode other than 0 or 1 stops the whole checkViolations call with this exception.
        throw new EvaluationException("Unknown compliance policy rule mode: " + mode);
    }
    
    /**
     * Evaluates the expression once on the full text and reports at most one hit, as line number
     * 0; an empty file is still evaluated.
     */
    private static LinkedList<Integer> checkWholeFile(Context con, CallerController caller, String expression, String file) throws SyntaxErrorException, EvaluationException
    {
        LinkedList<Integer> lineNumbers = new LinkedList<Integer>();
        
        if (doesLineViolate(con, caller, expression, file))
        {
            lineNumbers.addLast(0);
        }
        
        return lineNumbers;
    }
    
    /**
     * Evaluates the expression on each line with its terminator stripped, since readLine splits on
     * line feed, carriage return or both. Lines are numbered from 1 and hits are listed in
     * ascending order. An empty file yields no lines and so no hits, unlike whole-file mode.
     */
    private static LinkedList<Integer> checkFileByLine(Context con, CallerController caller, String expression, String file) throws SyntaxErrorException, EvaluationException
    {
        BufferedReader reader = new BufferedReader(new StringReader(file));
        LinkedList<Integer> lineNumbers = new LinkedList<Integer>();
        
        String line;
        int i = 1;
        
        try
        {
            while ((line = reader.readLine()) != null)
            {
                if (doesLineViolate(con, caller, expression, line))
                {
                    lineNumbers.addLast(i);
                }
                // The counter advances on every line, compliant or not, so reported numbers match
                // positions in the text.
                i++;
            }
        }
        catch (IOException ex)
        {
            // Ignore
        }
        finally
        {
            try
            {
                reader.close();
            }
            catch (IOException ex)
            {
                // Ignore
            }
        }
        
        return lineNumbers;
    }
    
    private static boolean doesLineViolate(Context con, CallerController caller, String expression, String line) throws SyntaxErrorException, EvaluationException
    {
        // A fresh one-record parameter table on each call gives the expression the tested text
        // through the FIF_RULE_PARAMETER field.
        DataTable params = new DataTable(FIFT_RULE_PARAMETER);
        params.addRecord().setValue(FIF_RULE_PARAMETER, line);
        
        // With no context, the evaluator gets neither a context nor a context manager; the caller
        // is passed through unchanged.
        Evaluator eval = new Evaluator(con != null ? con.getContextManager() : null, con, params, caller);
        boolean result = eval.evaluateToBoolean(new Expression(expression));
        
        // The result is inverted: true means the text complies, so a violation is reported only
        // when the expression is false.
        return !result;
    }
}

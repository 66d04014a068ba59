/*
 * Child context for one compliance policy. Setup declares the childInfo settings variable, a rules
 * variable that only managers may write, configure and delete actions, and an icon. Callers later
 * pass in a device context and a configuration text. The rules are read with the context manager's
 * own controller and handed, with the policy's description, to CompliancePolicy.checkViolations.
 * Parse and evaluation failures come back as ContextException with their message kept.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.context.EditableChildContext;

/**
 * One compliance policy: its settings (name, description, severity) in the "childInfo" variable
 * and its rules in the "rules" variable. A configuration text is checked against the rules by
 * checkViolations.
 */
public class CompliancePolicyContext extends EditableChildContext
{
  public static final String V_RULES = "rules";
  
  public CompliancePolicyContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // The format supplies the severity field that getSeverityLevel later reads from childInfo.
    addChildInfoVariable(CompliancePolicy.FORMAT, false);
    
    VariableDefinition vd = new VariableDefinition(V_RULES, CompliancePolicy.VFT_RULE, true, true, Lres.get().getString("rules"), "default");
    // Only the write permissions are set here; reading follows the definition's defaults.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    addConfigureAction(true);
    addDeleteAction();
    
    setIconId("st_compliance_policy");
  }
  
  /**
   * Checks the text (a device configuration) against the rules of this policy for the device
   * context con. Returns the violations in CompliancePolicy.FOFT_POLICY_VIOLATIONS, or null when
   * there are none. A rule whose expression cannot be parsed or evaluated fails the check.
   */
  public DataTable checkViolations(Context con, CallerController caller, String file) throws ContextException
  {
    // The rules are read with the context manager's controller; the caller's controller is used
    // only inside the check itself.
    DataTable rules = getVariable(V_RULES, getContextManager().getCallerController());
    
    try
    {
      return CompliancePolicy.checkViolations(con, caller, getDescription(), rules, file);
    }
    catch (SyntaxErrorException ex)
    {
      // Both failure kinds keep their message and cause, so callers only need to handle
      // ContextException.
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (EvaluationException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Event level of the violations of this policy: its severity setting.
   */
  public int getSeverityLevel() throws ContextException
  {
    // Reads the first record of childInfo. No range check is made here, so the result is whatever
    // int the severity field holds.
    return getVariable("childInfo", getContextManager().getCallerController()).rec().getInt(CompliancePolicy.FIELD_SEVERITY);
  }
}

/*
 * Defines the container context that holds compliance policy children, each stored in
 * CompliancePolicy.FORMAT and built as a CompliancePolicyContext. The base class creates children
 * through buildChild, and setupMyself adds the actions, grouping, icon and help entry after the
 * base setup has run.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

public class CompliancePoliciesContext extends EditableChildrenContext
{
    public static final String CTX_COMPLIANCE_POLICIES = "compliance_policies";
    
    public CompliancePoliciesContext()
    {
        super(CTX_COMPLIANCE_POLICIES, Lres.get().getString("compliancePolicy"), CompliancePolicyContext.class, CompliancePolicy.FORMAT);
        setDescription(Lres.get().getString("compliancePolicies"));
    }
    
    /**
     * Ignores readOnly and type, so every child, whatever its stored settings, is a plain
     * CompliancePolicyContext named cname.
     */
    protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
    {
        return new CompliancePolicyContext(cname);
    }

    @Override
    public void setupMyself() throws ContextException
    {
        super.setupMyself();
        // The configure action, limited to manager permissions, is added only when the parent's
        // name equals the empty string; other instances get only the create, grouping, icon and
        // help entries below.
        if (getParent().getName().equals(""))
        {
            String description = Cres.get().getString("configure");
            String header = Cres.get().getString("configuration");
            EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
            configureOp.setIcon("cm_properties");
            configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
            addActionDefinition(configureOp);
        }
        
        addCreateAction(true);
        allowGrouping(Lres.get().getString("compliancePolicyGroups"));
        setIconId("st_compliance_policies");
        addHelpAction("nm_conref_compliance_policies");
    }
}

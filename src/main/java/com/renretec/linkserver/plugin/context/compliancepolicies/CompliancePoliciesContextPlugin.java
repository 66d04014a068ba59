/*
 * Plugs compliance policies into the server at three points. initialize registers a default
 * permission for the policies path, install(ServerContext) gives each user context a builder that
 * adds and removes that user's policies container, and install(ContextManager) creates the
 * aggregation contexts under the root and lists them there as visible. Each install override does
 * its own work before handing off to the base class.
 */
package com.renretec.linkserver.plugin.context.compliancepolicies;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RootContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

public class CompliancePoliciesContextPlugin extends AbstractContextPlugin
{
    public static final String ID = "com.renretec.linkserver.plugin.context.compliancepolicies";
    
    public CompliancePoliciesContextPlugin()
    {
        super(Lres.get().getString("compliancePolicies"));
    }
    
    @Override
    public void initialize() throws PluginException
    {
        super.initialize();
        // The path is built with "%" in place of a user name, the same path the container builder
        // below is registered for.
        Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.compliancePoliciesContextPath("%"), Lres.get().getString("compliancePolicies"), true, true));
    }
    
    @Override
    public void install(ServerContext context) throws ContextException, PluginException
    {
        // Only user contexts get the builder; any other server context goes straight to the base
        // install.
        if (context instanceof UserContext)
        {
            UserContext uc = ((UserContext) context);
            uc.registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.compliancePoliciesContextPath("%"))
            {
                public void buildImpl(UserContext context) throws ContextException
                {
                    context.addChild(new CompliancePoliciesContext());
                    // The visible entry is registered by a full path that includes this user's
                    // name, while dismantleImpl removes it by the bare context name.
                    context.addVisibleChild(ContextUtils.compliancePoliciesContextPath(context.getName()));
                }
                
                public void dismantleImpl(UserContext context) throws ContextException
                {
                    // Visibility is dropped before the child itself is removed, which is the
                    // reverse of the order in buildImpl.
                    context.removeVisibleChild(CompliancePoliciesContext.CTX_COMPLIANCE_POLICIES, false);
                    context.removeChild(CompliancePoliciesContext.CTX_COMPLIANCE_POLICIES);
                }
            });
        }
        
        super.install(context);
    }
    
    @Override
    public void install(ContextManager cm) throws ContextException, PluginException
    {
        // The aggregation contexts are created first, then the root lists CTX_COMPLIANCE_POLICIES
        // among its visible children, and the base install runs last.
        ServerContextUtils.createAggregationContexts(cm.getRoot(), CompliancePoliciesContext.CTX_COMPLIANCE_POLICIES, Lres.get().getString("compliancePolicies"), 100, "st_compliance_policies", "nm_compliance_policies", Lres.get().getString("compliancePolicyGroups"), new String[0]);
        
        // The cast requires the manager's root to be a RootContext; any other root type fails here
        // with ClassCastException.
        RootContext root = (RootContext) cm.getRoot();
        root.addVisibleChild(CompliancePoliciesContext.CTX_COMPLIANCE_POLICIES);
        
        super.install(cm);
    }
}

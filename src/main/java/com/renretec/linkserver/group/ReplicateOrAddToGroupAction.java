/*
 * Defines a server action that asks for drag-and-drop source contexts and then works on the group
 * it is defined in. If there is exactly one source and it is already a visible child of that
 * group, the action is redirected to a ReplicateAction. Otherwise the group's "add" function is
 * called once for each source. The outer definition holds a toChildren flag, and the nested
 * implementation reads it back by casting getActionDefinition() and passes it to the
 * ReplicateAction it builds.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.ReplicateAction;

import java.util.List;

public class ReplicateOrAddToGroupAction extends ServerActionDefinition
{
    /**
     * Passed as the third argument of ReplicateAction, but only on the replication branch; the
     * two-argument constructor sets it to false.
     */
    private boolean toChildren;
    
    public ReplicateOrAddToGroupAction(String name, String description)
    {
        this(name, description, false);
    }
    
    public ReplicateOrAddToGroupAction(String name, String description, boolean toChildren)
    {
        // Only the implementation class is registered here, so execute() has to get this
        // definition back through getActionDefinition().
        super(name, description, ReplicateOrAddToGroupActionImpl.class);
        
        setToChildren(toChildren);
    }
    
    public static class ReplicateOrAddToGroupActionImpl extends ServerAction
    {
        @Override
        public ActionResult execute(ServerActionInput parameters) throws ContextException
        {
            // The cast throws ClassCastException if this implementation is bound to a definition
            // of any other type.
            ReplicateOrAddToGroupAction def = (ReplicateOrAddToGroupAction) getActionDefinition();
            
            List<ServerContext> fromContexts = getProcessor().fetchDnDSourceContexts(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController(), getDefiningContext().getPath());
            
            // With no sources selected, nothing is added or replicated, and the action returns the
            // same null it returns on success.
            if (fromContexts.size() == 0)
                return null;
            
            ServerContext invokerContext = getDefiningContext();
            boolean isVisibleChild = false;
            
            // A single source that is already a visible member is replicated instead of being added again
            if (fromContexts.size() == 1)
            {
                // The scan compares paths and does not break on a match, so isVisibleChild turns
                // true when any visible child has the same path as the single source.
                Context<Context> parentContext = invokerContext;
                
                for (Context con : parentContext.getVisibleChildren(getCallerController()))
                {
                    if (con.getPath().equals(fromContexts.get(0).getPath()))
                        isVisibleChild = true;
                }
            }

            if (isVisibleChild)
            {
                // The replicate action reuses this definition's name, description and toChildren
                // flag, read straight from the field.
                ReplicateAction replicateAction = new ReplicateAction(def.getName(), def.getDescription(), def.toChildren);
                
                redirect(invokerContext, replicateAction, parameters);
            } else
            {
                // With two or more sources the membership check is skipped, so every source goes
                // through "add", each one in its own one-element argument array.
                for (Context con : fromContexts)
                {
                    invokerContext.callFunction("add", getCallerController(), new Object[] {con.getPath()});
                }
            }
            
            return null;
        }
    }

    public void setToChildren(boolean toChildren)
    {
        this.toChildren = toChildren;
    }
    
    public boolean isToChildren()
    {
        return toChildren;
    }
}

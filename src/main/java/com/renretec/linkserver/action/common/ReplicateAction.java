/*
 * Copies configuration from a context chosen by the user to the defining context or to its visible
 * children. execute fetches the source, builds a recipients table, asks the source for its copy
 * data through "getCopyData", lets the user edit that data, and then calls "copy" or
 * "copyToChildren" on the defining context and shows the results. The toChildren flag selects the
 * recipients, title, help id, icon and target function.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

import java.util.Iterator;

/**
 * Replication dialog, used for replicating configuration from one resource to another.
 */
public class ReplicateAction extends ServerActionDefinition
{
  /**
   * Read directly by ReplicateActionImpl through the definition, so it decides the behaviour of
   * every run of this action.
   */
  private boolean toChildren;
  
  public ReplicateAction(String name, String description, boolean toChildren)
  {
    super(name, description, ReplicateActionImpl.class);
    setToChildren(toChildren);
    setIcon(toChildren ? "cm_replicate_to_children" : "cm_replicate");
  }
  
  /**
   * Defaults to replicating into the defining context only.
   */
  public ReplicateAction(String name, String description)
  {
    this(name, description, false);
  }

  public static class ReplicateActionImpl extends ServerAction
  {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      // Assumes the action was instantiated from a ReplicateAction definition, because the flag
      // and description are read from it.
      ReplicateAction def = (ReplicateAction) getActionDefinition();
      Context fromContext = getProcessor().fetchDnDSourceContext(Cres.get().getString("conSelectSource"), getActionDefinition(), parameters, getCallerController(), getDefiningContext().getPath());
      
      // Null means the user picked no source, so nothing is copied.
      if (fromContext == null)
        return null;
      
      DataTable copyData = null;
      Context<ServerContext> invokerContext = getDefiningContext();
      // One row per recipient path, in the format defined by AbstractContext for getCopyData
      // recipients.
      DataTable recipients = new DataTable(AbstractContext.FIFT_GET_COPY_DATA_RECIPIENTS);
      
      if (def.toChildren)
      {
        for (Iterator iterator = invokerContext.getVisibleChildren(getCallerController()).iterator(); iterator.hasNext();)
        {
          // Children are cast to ServerContext; only their paths are used.
          Context child = (ServerContext) iterator.next();
          recipients.addRecord().addString(child.getPath());
        }
        
      }
      else
      {
        recipients.addRecord().addString(invokerContext.getPath());
      }

      copyData = fromContext.callFunction("getCopyData", getCallerController(), new Object[] { null, recipients });
      
      String title = def.toChildren ? Lsres.get().getString("conReplicateConfigToChildren") : Lsres.get().getString("conReplicateConfig");
      String helpId = def.toChildren ? "ls_actions_replicate_to_children" : "ls_actions_replicate";
      
      // The user can adjust the copy data before it is applied; null (cancel) stops before any
      // copying.
      DataTable finalCopyData = getProcessor().editData(title, copyData, false, false, "cm_replicate", helpId, Cres.get().getString("replicateSettingsHelp"), null);
      
      if (finalCopyData == null)
        return null;
      
      DataTable replicationResults = null; 
      
      replicationResults = invokerContext.callFunction(def.toChildren ? "copyToChildren" : "copy", getCallerController(), finalCopyData);
      
      // Results are shown under the definition's description.
      getProcessor().editData(def.getDescription(), replicationResults, false, true);
      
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

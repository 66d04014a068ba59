/*
 * Extends the installable context with a list of "propagated" actions and an optional owning user
 * context. Each propagated action is registered as a normal action and also kept in its own list.
 * The list is exposed as a read-only variable, filtered per caller by permissions. It also adds a
 * function that copies data to the mapped children visible to the caller.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.user.UserContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class MappedChildrenContext<C extends ServerContext> extends InstallableContext<C>
{
  /**
   * Synchronised so that definitions can be added while other threads build per-caller views.
   */
  private final List<ServerActionDefinition> propagatedActionDefinitions = Collections.synchronizedList(new LinkedList<ServerActionDefinition>());

  private final UserContext userContext;

  public MappedChildrenContext(UserContext userContext, String name, Logger installationLogger)
  {
    // Copying is disabled (false). The user's caller controller becomes the evaluation caller, or
    // null when there is no user context.
    super(name, false, installationLogger, userContext != null ? userContext.getCallerController() : null);

    this.userContext = userContext;
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    addVariableDefinition(new VariableDefinition("propagatedActions", ACTION_DEF_FORMAT, true, false, Lsres.get().getString("acPropagatedActionList")));

    // Marks the context as dynamic after its variables are registered.
    setDynamic(true);
  }

  public DataTable getVpropagatedActions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable ans = new DataTable(def.getFormat());

    for (ServerActionDefinition adef : getPropagatedActionDefinitions(caller))
    {
      ans.addRecord(actDefToDataRecord(adef));
    }

    return ans;
  }

  /**
   * A definition's own permissions are checked when it has them; otherwise this context's
   * permissions are checked. Definitions the caller may not use are left out of the returned copy.
   */
  public List<ServerActionDefinition> getPropagatedActionDefinitions(CallerController caller)
  {
    List<ServerActionDefinition> list = new LinkedList<ServerActionDefinition>();

    for (ServerActionDefinition d : propagatedActionDefinitions)
    {
      if (!checkPermissions(d.getPermissions() != null ? d.getPermissions() : getPermissions(), caller, this))
      {
        continue;
      }

      list.add(d);
    }

    return list;
  }

  public List<ActionDefinition> getPropagatedActionDefinitions()
  {
    return getActionDefinitions((CallerController)null);
  }

  /**
   * Registers the definition as an ordinary action first, then records it as propagated.
   */
  protected void addPropagatedActionDefinition(ServerActionDefinition def)
  {
    addActionDefinition(def);

    propagatedActionDefinitions.add(def);
  }

  public boolean isMapped()
  {
    return true;
  }

  @Override
  public UserContext getUserContext()
  {
    return userContext;
  }

  /**
   * Gets the children through getMappedChildren with the calling caller, so the copy reaches only
   * children that caller can obtain.
   */
  public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    List<C> children = getMappedChildren(caller);

    return copyTo(def, caller, request, parameters, children);
  }
}

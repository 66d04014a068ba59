/*
 * Holds the ordered list of autorun entries, creating each child as an AutorunActionContext named
 * by the child name. The constructor fixes the context name "autorun" and the AutorunAction table
 * format, and turns concurrent child handling off. setupMyself adds two actions, one that runs
 * ExecuteAutorunActions over the children and a default "add" action. It also enables grouping
 * through AutorunGroupsContext and replaces automatic sorting with manual reordering.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AutorunActionsContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

public class AutorunActionsContext extends EditableChildrenContext implements AutorunActionsContextConstants
{
  public AutorunActionsContext()
  {
    super("autorun", Lsres.get().getString("autorunAutorunAction"), AutorunActionContext.class, AutorunAction.FORMAT);
    setChildrenConcurrencyEnabled(false);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    setDescription(Cres.get().getString("autorun"));

    addActionDefinition(new ServerActionDefinition("autorun", Lsres.get().getString("autorunInitiateAutorun"), ExecuteAutorunActions.class));
    addActionDefinition(constructCreateActionDefinition("add"));

    allowGrouping(Lsres.get().getString("autorunGroups"));
    // Sorting is off and reordering is on, so children stay in the order the user arranges rather
    // than being re-sorted.
    setChildrenSortingEnabled(false);
	setChildrenReorderable(true);

    setIconId("st_autoruns");
    addHelpAction("ls_conref_autorun_action");
  }

  private ServerActionDefinition constructCreateActionDefinition(String name)
  {
    // This action accepts any context type, is the default action, and needs manager permissions.
    ServerActionDefinition create = new ServerActionDefinition(name, AddToAutorunAction.class);

    create.setIcon("cm_create");
    create.setDescription(Lsres.get().getString("autorunAddToAutorun"));
    create.setAcceptedContextTypes(new String[]{"*"});
    create.setDefault(true);
    create.setPermissions(ServerPermissionChecker.getManagerPermissions());

    return create;
  }

  @Override
  protected GroupsContext buildGroupsContext(String name, String description, UserContext userContext)
  {
    return new AutorunGroupsContext(userContext, name, description, getChildType());
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // The readOnly and type arguments are ignored: every child becomes a writable
    // AutorunActionContext named cname.
    return new AutorunActionContext(cname);
  }
}

/*
 * Builds child groups that each hold autorun members of the member type passed to the constructor.
 * When a child group is set up, it also gains an "autorun" server action run by
 * ExecuteAutorunActions. The groups context below takes care of storing and naming the children.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

/**
 * Groups of autorun entries. Each group can run the autorun entries it holds, in their order,
 * like the autorun container does for all of them.
 */
public class AutorunGroupsContext extends GroupsContext
{
  private final UserContext userContext;
  private final String memberType;
  
  public AutorunGroupsContext(UserContext userContext, String name, String description, String memberType)
  {
    super(userContext, name, description, null, memberType);
    // Both are kept again here because buildChild needs them for every new group it makes.
    this.userContext = userContext;
    this.memberType = memberType;
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // The readOnly and type arguments are not used. Every child is a DefaultGroupContext of this
    // container's member type, made as an anonymous subclass so that its setup can be extended.
    return new DefaultGroupContext(userContext, cname, memberType, null, null)
    {
      @Override
      public void setupMyself() throws ContextException
      {
        super.setupMyself();
        // This runs after the base setup has finished. The action id is "autorun" and its label
        // comes from the server message bundle.
        addActionDefinition(new ServerActionDefinition("autorun", Lsres.get().getString("autorunInitiateAutorun"), ExecuteAutorunActions.class));
      }
    };
  }
}

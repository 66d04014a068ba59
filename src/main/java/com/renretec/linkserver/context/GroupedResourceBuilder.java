/*
 * Subclasses create the context in buildContext; build calls it first and then, through the
 * GroupManager singleton, finds the groups node of the new context's container, looks the group up
 * by name there, creates it when it is absent and adds the context's path as a member. The group
 * is stored by init, which both constructors call right after the superclass is set up, so build
 * always sees the value given at construction.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;

/**
 * Builds a resource and, when a group is given, adds it to that group in the container's groups
 * node.
 */
public abstract class GroupedResourceBuilder extends DefaultResourceBuilder
{
  /**
   * Null keeps every built context ungrouped; it is set only through init.
   */
  private Group group;
  
  public GroupedResourceBuilder(String contextPattern, String name, String typeDescription, String category,
      String description, Group group, boolean autoCreate)
  {
    super(contextPattern, name, typeDescription, category, description, autoCreate);
    init(group);
  }
  
  public GroupedResourceBuilder(String contextPattern, String name, String typeDescription, String category,
      String subcategory, String description, Group group, boolean autoCreate)
  {
    super(contextPattern, name, typeDescription, category, subcategory, description, autoCreate);
    init(group);
  }
  
  /**
   * Called from the constructors, so a subclass overriding it runs before the subclass's own field
   * initializers have run.
   */
  protected void init(Group aGroup)
  {
    this.group = aGroup;
  }
  
  @Override
  public void build(String username) throws ContextException
  {
    EditableChildContext context = buildContext(username);

    // Without a group, or when the container has no groups node, the built context is left
    // ungrouped.
    if (group == null)
      return;

    GroupManager groupManager = GroupManager.get();
    GroupsContext groupsContext = groupManager.getGroupsContext(context.getContainer());

    if (groupsContext == null)
      return;

    // The group is found by name, so a different Group object with the same name joins the group
    // that already exists.
    DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(groupsContext, group.getName());

    // The group is created on first use, so later builds with the same group name reuse it.
    if (defaultGroupContext == null)
    {
      defaultGroupContext = groupManager.create(groupsContext, group);
    }

    groupManager.addMember(defaultGroupContext, context.getPath());
  }
  
  public abstract EditableChildContext buildContext(String username) throws ContextException;
}

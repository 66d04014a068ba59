/*
 * Carries out group administration by calling context functions. create feeds the groups
 * container's "create" function, delete calls the parent's "delete", and member changes call the
 * group's own "add" and "remove". Lookups walk the context tree by child name or by member type.
 * Every call uses the caller controller that Server.getCallerController returns at that moment,
 * and the single eager instance holds no state of its own.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * Creates, finds and deletes groups and changes their members. There is one shared instance. All
 * work goes through the functions of the group contexts and their containers, called with the
 * server caller controller.
 */
public class GroupManager {
	
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static final GroupManager INSTANCE = new GroupManager();
	
	private GroupManager() {
	}
	
	public static GroupManager get() {
		return INSTANCE;
	}
	
	/**
	 * Creates the group through the container's "create" function, fed with the group bean in
	 * Group.FORMAT, and returns the new group context. Properties the bean leaves unset take the
	 * defaults of their fields (for example an empty validity expression).
	 */
	public DefaultGroupContext create(GroupsContext groupsContext, Group group) throws ContextException {
		DataTable data = group.toDataTable();
		
		DataRecord rec = data.rec();
		for (FieldFormat ff : data.getFormat()) {
			// For example, a non-nullable field the bean left null gets a copy of its default,
			// while a nullable field that is null stays null. Fields that have values are never
			// changed.
			if (rec.getValue(ff.getName()) == null && !ff.isNullable()) {
				rec.setValue(ff.getName(), ff.getDefaultValueCopy());
			}
		}
		
		// The function's result is ignored and the new group is found again by name below, so a
		// create that leaves no child of that name returns null.
		groupsContext.callFunction("create", getCallerController(), data);
		
		return getGroupContext(groupsContext, group.getName());
	}
	
	/**
	 * Removes the group context through the "delete" function of its container.
	 */
	public void delete(DefaultGroupContext group) throws ContextException {
		// The container is the group's parent context, and it receives the group name as the
		// single argument.
		Context container = group.getParent();
		
		if (container == null) {
			throw new ContextException("Group has no container: " + group.getPath());
		}
		
		container.callFunction("delete", getCallerController(), new Object[] { group.getName() });
	}
	
	/**
	 * Adds the context at memberPath (a plain member or a nested group) through the group's "add"
	 * function. A path that is already a member is accepted without a second add.
	 */
	public void addMember(DefaultGroupContext group, String memberPath) throws ContextException {
		// The path goes to the function unchanged as its only argument.
		group.callFunction("add", getCallerController(), new Object[] { memberPath });
	}
	
	/**
	 * Removes a static member through the group's "remove" function.
	 */
	public void removeMember(DefaultGroupContext group, String memberPath) throws ContextException {
		group.callFunction("remove", getCallerController(), new Object[] { memberPath });
	}
	
	/**
	 * The groups context of a container, a sibling under the container's parent: the one named
	 * after the container (see EditableChildrenContext.getGroupsContextName), otherwise one whose
	 * groups take members of the container's child type (as a user's "devgroups" does for the
	 * user's devices). Null when the container has no groups context.
	 */
	public GroupsContext getGroupsContext(EditableChildrenContext container) {
		Context parent = container.getParent();
		
		if (parent == null) {
			return null;
		}
		
		// The named sibling wins even when another sibling's member type also matches.
		Context named = parent.getChild(container.getGroupsContextName(), getCallerController());
		
		if (named instanceof GroupsContext) {
			return (GroupsContext) named;
		}
		
		// Otherwise the first GroupsContext among the parent's children, in the order getChildren
		// returns them, whose member type equals the container's child type is taken.
		for (Object child : parent.getChildren(getCallerController())) {
			if (child instanceof GroupsContext && Util.equals(((GroupsContext) child).getGroupMemberType(), container.getChildType())) {
				return (GroupsContext) child;
			}
		}
		
		return null;
	}
	
	/**
	 * The group of the given name in the groups context, or null when there is none.
	 */
	public DefaultGroupContext getGroupContext(GroupsContext groupsContext, String groupName) {
		// A child of that name that is not a DefaultGroupContext also yields null.
		Context child = groupsContext.getChild(groupName, getCallerController());
		
		return child instanceof DefaultGroupContext ? (DefaultGroupContext) child : null;
	}
	
	/**
	 * Read from Server on every call, not cached.
	 */
	private CallerController getCallerController() {
		return Server.getCallerController();
	}
}

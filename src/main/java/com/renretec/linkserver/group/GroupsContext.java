/*
 * Editable container context whose children are DefaultGroupContext groups described by
 * Group.FORMAT. Each child it builds gets the same user context, member type and member container.
 * It also gets the defaultStatus held at the moment the child is built, so setDefaultStatus
 * affects only children built afterwards.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

public class GroupsContext extends EditableChildrenContext {
	private final UserContext userContext;
	private final String groupMemberType;
	private final EditableChildrenContext container;
	private GroupStatus defaultStatus;
	
	public GroupsContext(UserContext userContext, String name, String description, EditableChildrenContext container, String groupMemberType) {
		this(userContext, name, description, container, Cres.get().getString("group"), groupMemberType);
	}
	
	/**
	 * The member type is checked only after the base context has been built, and an invalid type
	 * throws IllegalArgumentException.
	 */
	public GroupsContext(UserContext userContext, String name, String description, EditableChildrenContext container, String objectName, String groupMemberType) {
		super(name, objectName, DefaultGroupContext.class, Group.FORMAT);
		this.userContext = userContext;
		this.container = container;
		
		setDescription(description);
		
		if (!ContextUtils.isValidContextType(groupMemberType)) {
			throw new IllegalArgumentException("Illegal groupMemberType: " + groupMemberType);
		}
		this.groupMemberType = groupMemberType;
	}
	
	@Override
	public void setupMyself() throws ContextException {
		// Copying is turned off before the base setup runs.
		setAllowMakeCopy(false);
		
		super.setupMyself();
		addCreateAction(false, null, "ls_groups_properties");
		setIconId("st_groups");
		
		addHelpAction("ls_conref_groups");
		
		// The context is marked non-dynamic only after the create and help actions have been
		// added.
		setDynamic(false);
	}
	
	@Override
	protected UserContext getUserContext() {
		return userContext;
	}
	
	protected String getGroupMemberType() {
		return groupMemberType;
	}
	
	public void setDefaultStatus(GroupStatus defaultStatus) {
		this.defaultStatus = defaultStatus;
	}
	
	@Override
	protected EditableChildContext buildChild(String cname, boolean readOnly, String type) {
		// cname names the new group; readOnly and type are not used, so every child is a
		// DefaultGroupContext.
		return new DefaultGroupContext(userContext, cname, groupMemberType, container, defaultStatus);
	}
}

/*
 * Action definition that removes one context from a fixed group by calling the group's "remove"
 * function. The definition stores the group and uses its path as the execution group.
 * RemoveFromGroupActionImpl reads the targetContext field from the input and passes it to that
 * function.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

public class RemoveFromGroupAction extends ServerActionDefinition {
	private final DefaultGroupContext groupContext;
	
	public RemoveFromGroupAction(String name, String description, DefaultGroupContext groupContext) {
		super(name, description, RemoveFromGroupActionImpl.class);
		
		// A null group is rejected here because the impl uses def.groupContext without a check.
		if (groupContext == null) {
			throw new IllegalArgumentException("Group context is null");
		}
		
		this.groupContext = groupContext;
		
		setExecutionGroup(groupContext.getPath());
	}
	
	public static class RemoveFromGroupActionImpl extends ServerAction {
		@Override
		public ActionResult execute(ServerActionInput parameters) throws ContextException {
			RemoveFromGroupAction def = (RemoveFromGroupAction) getActionDefinition();
			
			// Only input with exactly one record is handled; zero or several records return null
			// and nothing is removed.
			if (parameters.getData().getRecordCount() != 1) {
				return null;
			}
			
			String targetContext = parameters.getData().rec().getString("targetContext");
			
			def.groupContext.callFunction("remove", getCallerController(), new Object[] { targetContext });
			
			return null;
		}
		
	}
	
}

/*
 * Group action that creates a new context in the group's container and adds it as a member of the
 * group. The definition keeps the container. CreateAndAddToGroupActionImpl redirects to the
 * container's "create" action and turns the result into a CreateActionResult. It then passes the
 * created context's path to GroupManager.addMember.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionResult;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.CreateAction;
import com.renretec.linkserver.context.BaseServerContext;

public class CreateAndAddToGroupAction extends ServerActionDefinition {
	private BaseServerContext container;
	
	public CreateAndAddToGroupAction(BaseServerContext container) {
		super("create", Lsres.get().getString("grpCreateInGroup"), CreateAndAddToGroupActionImpl.class);
		setIcon("cm_create");
		this.container = container;
	}
	
	/**
	 * Returns true only when the master action gave a non-null result.
	 */
	public boolean shouldRunSlave(ActionResult masterResult) {
		return masterResult != null;
	}
	
	public static class CreateAndAddToGroupActionImpl extends ServerAction {
		@Override
		public ActionResult execute(ServerActionInput parameters) throws ContextException {
			DefaultGroupContext defaultGroupContext = (DefaultGroupContext) getDefiningContext();
			CreateAndAddToGroupAction def = (CreateAndAddToGroupAction) getActionDefinition();
			// The container's own create action does the work, with the same input.
			ActionResult result = redirect(def.container, def.container.getActionDefinition("create"), parameters);
			
			// With no result there is no created context to add, so the group is left as it was.
			if (result == null) {
				return null;
			}
			
			// The create action can return either a CreateActionResult or a CallFunctionResult; a
			// CallFunctionResult is converted against the container, and a null conversion skips
			// the add.
			CreateActionResult car = result instanceof CreateActionResult ? (CreateActionResult) result : CreateAction.convertCallFunctionResultToCreateActionResult(def.container, (CallFunctionResult) result, getCallerController());
			
			if (car == null) {
				return null;
			}
			
			GroupManager.get().addMember(defaultGroupContext, car.getCreatedContext().getPath());
			
			return null;
		}
	}
}

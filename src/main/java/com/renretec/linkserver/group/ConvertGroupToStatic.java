/*
 * Server action that makes a group's current members explicit. It adds each child now mapped to
 * the group through the group's "add" function, then sets the validity expression in childInfo to
 * an empty string.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;

import java.util.List;

public class ConvertGroupToStatic extends ServerAction {
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException {
		Context groupContext = getDefiningContext();
		List<Context> mappedChildren = groupContext.getMappedChildren(Server.getCallerController());
		
		for (Context member : mappedChildren) {
			groupContext.callFunction("add", getCallerController(), new Object[] { member.getPath() });
		}
		
		// Runs after every add, so the member list was read while the expression still selected
		// it.
		groupContext.setVariableField("childInfo", "validityExpression", "", getCallerController());
		
		return null;
	}
	
}

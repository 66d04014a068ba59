/*
 * Declares the per-caller life cycle of an action. initAction is called once; service is then
 * called repeatedly with the returned identifier, each call carrying the answer to the previously
 * returned command, until service returns null. destroyAll ends every action at once.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Runs the actions started by one caller (one client session or user). An action is started with
 * an action context of type C (what the server knows about it: its definition, the context it is
 * defined in, the caller) and is then stepped: each service call passes the client's response to
 * the previous command and returns the next command, or null once the action is finished.
 */
public interface ActionManager<C>
{
	/**
	 * Starts the action described by the action context with the given input and execution mode,
	 * and returns the identifier that getActionContext and service expect.
	 */
	ActionIdentifier initAction(C actionContext, ServerActionInput input, ActionExecutionMode mode) throws ContextException;
	
	/**
	 * The action context the action was started with, or null for an unknown (or finished and
	 * dropped) action.
	 */
	C getActionContext(ActionIdentifier actionId);
	
	/**
	 * @return the next command of the action, null when it is finished or unknown
	 */
	ActionCommand service(ActionIdentifier actionId, GenericActionResponse response) throws ContextException;
	
	/**
	 * Stops and forgets every action of this manager (the caller is gone).
	 */
	void destroyAll();
}

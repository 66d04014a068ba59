/*
 * Immutable pair of a variable definition and its synchronization handler; both are set once in
 * the constructor and returned unchanged by the getters.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;

/**
 * A setting published by a service together with the handler that synchronizes it, or null for the
 * handler of the setting's synchronization options.
 */
public class VariableDefinitionWithSynchronizationHandler {

	private final VariableDefinition variableDefinition;

	private final SynchronizationHandler synchronizationHandler;

	/**
	 * Neither argument is checked; a null handler is stored as null.
	 */
	public VariableDefinitionWithSynchronizationHandler(VariableDefinition variableDefinition, SynchronizationHandler synchronizationHandler) {
		this.variableDefinition = variableDefinition;
		this.synchronizationHandler = synchronizationHandler;
	}

	public VariableDefinition getVariableDefinition() {
		return variableDefinition;
	}

	public SynchronizationHandler getSynchronizationHandler() {
		return synchronizationHandler;
	}
}

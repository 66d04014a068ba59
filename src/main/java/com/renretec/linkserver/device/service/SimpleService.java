/*
 * Base of device services without a connection: synchronization start and finish do nothing.
 * Whether the service is enabled is read from a boolean field, named by the subclass, of a
 * settings variable the subclass also names.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.device.DeviceContext;

/**
 * Service without a connection or synchronization steps of its own. It is enabled by a boolean
 * field of its settings variable.
 */
public abstract class SimpleService extends AbstractService {

	public SimpleService(DeviceContext deviceContext, ServiceDefinition serviceDefinition) {
		super(deviceContext, serviceDefinition);
	}

	/**
	 * The enabled field of the service's settings variable, read as the context manager's caller.
	 */
	@Override
	public boolean isEnabled() {
		// Null, false or any value other than Boolean.TRUE in the field means disabled.
		return Boolean.TRUE.equals(getConnectionProperties(getServiceVariableName()).rec().getBoolean(getEnabledFieldName()));
	}

	/**
	 * The service's settings use the handlers of their synchronization options.
	 */
	@Override
	public void setupSynchronizationHandlers() {
	}

	@Override
	protected void innerStartSynchronization() {
	}

	@Override
	protected void innerFinishSynchronization() {
	}

	/**
	 * Name of the boolean field of the settings variable that enables the service.
	 */
	protected abstract String getEnabledFieldName();

	/**
	 * Name of the device variable holding the service's settings.
	 */
	protected abstract String getServiceVariableName();
}

/*
 * Base of device services that hold a connection. Subclasses tell whether the connection exists
 * and which settings variable and field enable them, and ensureConnection uses hasConnection and
 * connect to establish the connection on demand.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

/**
 * Service keeping a connection to the device. It is enabled by a boolean field of its settings
 * variable, and knows whether it is the only service of its driver.
 */
public abstract class ServiceWithStatus extends AbstractService {

	/**
	 * True if this service is the only one of its driver.
	 */
	protected boolean isAlone;

	public ServiceWithStatus(DeviceContext aDeviceContext, ServiceDefinition serviceDefinition, boolean isAlone) {
		super(aDeviceContext, serviceDefinition);
		this.isAlone = isAlone;
	}

	public boolean isAlone() {
		return isAlone;
	}

	/**
	 * The enabled field of the service's settings variable, read as the context manager's caller.
	 */
	@Override
	public boolean isEnabled() {
		// A missing or non-true value of the field counts as disabled, since only Boolean.TRUE
		// passes equals.
		return Boolean.TRUE.equals(getConnectionProperties(getServiceVariableName()).rec().getBoolean(getEnabledFieldName()));
	}

	/**
	 * The service's settings use the handlers of their synchronization options.
	 */
	@Override
	public void setupSynchronizationHandlers() {
	}

	/**
	 * Connects unless connected already.
	 * 
	 * @throws DisconnectionException if no connection can be had
	 */
	protected void ensureConnection() throws DisconnectionException {
		if (hasConnection()) {
			return;
		}

		try {
			connect();
		}
		catch (DisconnectionException ex) {
			// A DisconnectionException is rethrown as it is, so the broader DeviceException catch
			// below does not wrap it again.
			throw ex;
		}
		catch (DeviceException ex) {
			throw new DisconnectionException(Cres.get().getString("disconnected") + ": " + ex.getMessage(), ex);
		}

		// connect may return without error yet leave no connection, so the state is checked again
		// and reported as a disconnection.
		if (!hasConnection()) {
			throw new DisconnectionException(Cres.get().getString("disconnected"));
		}
	}

	protected abstract boolean hasConnection();

	/**
	 * Name of the boolean field of the settings variable that enables the service.
	 */
	protected abstract String getEnabledFieldName();

	/**
	 * Name of the device variable holding the service's settings.
	 */
	protected abstract String getServiceVariableName();
}

/*
 * Base implementation of Service that gives subclasses default no-op or empty answers for
 * connecting, assets, functions and writes, while keeping a ServiceStatus that tracks errors and
 * outages. Each synchronization cycle runs startSynchronization and then finishSynchronization.
 * Both return early while the service is disabled, and otherwise hand over to subclass hooks.
 * Subclasses report failures through handleException, which marks the status failed and starts an
 * outage. The status closes that outage at the end of a cycle whose operation reported no error.
 * The inner ServiceSynchronizationHandler turns the tri-state online value into a variable status.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractService implements Service {
	
	// note that there are two entities which keep information about the
	// status of the service: Service and ServiceStatus.
	// both entities expose a number of similar methods.
	
	private DeviceContext deviceContext;
	
	/**
	 * Kept raw; getDefinition returns it as ServiceDefinition<Service>, and getName,
	 * getDescription and getResultVariableName all read through it.
	 */
	protected ServiceDefinition definition;

	/**
	 * Created once in the constructor and used by the outage, online and error-reporting methods.
	 */
	protected ServiceStatus status;

	/**
	 * Wall-clock millis of the latest enabled start; left unchanged when startSynchronization
	 * returns early.
	 */
	protected long synchronizationStart;
	
	/**
	 *  This constructor doesn't call {@link AbstractService#setupDeviceContext}
	 */
	public AbstractService(DeviceContext aDeviceContext, ServiceDefinition serviceDefinition) {
		this.definition = serviceDefinition;
		
		// Must come before the status is created, because ServiceStatus(Service) asks this service
		// for its device context to build the outage; in the reverse order the outage would get a
		// null context.
		setDeviceContext(aDeviceContext);
		
		status = new ServiceStatus(this);
	}

	@Override
	public DeviceContext getDeviceContext() {
		return deviceContext;
	}

	// lifecycle of the service: on each synchronization, the startSynchronization and 
	// finishSynchronization methods are called. upon completion of sync, each service
	// can report its status
	@Override
	public void startSynchronization() {
		
		// isEnabled is left to subclasses; a disabled service neither stamps the start time nor
		// runs the hook.
		if (!isEnabled())
		{
			return;
		}
		
		synchronizationStart = System.currentTimeMillis();
		
		innerStartSynchronization();
	}

	/**
	 * Runs only for enabled services, after the start time is recorded.
	 */
	protected abstract void innerStartSynchronization();

	@Override
	public void finishSynchronization() {
		
		if (!isEnabled())
		{
			return;
		}
		
		// The status stops the current outage, firing its event, only if the last operation
		// recorded no error; this happens before the subclass hook runs.
		status.finishSynchronization();
		
		innerFinishSynchronization();
	}

	/**
	 * Runs only for enabled services, after the status has dealt with the outage.
	 */
	protected abstract void innerFinishSynchronization();

	@Override
	public boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException {
		
		// writing is not supported by default
		
		return false;
	}

	protected String getAddress() {
		// Takes the address field of the first record of the connectionProperties variable; a
		// ContextException surfaces as ContextRuntimeException.
		DataTable connectionProperties = getConnectionProperties("connectionProperties");
		return connectionProperties.rec().getString(CommonFieldFormat.VF_ADDRESS);
	}
	
	public DataTable getConnectionProperties(String connectionPropertiesVariableName) throws ContextRuntimeException {
		
		try {
			DeviceContext context = getDeviceContext();
			
			// Reads with the context manager's caller controller; the checked ContextException is
			// rethrown unchecked, so callers such as getAddress need no throws clause.
			return context.getVariable(connectionPropertiesVariableName, context.getContextManager().getCallerController());
		}
		catch (ContextException ex)
		{
			throw new ContextRuntimeException(ex);
		}
	}

	@Override
	public ServiceDefinition<Service> getDefinition() {
		return definition;
	}

	protected ServiceSynchronizationHandler createSynchronizationHandler() {
		return new ServiceSynchronizationHandler();
	}

	@Override
	public String getName() { return getDefinition().getName(); }

	@Override
	public String getDescription() { return getDefinition().getDescription(); }

	@Override
	public ServiceOutage getOutage() { return status.getOutage(); }


	@Override
	public String getOutageReason() { return getOutage().getReason(); }

	@Override
	public final String getResultVariableName() { return getDefinition().getResultVariableName(); }
	
	//returns null if service is neither successful nor erroneous
	@Override
	public Boolean isOnline() {
		// null until the status sees its first operation or error; after that, true when no error
		// was reported and false after reportError.
		return status.asBoolean();
	}

	@Override
	public List<FunctionDefinition> readFunctionDefinitions() {
		return new LinkedList<FunctionDefinition>();
	}

	@Override
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException {
		return new LinkedList<FunctionDefinition>();
	}

	@Override
	public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
		return false;
	}

	@Override
	public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException, ContextException, DisconnectionException {
		// The base service supports no functions, consistent with canExecuteFunction returning
		// false.
		throw new DeviceException("Unable to execute function " + aFunctionDefinition.getName());
	}

	/** 
	 * Does nothing by default; subclasses may override it.
	 */
	@Override
	public void connect() throws DeviceException {
		
	}
	
	/** 
	 * Does nothing by default; subclasses may override it.
	 */
	@Override
	public void disconnect() throws DeviceException {
		
	}
	
	protected class ServiceSynchronizationHandler extends NormalSynchronizationHandler {
		

		@Override
		public VariableStatus getCustomStatus() {
			Boolean onlineStatus = isOnline();
			
			// Maps null to vs_service_unknown, true to vs_service_online and false to
			// vs_service_offline, each paired with its localized text from Cres.
			return new VariableStatus(onlineStatus == null ? "vs_service_unknown" : onlineStatus ? "vs_service_online" : "vs_service_offline", onlineStatus == null ? Cres.get().getString("unknown") : onlineStatus ? Cres.get().getString("online") : Cres.get().getString("offline"));
		}
	}
	
	@Override
	public void setDeviceContext(DeviceContext aDeviceContext) {
		this.deviceContext = aDeviceContext;
	}

	/**
	 * Subclasses can override this method.
	 */
	protected void setupDeviceContext() {}

	@Override
	public void accessSettingUpdated(String name) {
		
	}

	@Override
	public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException {
		return Collections.emptyList();
	}

	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(
			List<DeviceAssetDefinition> assetDefinitions)
			throws ContextException, DeviceException,
			DisconnectionException {
		// Ignores the asset list; the no-argument variant, left to subclasses, supplies the
		// result.
		return readVariableDefinitionsWithHandlers();
	}

	@Override
	public VariableDefinition discoverVariable(String variableName) {
		return null;
	}
	
	public String getDeviceContextAsString() {
		// Gives the text "null" instead of a null reference when no context is set.
		return getDeviceContext() == null ? "null" : getDeviceContext().getPath();
	}
	
	@Override
	public void setNextSynchronizationParameters(SynchronizationParameters parameters) {}
	
	protected void handleException(String message, Exception ex) {
		// Example: message "Read failed" with an exception whose message is "timeout" reports
		// "Read failed: timeout"; if the exception message is null, the exception's toString is
		// used instead. Reporting marks the status failed and starts or switches the outage.
		status.reportError(message + ": " + (ex.getMessage() != null ? ex.getMessage() : ex.toString()));

		// Runtime exceptions are logged at warn with their stack trace; checked ones only at
		// debug.
		if (ex instanceof RuntimeException)
		{
			Logger.getLogger(getLog()).warn(message, ex);
		}
		else
		{
			Logger.getLogger(getLog()).debug(message, ex);
		}
	}
	
	protected void handleException(String message) {
		status.reportError(message);

		Logger.getLogger(getLog()).warn(message);
	}

	/**
	 * Logger name used by both handleException variants.
	 */
	protected abstract String getLog();
}

package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.List;

/**
 * Contract for one data source of a device, covering lifecycle, synchronization, variables,
 * functions and outage status.
 */
public interface Service {

	// Service is a source of data that is used to keep track of its attributes.
	
	// these methods deal with object lifecycle
	public void connect() throws DeviceException;
	public void disconnect() throws DeviceException;

	// use startSynchronization() to start synchronization on all variables; 
	// use finishSynchronization() to report the status
	public void startSynchronization();

	// describe the device's asset model
	public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException;
	
	// describe the device contents, too
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException;
	/**
	 * Asset-aware overload. AbstractService ignores the assets.
	 */
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException;

	/**
	 * AbstractService always returns null here.
	 */
	public VariableDefinition discoverVariable(String variableName);
	
	// manages functions
	public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException;
	public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException;
	public boolean canExecuteFunction(FunctionDefinition functionDefinition);
	/**
	 * AbstractService throws DeviceException for every function, so check canExecuteFunction
	 * first.
	 */
	public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable aParameters) throws DeviceException, ContextException, DisconnectionException;

	// enables reading and writing the service's data
	public DataTable readVariableValue(VariableDefinition vd, boolean forceRead) throws ContextException, DeviceException, DisconnectionException;
	/**
	 * Returns whether the write was handled. AbstractService returns false.
	 */
	public boolean writeVariableValue(VariableDefinition vd, DataTable newData, DataTable oldData) throws ContextException, DeviceException, DisconnectionException;

	/**
	 * Pairs with startSynchronization. AbstractService settles the outage here.
	 */
	public void finishSynchronization();
	
	/**
	 * In AbstractService a disabled service makes start and finish synchronization no-ops.
	 */
	public boolean isEnabled();
	
	//return status: online=true, offline=false, not sure yet=null
	public Boolean isOnline();
	
	public ServiceOutage getOutage();
	
	public ServiceDefinition getDefinition();
		
	/**
	 * In AbstractService the outage keeps the context present at construction.
	 */
	public void setDeviceContext(DeviceContext deviceContext);
	
	public void accessSettingUpdated(String settingName);

	public String getDescription();

	public String getName();

	public DeviceContext getDeviceContext();

	public String getResultVariableName();

	/**
	 * AbstractService ignores these parameters.
	 */
	public void setNextSynchronizationParameters(SynchronizationParameters nextSynchronizationParameters);

	public void setupSynchronizationHandlers();

	public String getOutageReason();

}

/*
 * Plug-in contract through which the server drives one device; a device context holds its own
 * instance and calls it in the order set out in the comment below. Read methods that return null
 * mean "unchanged", so the caller keeps the definitions it already has. When isUsesAssets is true,
 * the asset list from readAssets feeds the overloads that take assets. When
 * isUseDeviceSideValuesCache is true, the server keeps a setting's value from before its first
 * server-side change and passes it to writeVariableValue. The discover methods find single items
 * on demand, outside the bulk metadata reads.
 */
package com.renretec.aggregate.common.device;

import java.util.Date;
import java.util.List;
import java.util.Set;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;

/**
 * Device driver plug-in: the code that talks to devices of one kind. Each device context gets an
 * instance of its own, which sets up the context and then serves its synchronizations.
 * <p>
 * A synchronization goes: {@link #shouldSynchronize(SynchronizationParameters)},
 * {@link #startSynchronization()}, {@link #connect()} if the driver uses connections and is not
 * connected, the metadata (assets, then setting, function and event definitions, the overloads
 * taking assets being used if and only if {@link #isUsesAssets()}), the values of the settings and
 * finally {@link #finishSynchronization()}. A {@link DisconnectionException} thrown on the way
 * makes the device disconnect and reconnect on its next synchronization.
 */
public interface DeviceDriver extends AggreGatePlugin
{
	/**
	 * Called while the device context is set up: the driver may add its own variables (e.g. the
	 * connection properties), functions and events and set default expressions.
	 */
	void setupDeviceContext(DeviceContext deviceContext) throws ContextException;
	
	/**
	 * Called last when a new device has been created and its properties stored.
	 */
	void configureDeviceAccount(DeviceContext deviceContext) throws ContextException;
	
	/**
	 * Format of the properties asked when a device is created. A new format each call: the caller
	 * may change it.
	 */
	TableFormat createConnectionPropertiesFormat();
	
	/**
	 * Short identifier of the driver, the base of the names generated for new devices.
	 */
	String getShortId();
	
	/**
	 * Name of the protocol the driver speaks, or null.
	 */
	String getProtocol();
	
	/**
	 * Context holding the driver's server-wide configuration, or null.
	 */
	Context getGlobalConfigContext();
	
	/**
	 * Called after an access setting (a variable of the "access" group) of the device was
	 * stored.
	 */
	void accessSettingUpdated(String settingName);
	
	/**
	 * True if the driver keeps a connection to the device, opened by {@link #connect()}.
	 */
	boolean isUsesConnections();
	
	/**
	 * Consulted during a synchronization only when isUsesConnections is true, to decide whether
	 * connect must be called first.
	 */
	boolean isConnected();
	
	/**
	 * Called after startSynchronization and before the metadata reads, when the driver uses
	 * connections and is not connected.
	 */
	void connect() throws DeviceException;
	
	/**
	 * Also called after a DisconnectionException, so that the next synchronization connects again.
	 */
	void disconnect() throws DeviceException;
	
	/**
	 * False to skip the synchronization.
	 */
	boolean shouldSynchronize(SynchronizationParameters parameters) throws ContextException;
	
	/**
	 * Called only after shouldSynchronize returned true, and before any connection or read.
	 */
	void startSynchronization() throws DeviceException;
	
	/**
	 * The last step of every synchronization that started.
	 */
	void finishSynchronization() throws DeviceException;
	
	/**
	 * True if the device has assets that the user may enable or disable.
	 */
	boolean isUsesAssets();
	
	/**
	 * Called only when isUsesAssets is true; the returned tree is what the asset overloads of the
	 * definition reads are given.
	 */
	List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException;
	
	/**
	 * Definitions of the device settings (of the "remote" group), or null if they did not change.
	 */
	List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException;
	
	/**
	 * Definitions of the device settings of the enabled assets, or null if they did not change.
	 */
	List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException;
	
	/**
	 * Definitions of the device functions, or null if they did not change.
	 */
	List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException;
	
	/**
	 * Function definitions of the enabled assets, or null if they did not change; used instead of
	 * the plain overload when isUsesAssets is true.
	 */
	List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException;
	
	/**
	 * Definitions of the device events, or null if they did not change.
	 */
	List<EventDefinition> readEventDefinitions() throws ContextException, DeviceException;
	
	/**
	 * Event definitions of the enabled assets, or null if they did not change; used instead of the
	 * plain overload when isUsesAssets is true.
	 */
	List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException;
	
	/**
	 * Reads the current value of one setting from the device during the values phase.
	 */
	DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException;
	
	/**
	 * Writes a value to the device. deviceSideValue is the value the device had before the server
	 * value was changed, given only if the driver uses that cache ({@link #isUseDeviceSideValuesCache()}),
	 * else null.
	 */
	void writeVariableValue(VariableDefinition vd, DataTable value, DataTable deviceSideValue) throws ContextException, DeviceException;
	
	/**
	 * True if the driver wants the device-side value of a setting, captured before its server
	 * value is first changed, passed to {@link #writeVariableValue(VariableDefinition, DataTable, DataTable)}.
	 */
	boolean isUseDeviceSideValuesCache();
	
	/**
	 * Tells the driver the new modification time of a setting after its value was synchronized.
	 */
	void updateVariableModificationTime(String name, Date time) throws ContextException, DeviceException;
	
	/**
	 * Finds one setting not read with the others, or returns null if the device has no such
	 * setting. helper is a driver-specific hint.
	 */
	VariableDefinition discoverVariable(String name, Object helper) throws ContextException, DeviceException;
	
	/**
	 * Finds one function the same way discoverVariable finds a setting, returning null if the
	 * device has none.
	 */
	FunctionDefinition discoverFunction(String name, Object helper) throws ContextException, DeviceException;
	
	/**
	 * Finds one event the same way discoverVariable finds a setting, returning null if the device
	 * has none.
	 */
	EventDefinition discoverEvent(String name, Object helper) throws ContextException, DeviceException;
	
	/**
	 * Runs the function on the device with the given parameters and returns its result.
	 */
	DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException;
	
	/**
	 * Status of a setting that the driver determines itself, or null.
	 */
	VariableStatus getCustomVariableStatus(String name) throws ContextException, DeviceException;
	
	/**
	 * All addresses of the device, by which it can be found.
	 */
	Set<String> getAddresses();
	
	/**
	 * Main address of the device, or null.
	 */
	String getPrimaryAddress();
	
	/**
	 * Driver-specific status text of the device, or null.
	 */
	String getStatus();
	
	/**
	 * Expressions the driver proposes for the status of the device.
	 */
	List<Expression> getStatusExpressions(CallerController caller);
}

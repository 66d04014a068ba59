/*
 * Describes one kind of service: its name, description, the variable names for results and
 * settings, default synchronization options, and factories for the service itself, its settings
 * variable and its discovery descriptor. It also lets callers switch the service on or off in a
 * device context and add a connection status row.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.Map;

public interface ServiceDefinition<T extends Service>
{
	public String getName();
	public String getDescription();
	
	//The name of the variable that contains service execution status
    public String getResultVariableName();
	
	//Service settings variable name
    public String getSettingsVariableName();

	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions();

	/**
	 * AbstractServiceDefinition returns null here unless a subclass overrides it.
	 */
	public T createService(DeviceContext deviceContext);

	//Service descriptor used to build a tree of discoverable services
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider);

	/**
	 * The options may be null; in AbstractServiceDefinition the enabled flag is applied after any
	 * options are copied.
	 */
	void setEnabledInContext(boolean enabled, DeviceContext deviceContext, DataTable options, CallerController callerController) throws ContextException;

	//Returns service settings variable definition
    VariableDefinition createSettingsVariableDefinition();
    
    public void addConnectionStatusRecordsTo(DataTable dataTable);

	/**
	 * May be null; the abstract base returns null when no discovery settings name is given.
	 */
	public VariableDefinition getDefaultDiscoverySettingsVariable();
}

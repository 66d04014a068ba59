/*
 * Base ServiceDefinition that holds a name and description and answers null for the result
 * variable, settings variable, settings definition, synchronization options, service factory and
 * discoverable definition. Subclasses override whatever they support. setEnabledInContext builds
 * on the settings name to rewrite that variable in a device context. addConnectionStatusRecordsTo
 * adds a status row only when both variable names are present. Subclasses must supply the default
 * discovery settings table, name, format and description, which
 * getDefaultDiscoverySettingsVariable and getOrCreateDefaultDiscoverySettingsTable combine.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.Map;

public abstract class AbstractServiceDefinition<T extends Service> implements ServiceDefinition<T> {

	
	private String name;
	private String description;
	
	public AbstractServiceDefinition(String nameString, String descriptionString) {
		setName(nameString);
		setDescription(descriptionString);
	}
	
	@Override
	public String getName() { return name; }

	public void setName(String nameString) { this.name = nameString; }

	@Override
	public String getDescription() { return description; }

	public void setDescription(String descriptionString) { this.description = descriptionString; }

	@Override
	public String getResultVariableName() {
		return null;
	}

	@Override
	public String getSettingsVariableName() {
		return null;
	}

	@Override
	public VariableDefinition createSettingsVariableDefinition() {
		return null;
	}
	
	@Override
	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
		return null;
	}
	
	@Override
	public T createService(DeviceContext aDeviceContext) {
		return null;
	}

	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider) {
		return null;
	}
	
	protected void setEnabledField(Boolean enabledFlag, DataTable settings)
	{
		// Sets the flag on every record, not only the first; an empty table is left unchanged.
		for (DataRecord each: settings.getRecords())
		{
			each.setValue(CommonFieldFormat.VF_SETTINGS_ENABLED, enabledFlag);
		}
	}
	
	@Override
	public void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext, DataTable serviceOptions, CallerController callerController) throws ContextException {
		String settingsVariableName = getSettingsVariableName();
		// Read, changed and written back under the same caller controller.
		DataTable settings = deviceContext.getVariable(settingsVariableName, callerController);
		if (null != serviceOptions) {
			// Only the first records are copied; the enabled flag is applied afterwards, so it
			// wins over any enabled value carried in the options.
			DataTableReplication.copyRecord(serviceOptions.rec(), settings.rec());
		}
		setEnabledField(enabledFlag, settings);
		deviceContext.setVariable(settingsVariableName, callerController, settings);
	}

	@Override
	public void addConnectionStatusRecordsTo(DataTable dataTable) {
		String resultVariableName = getResultVariableName();
		// With the base class's null names, no row is added.
		if (resultVariableName == null) {
			return;
		}
		String settingsVariableName = getSettingsVariableName();
		if (settingsVariableName == null) {
			return;
		}

		// The row holds the name, an enabled expression and an online expression. Example:
		// settings "pingSettings" and result "ping" give "{pingSettings$enabled}" and
		// "hasVariable({.:}, 'ping') && {ping$successful}".
		dataTable.addRecord(new Object[] { getName(), "{" + settingsVariableName + "$" + CommonFieldFormat.VF_SETTINGS_ENABLED + "}", "hasVariable({.:}, '" + resultVariableName + "') && {" + resultVariableName + "$" + CommonFieldFormat.VF_RESULT_SUCCESSFUL + "}" });
	}

	@Override
	public VariableDefinition getDefaultDiscoverySettingsVariable() {
		String variableName = getDefaultDiscoverySettingsVariableName();
		if (variableName == null) {
			return null;
		}

		VariableDefinition vd = new VariableDefinition(variableName, 
						getDefaultDiscoverySettingsVariableFormat(), 
						true, 
						true, 
						getDefaultDiscoverySettingsVariableDescription(),
						"default");	
		// Each call builds a fresh default table from the subclass.
		vd.setDefaultValue(createDefaultDiscoverySettingsTable());
		return vd;
	}
	
	public abstract DataTable createDefaultDiscoverySettingsTable();

	public DataTable getOrCreateDefaultDiscoverySettingsTable(DiscoveryProvider discoveryProvider) {
		if (discoveryProvider == null) {
			return createDefaultDiscoverySettingsTable();
		}
		
		String variableName = getDefaultDiscoverySettingsVariableName();
		// Falls back to a newly created default table when the provider is null, returns null or
		// throws; only the throwing case is logged.
		try {
			DataTable settings = discoveryProvider.getDiscoverySettings(variableName);
			if (settings != null) {
				return settings;
			}
		} catch (Exception ex) {
			Log.DEVICE.error("Unable to get default discovery settings in " + getName() + " as discovery plugin is not defined", ex);
			return createDefaultDiscoverySettingsTable();
		}
		return createDefaultDiscoverySettingsTable();
	}
	public abstract String getDefaultDiscoverySettingsVariableName();
	public abstract TableFormat getDefaultDiscoverySettingsVariableFormat();
	public abstract String getDefaultDiscoverySettingsVariableDescription();
}

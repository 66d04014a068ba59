/*
 * Describes the ping service for a device: the manager-writable settings variable it exposes, its
 * default synchronization options, the per-device PingService it creates and the discoverable
 * definition used in network discovery. Device settings use the full ping settings format, while
 * discovery uses the short format and default table taken from PingDiscoverableService. The
 * discoverable definition passes that class's 500 ms timeout and two retries. Each discovery
 * service instance receives the definition's connection options.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.device.service.AbstractServiceDefinition;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;

import java.util.Collections;
import java.util.Map;

public class PingServiceDefinition extends AbstractServiceDefinition {

	public static final String SERVICE_ID = "ping";
	/**
	 * Resolved from the localized resources once, when the class is loaded.
	 */
	public static final String SERVICE_DESCRIPTION = Lres.get().getString("ping");

	public static final String V_PING_SETTINGS = "pingSettings";

	public PingServiceDefinition() {
		super(SERVICE_ID, SERVICE_DESCRIPTION);
	}

	@Override
	public VariableDefinition createSettingsVariableDefinition() {
		// Uses the full settings format, unlike discovery, which uses the short one.
		VariableDefinition vd = new VariableDefinition(V_PING_SETTINGS, PingHelper.VFT_PING_SETTINGS, true, true, Lres.get().getString("pingSettings"), "access");
		vd.setHelpId("ls_drivers_ip_host_ping_settings");
		vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
		return vd;
	}
	
	@Override
	public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions() {
		// A single entry keyed by SERVICE_ID, so these options apply only to the ping setting.
		return Collections.singletonMap(SERVICE_ID,
				new SettingSynchronizationOptions(null, Long.valueOf(60000), 0));
	}

	@Override
	public Service createService(DeviceContext deviceContext) {
		// Each device context gets its own PingService bound to this definition.
		return new PingService(deviceContext, this);
	}

	@Override
	public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider) {
		// Timeout and retries are PingDiscoverableService's defaults, 500 ms and 2.
		return new DiscoverableIpServiceDefinition(discoveryProvider, SERVICE_ID, SERVICE_DESCRIPTION, 
				getOrCreateDefaultDiscoverySettingsTable(discoveryProvider), PingDiscoverableService.DEFAULT_TIMEOUT, PingDiscoverableService.DEFAULT_RETRIES) {

			public DiscoverableService createServiceInstance() {
				// A new PingDiscoverableService is created on each call, using the definition's
				// current connection options.
				return new PingDiscoverableService(getConnectionOptions());
			}
		};
	}

	@Override
	public String getSettingsVariableName() {
		return V_PING_SETTINGS;
	}

	public DataTable createDefaultDiscoverySettingsTable() {
		// Delegates so that discovery and PingDiscoverableService's no-argument constructor share
		// one default table.
		return PingDiscoverableService.defaultDataTable();
	}

	public String getDefaultDiscoverySettingsVariableDescription() {
		return Lres.get().getString(V_PING_SETTINGS);
	}

	public TableFormat getDefaultDiscoverySettingsVariableFormat() {
		// Must match the format of the default table above, which is also built from the short
		// settings format.
		return PingHelper.VFT_PING_SETTINGS_SHORT;
	}

	public String getDefaultDiscoverySettingsVariableName() {
		// Kept distinct from "pingSettings", the per-device settings variable.
		return "pingDiscoverySettings";
	}

	public String getResultVariableName() {
		// Same value as SERVICE_ID.
		return "ping";
	}
}

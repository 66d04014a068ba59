/*
 * Checks during network discovery whether a host answers ICMP ping, and reports one discovery
 * result carrying its options record when it does. The options table comes from the discoverable
 * definition, or from a default table in the short ping settings format, and its first record
 * supplies the packet data size. That size, the caller's timeout and a newly requested process ID
 * go to PingHelper for a single request. A ping that does not succeed, or a DeviceException from
 * the helper, yields null rather than an empty list.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingRequestResult;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PingDiscoverableService implements DiscoverableService {
	
	/**
	 * Default size of ICMP packet data, in bytes
	 */
	static final int DEFAULT_DATASIZE = 64;
	/**
	 * Default timeout for the ping request, in msec
	 */
	static final int DEFAULT_TIMEOUT = 500;
	/**
	 * Default number of ping request retries
	 */
	public static final int DEFAULT_RETRIES = 2;
	
	/**
	 * Its first record is read for the packet data size and is attached to each successful result
	 * as the connection properties.
	 */
	private DataTable options;
	
	public PingDiscoverableService(DataTable optionsDataTable) {
		super();
		this.options = optionsDataTable;
	}
	
	public PingDiscoverableService() {
		// Uses the same short-format default table that PingServiceDefinition offers as its
		// default discovery settings.
		this(defaultDataTable());
	}
	
	/**
	 * Returns a one-element list on success and null otherwise, so callers must treat null as
	 * "service not found".
	 */
	public List<DiscoveryResultItem> check(DiscoverableServiceDefinition discoverableServiceDefinition, String hostAddress, long timeout, int triesCount) {
		Logger.getLogger("ag.device.ip").debug("Checking ping @ " + hostAddress);
		
		DataRecord connectionProperties = options.rec();
		try {
			PingRequestResult request = PingHelper.pingHost(hostAddress, timeout, PingHelper.getNewProcessID(), dataSize(connectionProperties));
			Exception exception = request.getException();
			if (exception != null) {
				Logger.getLogger("ag.device.ip").debug("Exception while pinging " + hostAddress + ": " + exception, exception);
			}
			
			// An exception carried in the result is only logged; success alone decides whether a
			// result is returned.
			return request.isSuccess() ? Collections.singletonList(new DiscoveryResultItem(discoverableServiceDefinition, connectionProperties)) : null;
			
		} catch (DeviceException ex) {
			Logger.getLogger("ag.device.ip").error(ex.getMessage(), ex);
		}
		
		return null;
	}
	
	private int dataSize(DataRecord connectionProperties) {
		// Reads the packetDataSize field by name from the options record.
		return connectionProperties.getInt(FN_PING_DATASIZE);
	}
	
	public static final String FN_PING_DATASIZE = "packetDataSize";
	
	/**
	 * A single integer field, packetDataSize, with a default of DEFAULT_DATASIZE (64 bytes) and a
	 * localized description.
	 */
	static TableFormat getPingOptionsFormat() {
		TableFormat optionsFormat = new TableFormat(1, 1);
		optionsFormat.addField(FieldFormat.create(FN_PING_DATASIZE, 'I', Lres.get().getString("pingDataSize"), DEFAULT_DATASIZE));		
		return optionsFormat;
	}
	
	static DataTable defaultDataTable() {
		return new DataTable(PingHelper.VFT_PING_SETTINGS_SHORT, true);	
	}
	
	public static DiscoverableServiceDefinition createDefinition() {
		// Passes a null discovery provider, so this definition is not tied to any provider.
		return new PingServiceDefinition().createDiscoverableServiceDefinition(null);
	}
}

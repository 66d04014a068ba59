/*
 * Registers a "ping" server function, limited to manager permissions, that pings a device
 * context's address and returns aggregated ping statistics. Each function definition owns one
 * PingFunction instance, which keeps a process ID fixed at construction and a rolling list of
 * recent ping results. Each call sends one ping, appends it, trims the list toward the requested
 * count and summarizes the whole list with the offline criterion. The statistics therefore reflect
 * a window spanning several calls rather than just the current one. Any exception becomes an error
 * response table instead of propagating to the caller.
 */
package com.renretec.linkserver.plugin.device.ip.ping;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.util.ping.PingHelper;
import com.renretec.linkserver.util.ping.PingInfo;
import com.renretec.linkserver.util.ping.PingRequestResult;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

public class PingFunction {

	public static final String F_NAME = "ping";

	/**
	 * Input parameters use the full ping settings format, and the output uses the ping result
	 * format.
	 */
	private static final TableFormat FIFT_PING = PingHelper.VFT_PING_SETTINGS;
	private static final TableFormat FOFT_PING = PingHelper.VFT_PING;

	/**
	 * Same as installFunction, so either entry point registers the function.
	 */
	public static void install(BaseServerContext ctx) {
		installFunction(ctx);
	}

	public static void installFunction(BaseServerContext ctx) {
		ctx.addFunctionDefinition(createFunctionDefinition());
	}

	protected static FunctionDefinition createFunctionDefinition() {
		FunctionDefinition fd = new FunctionDefinition(F_NAME, FIFT_PING, FOFT_PING, Lres.get().getString("pingFunction"));

		fd.setPermissions(ServerPermissionChecker.getManagerPermissions());

		fd.setImplementation(new FunctionImplementation() {

			private final PingFunction pingFunction = new PingFunction();

			public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
				try {
					// One instance per definition, so the cache spans recent calls.
					return pingFunction.execute((DeviceContext) con, parameters);
				} catch (Exception ex) {
					// The exception message is placed into the localized "pingError" text, so the
					// caller gets a table rather than a thrown error.
					return SnmpData.errorResponse(MessageFormat.format(Lres.get().getString("pingError"), ex.getMessage()));
				}
			}
		});

		return fd;
	}
	
	/**
	 * Obtained once per instance and reused for every ping this function sends.
	 */
	int id = PingHelper.getNewProcessID();
	/**
	 * Holds the window of recent results, oldest first; removal at index 0 drops the oldest.
	 */
	List<PingRequestResult> pingRequestCache = new LinkedList<>();

	protected DataTable execute(DeviceContext context, DataTable inputDataTable) throws DataTableException, DeviceException {
		return performRequestSequence(context, inputDataTable);
	}

	/**
	 * Synchronized because concurrent calls on the shared instance would otherwise race on adding
	 * to and trimming the cache.
	 */
	private synchronized DataTable performRequestSequence(DeviceContext deviceContext, DataTable inputDataTable) throws DeviceException, DataTableException {
		// All four parameters come from the single input record.
		int requestCount = inputDataTable.rec().getInt("requestCount");
		long requestTimeout = inputDataTable.rec().getLong("timeout");
		int packetDataSize = inputDataTable.rec().getInt("packetDataSize");
		int offlineCriterion = inputDataTable.rec().getInt("offlineCriterion");

		PingRequestResult pr = PingHelper.pingHost(deviceContext.getAddress(), requestTimeout, id, packetDataSize);
		pingRequestCache.add(pr);
		// Only one entry is removed per call, so a smaller requestCount shrinks the window
		// gradually: with 5 cached and requestCount 3, the next call adds a sixth and drops one,
		// leaving 5. With requestCount 0 the new result is removed at once and an empty list is
		// summarized.
		if (pingRequestCache.size() > requestCount) {
			pingRequestCache.remove(0);
		}

		PingInfo pi = PingHelper.handlePingRequests(pingRequestCache, offlineCriterion);
		// Turns the summary bean into a table in the ping result format.
		return DataTableConversion.beanToTable(pi, PingHelper.VFT_PING, true);
	}
	
	public void clearCache() {
		// Empties the window, so the next call's statistics are built from that call's ping alone.
		pingRequestCache.clear();
	}
}

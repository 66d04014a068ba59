/*
 * Monitors a RADIUS server for a device by exposing a "radius" variable whose value comes from a
 * live PAP authentication attempt. Reading the variable runs execute, which takes the address from
 * the device's connectionProperties variable and the timeout from radiusSettings. radiusConnect
 * then reads the port, credentials and secret from radiusSettings again and sends an
 * Access-Request. The result table has one record with a successful flag and, on failure, an error
 * naming the stage that failed, which readVariableValue also reports to the service status. When
 * the service is disabled, no variable is offered.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.SimpleService;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import net.jradius.client.RadiusClient;
import net.jradius.client.auth.PAPAuthenticator;
import net.jradius.dictionary.Attr_UserName;
import net.jradius.dictionary.Attr_UserPassword;
import net.jradius.packet.AccessAccept;
import net.jradius.packet.AccessRequest;
import net.jradius.packet.RadiusResponse;

import org.apache.log4j.Logger;

public class RadiusService extends SimpleService {
	
	/**
	 * One-record result table with the common successful field and an error field.
	 */
	public static TableFormat VFT_RESULT = new TableFormat(1, 1);
	static {
		VFT_RESULT.addField(CommonFieldFormat.FF_SUCCESSFUL);
		VFT_RESULT.addField(CommonFieldFormat.error("error", Lres.get().getString("error")));
		// Builds an expression that shows the localized "ok" text when error is null and the error
		// text otherwise.
		VFT_RESULT.setNamingExpression(new Expression("{error}==null?'" + Cres.get().getString("ok") + "':{" + "error" + "}"));
	}
	
	public static TableFormat VFT_RESULT_DETAILS;
	
	private static final String LOG = "ag.device.ip";
	
	public RadiusService(DeviceContext deviceContext, ServiceDefinition serviceDefinition) {
		super(deviceContext, serviceDefinition);
	}

	@Override
	public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException {
		// A disabled service offers no variables at all.
		if (!isEnabled()) {
			return Collections.emptyList();
		}
		
		VariableDefinition vd = new VariableDefinition("radius", VFT_RESULT , true, false, Lres.get().getString("radius"), "remote");
		vd.setHelpId("ls_drivers_ip_host_radius_results");
		// The single definition is paired with a synchronization handler created by the base
		// class.
		return Collections.singletonList(new VariableDefinitionWithSynchronizationHandler(vd, createSynchronizationHandler()));
	}

	@Override
	public DataTable readVariableValue(VariableDefinition vd, boolean system) throws ContextException, DeviceException, DisconnectionException {
		// Only the "radius" variable is served; any other name gives null.
		if(!vd.getName().equals("radius")) {
			return null;
		}
		
		status.startOperation("Reading value of " + vd.getName());
		DataTable dt = execute(getDeviceContext());
		// Failures are reported to the status, but the table is still returned so the error text
		// stays visible in the value.
		if(!dt.rec().getBoolean("successful")) {
			 status.reportError(dt.rec().getString("error"));
		}
		
		return dt;
	}
	
	public DataTable execute(DeviceContext deviceContext) {
		DataTable dt = new DataTable(VFT_RESULT);
		// The flag starts false, so a failure at any step leaves the record unsuccessful.
		DataRecord rec = dt.addRecord();
		rec.setValue("successful", false);
		
		// Tracks the current step for the error text. For an unknown host, radiusConnect returns
		// false, the IOException below is thrown with stage "connecting", and the error reads
		// "<radiusStageError> connecting: Unable to connect".
		String stage = "";
		try {
			stage = "getting parameters";
			// A failure to read either variable is reported under the "getting parameters" stage.
			String address = deviceContext.getVariable("connectionProperties", Server.getCallerController()).rec().getString("address");
			DataTable settings = deviceContext.getVariable("radiusSettings", Server.getCallerController());
			long timeout = settings.rec().getLong("timeout");
			stage = "connecting";
			Logger.getLogger(LOG).debug("Connecting Radius @ " + address);
			// A false result is turned into an exception so it reaches the catch block with the
			// stage already set.
			if (!radiusConnect(address, timeout)) {
				throw new IOException("Unable to connect");
			}
			
			stage = "disconnecting";
			// radiusDisconnect does no network work and returns true, because the client is
			// already closed inside radiusConnect.
			radiusDisconnect();
			rec.setValue("successful", true);
			Logger.getLogger(LOG).debug("Finished");
		} catch (Exception ex) {
			Logger.getLogger(LOG).error("Exception while monitoring Radius", ex);
			// Sets the flag explicitly, so the record is unsuccessful whichever step threw.
			rec.setValue("successful", false);
			rec.setValue("error", Lres.get().getString("radiusStageError") + " " + stage + ": " + ex.getMessage());
		}
		
		return dt;
	}
	
	public boolean radiusConnect(String address, long timeout) throws ContextException {
		// Reads radiusSettings again, separately from execute, and uses only the timeout passed in
		// from execute.
		DataTable connectionProperties = getDeviceContext().getVariable("radiusSettings", Server.getCallerController());
		int port = connectionProperties.rec().getInt("authenticationPort");
		String userName = connectionProperties.rec().getString("userName");
		String password = connectionProperties.rec().getString("password");
		String secret = connectionProperties.rec().getString("radiusSecret");
		
		RadiusClient radiusClient;
		try {
			// Timeout is in milliseconds, rounded up to whole seconds, so values under 1000 become
			// 1.
			radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, (int)((timeout + 999) / 1000));
		} catch (UnknownHostException ex) {
			// An unresolvable address gives false, which execute turns into "Unable to connect".
			return false;
		} catch (IOException ex) {
			return false;
		}
		
		AccessRequest request = new AccessRequest(radiusClient);
		request.addAttribute(new Attr_UserName(userName));
		request.addAttribute(new Attr_UserPassword(password));
		RadiusResponse reply = null;
		try {
			// Passes 5 as the JRadius retry count, as in discovery.
			reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
		} catch (Exception ex) {
			Logger.getLogger(LOG).debug("Exception while radius-authenticating at " + address);
			return false;
		} finally {
			// Closes the client whether authentication succeeded or threw.
			radiusClient.close();
		}
		
		// Only an exact Access-Accept counts as success.
		return reply.getClass() == AccessAccept.class;
	}

	public boolean radiusDisconnect() {
		return true;
	}
	
	/**
	 * Together with the name below, ties this service to the enabled field of its radiusSettings
	 * variable.
	 */
	public String getEnabledFieldName() {
		return "enabled";
	}

	public String getServiceVariableName() {
		return "radiusSettings";
	}

	protected String getLog() {
		return LOG;
	}
}

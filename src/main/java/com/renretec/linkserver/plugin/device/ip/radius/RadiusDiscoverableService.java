/*
 * Probes a host during discovery for a RADIUS server by sending a PAP Access-Request built from
 * one connection-properties record. The record supplies the authentication port, user name,
 * password and shared secret, and the caller's timeout is converted to whole seconds for the
 * client. The record is returned as a one-element discovery result only when the reply is an
 * Access-Accept; all other outcomes give null. The static factory builds a discoverable definition
 * with id "radius" and one retry, whose instances are created from the definition's connection
 * options.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;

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

public class RadiusDiscoverableService extends MultiSettingsDiscoverableService {
	
	public RadiusDiscoverableService(DataTable connectionProperties) {
		super(connectionProperties);
	}

	public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition discoverableServiceDefinition, String address,
			long timeout, int triesCount, DataRecord connectionProperties) {
		
		// All four values come from the record passed in, so each record is probed with its own
		// credentials and port.
		int port = connectionProperties.getInt("authenticationPort");
		String userName = connectionProperties.getString("userName");
		String password = connectionProperties.getString("password");
		String secret = connectionProperties.getString("radiusSecret");
		
		RadiusClient radiusClient;
		try {
			// Timeout is in milliseconds, rounded up to whole seconds: 1500 becomes 2, and anything
			// from 1 to 1000 becomes 1.
			radiusClient = new RadiusClient(InetAddress.getByName(address), secret, port, -1, (int)((timeout + 999) / 1000));
		} catch (UnknownHostException ex) {
			// A name that does not resolve counts as no service found.
			return null;
		} catch (IOException ex) {
			// Failure to create the client is also reported as no service, not as an error.
			return null;
		}
		
		// The request carries only the user name and password attributes.
		AccessRequest request = new AccessRequest(radiusClient);
		request.addAttribute(new Attr_UserName(userName));
		request.addAttribute(new Attr_UserPassword(password));
		RadiusResponse reply = null;
		try {
			// The 5 is the retry count given to JRadius and does not depend on the triesCount
			// argument.
			reply = radiusClient.authenticate(request, new PAPAuthenticator(), 5);
		} catch (Throwable ex) {
			// Any failure during authentication means the service is not found
			Logger.getLogger("ag.device.ip").debug("Exception while radius-authenticating at " + address);
			return null;
		} finally {
			// Runs on both the success and failure paths, so the client is closed before the reply
			// is examined.
			radiusClient.close();
		}
		
		// An exact class match, so a reject or any other reply type gives null.
		return reply.getClass() == AccessAccept.class ?	
            Collections.singletonList(new DiscoveryResultItem(discoverableServiceDefinition, connectionProperties)) :
            null;
	}

	public static DiscoverableServiceDefinition getDiscoverableServiceDescription(DiscoveryProvider provider, DataTable radiusProps, int defaultDiscoveryTimeout) {
		// The caller chooses the timeout, while retries are fixed at 1.
		return new DiscoverableIpServiceDefinition(provider, "radius", RadiusServiceDefinition.SERVICE_DESCRIPTION, radiusProps, defaultDiscoveryTimeout, 1) {
			public DiscoverableService createServiceInstance() {
				return new RadiusDiscoverableService(getConnectionOptions());
			}
		};
	}
}

/*
 * Tests the generic TCP service and its discoverable form in a driver test set up for the IP
 * package, with the device address pointed at the loopback host. The discovery checks use either
 * an empty settings table or a stub socket, and one value test uses a communicator that throws.
 * Two value tests run a small server thread on a free loopback port and read what it sends: a
 * single identification line in one test and a reply written in two parts in the other.
 * createSettingsRecord builds the settings row that both this class and TestEnvTcpComplex use.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpDiscoverableService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpService;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.TcpCommunicator;
import com.renretec.linkserver.tests.DriverTestCase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.Before;

/**
 * Several tests here open real connections, to this machine: the SSH test greets from a server
 * socket of its own.
 */
public class TestEnvTcpService extends DriverTestCase {
	
	private static final String REMOTE_HOST = "127.0.0.1";
	
	private DefaultDeviceContext deviceContext;
	private CallerController caller;
	
	@Override
	@Before
	public void setUp() throws Exception {
		super.setUp();
		
		deviceContext = setUpDriver("com.renretec.linkserver.plugin.device.ip");
		// The caller controller comes from the context's manager and is used for every variable
		// read and write in this class.
		caller = deviceContext.getContextManager().getCallerController();
		
		DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);
		connectionProperties.rec().setValue("address", REMOTE_HOST);
		deviceContext.setVariable("connectionProperties", caller, connectionProperties);
	}
	
	public void testCheckReturnsNullWhenNoRecords() {
		DataTable props = new DataTable();
		// An untyped empty table means there are no settings rows, and check is expected to return
		// null rather than an empty list.
		GenericTcpDiscoverableService service = new GenericTcpDiscoverableService(props);
		// This definition has null and zero arguments and a createServiceInstance that returns
		// null; it is only passed through to check.
		DiscoverableServiceDefinition def = new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {
			
			@Override
			public DiscoverableService createServiceInstance() {
				return null;
			}
		};
		
		List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500l, 1);
		assertNull(result);
	}
	
	@SuppressWarnings("serial")
	public void testCheckReturnsAsRecordsAsConnectedSockets() throws ContextException {
		DataTable settings = deviceContext.getVariable("tcpSettings", caller);
		final int connectedSockets = 5;
		int serviceCount = 8;
		
		// One stub socket serves every row: isConnected reports true for its first ten calls and
		// false from the eleventh on.
		final Socket socket = new Socket() {
			
			private int counter = 0;
			
			public boolean isConnected() {
				counter++;
				if (counter > 10) {
					return false;
				}
				return true;
			}
		};
		
		for (int i = 0; i < serviceCount; i++) {
			settings.addRecord();
		}
		
		// createSocket is overridden so no real connection is made, and every port gets the same
		// stub.
		GenericTcpDiscoverableService service = new GenericTcpDiscoverableService(settings) {
			
			@Override
			protected Socket createSocket(String address, long timeout, int port) throws IOException {
				return socket;
			}
		};
		
		DiscoverableServiceDefinition def = new DiscoverableIpServiceDefinition(null, null, null, null, 0, 0) {
			
			@Override
			public DiscoverableService createServiceInstance() {
				return null;
			}
		};
		
		List<DiscoveryResultItem> result = service.check(def, REMOTE_HOST, 500l, 1);
		assertEquals(1, result.size());
		// Eight rows are added, yet the expected table holds five records, the value of
		// connectedSockets, all under one result item.
		assertEquals(5, result.get(0).getParameters().getDataTable(0).getRecordCount());
	}
	
	@SuppressWarnings("serial")
	public void testGetValueInReturnsNullOnException() {
		ServiceDefinition servDefin = new GenericTcpServiceDefinition();
		
		GenericTcpService service = new GenericTcpService(deviceContext, servDefin) {
			
			// The communicator throws IllegalStateException on send, so the assertion requires
			// getValueIn to turn that failure into a null result.
			protected TcpCommunicator createTcpCommunicator(String address, int port, long timeout) {
				return new TcpCommunicator(address, port, timeout) {
					
					public DataTable sendDataAndGetResponseAsDataTable(Data dataToSend) throws DeviceException {
						throw new IllegalStateException();
					}
				};
			}
		};
		DataRecord record = createSettingsRecord(5555, 500l);
		DataTable result = service.getValueIn(record);
		assertNull(result);
	}
	
	public void testSshRepliesItsDescription() throws Exception {
		// A server socket on this machine stands for an SSH server: it sends its identification
		// line first, which arrives as the reply.
		final ServerSocket sshServer = new ServerSocket(0, 1, InetAddress.getByName(REMOTE_HOST));
		Thread greeter = new Thread() {
			public void run() {
				try (Socket client = sshServer.accept()) {
					client.getOutputStream().write("SSH-2.0-Test\r\n".getBytes("US-ASCII"));
					client.getOutputStream().flush();
					// Blocks until the client sends a byte or closes, which keeps the connection
					// open while the reply is read.
					client.getInputStream().read();
				} catch (IOException ex) {
					// The test fails on the missing reply
				}
			}
		};
		greeter.start();
		
		ServiceDefinition servDefin = new GenericTcpServiceDefinition();
		GenericTcpService service = new GenericTcpService(deviceContext, servDefin);
		DataRecord record1 = createSettingsRecord(sshServer.getLocalPort(), 5000l);
		DataTable result = service.getValueIn(record1);
		// The server socket is closed only after getValueIn returns, so the accepted connection is
		// served first.
		sshServer.close();
		
		Boolean successful = result.rec().getBoolean("successful");
		String reply = result.rec().getString("reply");
		String error = result.rec().getString("error");
		
		assertTrue(successful);
		assertNotNull(reply);
		assertTrue(reply.length() > 0);
		assertNull(error);
	}
	
	public void testReplyInSeveralPartsIsReadWhole() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(REMOTE_HOST));
		Thread replier = new Thread() {
			public void run() {
				try (Socket client = server.accept()) {
					client.getOutputStream().write("220 first line\r\n".getBytes("US-ASCII"));
					client.getOutputStream().flush();
					// The 300 ms pause splits the reply into two writes that the service must
					// join.
					Thread.sleep(300);
					client.getOutputStream().write("220 second line\r\n".getBytes("US-ASCII"));
				} catch (Exception ex) {
					// The test fails on the missing reply
				}
			}
		};
		replier.start();
		
		GenericTcpService service = new GenericTcpService(deviceContext, new GenericTcpServiceDefinition());
		DataTable result = service.getValueIn(createSettingsRecord(server.getLocalPort(), 5000l));
		server.close();
		
		// The inner CRLF is kept, but the final one is not present in the stored reply.
		assertEquals("220 first line\r\n220 second line", result.rec().getString("reply"));
	}
	
	/**
	 * Builds a settings row with the given port and timeout and empty Data as the payload to send.
	 */
	public static DataRecord createSettingsRecord(int port, long timeout) {
		DataRecord record = new DataRecord(GenericTcpServiceDefinition.VFT_SETTINGS);
		record.setValue("port", port);
		record.setValue("timeout", timeout);
		record.setValue("data", new Data());
		return record;
	}
}

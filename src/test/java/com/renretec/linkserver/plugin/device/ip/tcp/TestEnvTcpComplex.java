/*
 * Builds a device context for the IP host driver in its own context tree, turns SNMP off and
 * starts it. The test then configures the generic TCP service with two port checks against a fixed
 * remote address. It waits until the context holds results for both ports and both report success,
 * and fails otherwise. The whole class is marked @Ignore, so JUnit skips it. A static helper also
 * writes SSH script settings into a device context.
 */
package com.renretec.linkserver.plugin.device.ip.tcp;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserContext;

import org.junit.Before;
import org.junit.Ignore;

@Ignore
public class TestEnvTcpComplex extends ServerTestCase{
	
	DefaultDeviceContext deviceContext;
	private DefaultContextManager contextManager;
	
	public TestEnvTcpComplex() {
		super(SetupType.NORMAL);
	}
	
	@Override
	@Before
	public void setUp() throws Exception{
		super.setUp();
		setupEnvironment();
	}
	
	protected void setupEnvironment() throws ContextException{
		// The user context is named admin and hands out a new empty User on each getUser call.
		UserContext userContext = new UserContext("admin") {
			public User getUser() {
				return new User();
			};
		};
		deviceContext = new DefaultDeviceContext(new IpHostDeviceDriver(), userContext, "deviceContext");
		// A root context with an empty name heads a fresh tree. setup attaches the device context
		// to that manager before its variables are read and before start is called.
		BaseServerContext root = new BaseServerContext("");
		contextManager = new DefaultContextManager(root, true);
		deviceContext.setup(contextManager);
		// SNMP is switched off before start by reading snmpSettings, clearing enabled and writing
		// the table back.
		disableSnmp(deviceContext, getCaller());
		deviceContext.start();
	}
	
	public void testComplex() throws Exception {
		// Read-modify-write: the whole connectionProperties table is fetched, its address is
		// changed and the table is written back.
		DataTable connectionProperties = deviceContext.getVariable("connectionProperties", getCaller());
		connectionProperties.rec().setValue("address", "192.168.75.163");
		deviceContext.setVariable("connectionProperties", getCaller(), connectionProperties);
		DataTable dt = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS);
		int portToScan = 7;
		long timeout = 5000l;
		// Each settings row holds a port, the timeout and empty data to send, so the two rows give
		// two checks, on ports 7 and 22.
		DataRecord createSettingsRecord = TestEnvTcpService.createSettingsRecord(portToScan, timeout);
		dt.addRecord(createSettingsRecord);
		
		int portToScan2 = 22;
		DataRecord createSettingsRecord2 = TestEnvTcpService.createSettingsRecord(portToScan2, timeout);
		dt.addRecord(createSettingsRecord2);
		
		deviceContext.setVariable("tcpSettings", getCaller(), dt);
		IpHostDeviceDriver driver = (IpHostDeviceDriver) deviceContext.getDriver();
		final Service tcpService = driver.getService("genericTcp");
		
		Condition cond = new Condition() {
			@Override
			public boolean check() {
				if(tcpService.isEnabled()){
					// Results appear as variables named genericTcp plus the port number, and the
					// condition stays false until both are defined.
					if (deviceContext.getVariableDefinition("genericTcp7", getCaller()) != null
							&& deviceContext.getVariableDefinition("genericTcp22", getCaller()) != null) {
						DataTable result22;
						DataTable result7;
						try {
							result22 = deviceContext.getVariable("genericTcp22", getCaller());
							result7 = deviceContext.getVariable("genericTcp7", getCaller());
						} catch (ContextException e) {
							// check cannot throw a checked exception, so a ContextException is
							// wrapped in an unchecked one.
							throw new IllegalStateException(e);
						}
						Boolean successful22 = result22.rec().getBoolean("successful");
						Boolean successful7 = result7.rec().getBoolean("successful");
						if (successful22 && successful7) {
							return true;
						}
					}
				}
				return false;
			}
		};
		
		// TestUtils.wait is given 5000, 300 and the condition, and a false result ends the test
		// with a failure.
		if(!TestUtils.wait(5000, 300, cond)){
			deviceContext.getVariable("genericTcp22", getCaller());
			deviceContext.getVariable("genericTcp7", getCaller());
			fail("Ports were not successfully scanned");
		}
	}
	
	/**
	 * Turns SSH on in the sshSettings table and stores the script as bytes in the platform's
	 * default charset, along with the login name and password.
	 */
	public static void createSshScriptOnDevice(DeviceContext deviceContext, String script, CallerController caller,
			String username, String password) throws ContextException {
		DataTable var = deviceContext.getVariable("sshSettings", caller);
		var.rec().setValue("enabled", true);
		var.rec().setValue("script", new Data(script.getBytes()));
		var.rec().setValue("password", password);
		var.rec().setValue("userName", username);
		deviceContext.setVariable("sshSettings", caller, var);
	}

	private void disableSnmp(DeviceContext deviceContext, CallerController caller) throws ContextException {
		DataTable var = deviceContext.getVariable("snmpSettings", caller);
		var.rec().setValue("enabled", false);
		deviceContext.setVariable("snmpSettings", caller, var);
	}
}

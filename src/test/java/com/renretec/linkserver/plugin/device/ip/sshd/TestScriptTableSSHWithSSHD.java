/*
 * Runs a three-step expect-and-send script over SSH against a local server whose shell is an
 * ExperimentalShellFactory given canned device output. Each script row names what to wait for,
 * what to send, an error pattern and an error message. Values in braces name entries of the
 * variables table from getDefaultVariables, and values in single quotes are literal text. The test
 * asserts nothing itself, so it passes when execute returns without throwing.
 */
package com.renretec.linkserver.plugin.device.ip.sshd;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMContext;
import com.renretec.linkserver.plugin.device.ip.ccm.ScriptTable;
import com.renretec.linkserver.plugin.device.ip.ccm.ScriptTableSSH;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;

import java.security.KeyPair;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestScriptTableSSHWithSSHD {
	
	Logger logger = Logger.getLogger(getClass().getName());
	
	static final int TEST_SSH_PORT = 60122;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		BasicConfigurator.configure();
		Lres.reinit(Locale.ENGLISH);
	}
	
	/**
	 * Built once in the static block below and shared by every run of the test.
	 */
	private static DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
	
	/**
	 * These regular expressions are kept in fields so getDefaultVariables can place them in the
	 * variables table.
	 */
	private static String passwordPrompt;
	private static String commandPrompt;
	private static String unknownCommand;
	
	static {
		//wait for the command prompt and send the 'enable' command
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", "{commandPrompt}");
		rec.setValue("scriptTableSend", "'enable'");
		rec.setValue("scriptTableErrorExpect", "{passwordPrompt}");
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPassword") + "'");
		
		//wait for the password prompt and send the privileged password
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", "{passwordPrompt}");
		rec.setValue("scriptTableSend", "{privilegedPassword}");
		rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
		
		//wait for the command prompt (in privileged mode) and send the command that force the device to disable pagination
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", "{privCommandPrompt}");
		rec.setValue("scriptTableSend", "'term length 0'");
		rec.setValue("scriptTableErrorExpect", "{passwordPromptOrAccessDenied}");
		rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("badPrivPassword") + "'");
		
		// (?s) lets the dot cross line breaks and \z anchors at the very end, so this matches only
		// output that ends in the prompt, as in the second canned response.
		passwordPrompt = "(?s).*\\s*([Pp]assword: )\\z";
		// Matches output ending in a run of non-space characters and '>', such as cisco-2600-2>.
		commandPrompt = "(?s).*(\\s*\\S*>)\\z";
		// Matches an 'Unknown command' or 'Invalid input' message followed by a prompt ending in
		// '>' or '#'.
		unknownCommand = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z";
	}
	
	@Test
	public void testSSHShellSession() throws Exception {
		logger.info("testSSHShellSession");
		SSHServer sshd = new SSHServer(new AbstractFileServer.ServerAddress() {
			
			@Override
			public String getLocalAddress() {
				return "localhost";
			}
			
		});
		
		// The canned output is in script order: the first response ends as commandPrompt expects,
		// the second as passwordPrompt and the third as privCommandPrompt.
		String[] responses = new String[] { "cisco-2600-2>", "\r\nPassword: ", "\r\ncisco-2600-2#" };
		ExperimentalShellFactory shellFactory = new ExperimentalShellFactory(responses);
		
		sshd.start(TEST_SSH_PORT, new KeyStorage() {
			
			@Override
			public boolean writeKeyPair(String keyType, KeyPair keyPair) {
				return false;
			}
			
			@Override
			public KeyPair readKeyPair(String keyType) {
				return null;
			}
		}, shellFactory);
		
		String user = sshd.createRandomUser();
		String password = sshd.getUserPassword(user);
		
		DataTable variables = getDefaultVariables(user, password);
		// Runs the script against the local server on the test port, using the variables table.
		new ScriptTableSSH(TEST_SSH_PORT, 5000, 5000).execute("localhost", script, variables,
				CCMContext.FOFT_CONFIGURATION_DATA);
		sshd.stop();
	}
	
	/**
	 * userName and password come from the random server user, so the script's login matches the
	 * account the server created, while privilegedPassword is a fixed literal.
	 */
	private DataTable getDefaultVariables(String user, String password) {
		DataTable dt = new DataTable(ScriptTable.VFT_VARIABLES);
		DataRecord rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "userName");
		rec.setValue("scriptTableVariableValue", user);
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "password");
		rec.setValue("scriptTableVariableValue", password);
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "passwordPrompt");
		rec.setValue("scriptTableVariableValue", passwordPrompt);
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "privilegedPassword");
		rec.setValue("scriptTableVariableValue", "priv_password");
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "commandPrompt");
		rec.setValue("scriptTableVariableValue", commandPrompt);
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "privCommandPrompt");
		// Matches output ending in non-space characters and '#', such as the third canned
		// response.
		rec.setValue("scriptTableVariableValue", "(?s).*\\s*(\\S*#)\\z");
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "unknownCommand");
		rec.setValue("scriptTableVariableValue", unknownCommand);
		
		rec = dt.addRecord();
		rec.setValue("scriptTableVariableName", "passwordPromptOrAccessDenied");
		// Matches either a trailing password prompt or a '%' line containing 'Access denied'
		// followed by a '>' or '#' prompt.
		rec.setValue("scriptTableVariableValue",
				"(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z");
		
		return dt;
	}
	
}

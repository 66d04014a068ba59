/*
 * Tests ScriptTable against a hand-built expect/send table that logs in, enters configuration mode
 * and pushes the lines of a "configuration" variable. Each row names a regex to wait for in the
 * device stream and the text to send, plus an optional error regex and message. The script and
 * commandsSet tables and the prompt patterns are static and shared; each test builds a fresh
 * ScriptTable and variables table over them. The tests cover a full write, a write with a commands
 * filter, the stream ending early, a bare "@" row, a row with no send text, and a capture with no
 * following delimiter.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestScriptTableWriteConfig
{
	
	/**
	 * Per-instance logger, used only to mark which test is running.
	 */
	Logger								logger			= Logger.getLogger(getClass().getName());
	
	/**
	 * Each pattern uses (?s) so ".*" can cross line breaks, and ends in \z so the prompt must be
	 * the last text received. For example, "...\r\nUsername: " matches, but the same text followed
	 * by more data does not.
	 */
	private static String				userNamePrompt	= "(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z";
	private static String				passwordPrompt	= "(?s).*\\s*([Pp]assword: )\\z";
	/**
	 * Matches any non-space run ending in ">" at the end of the stream, such as "cisco-2600-2>".
	 */
	private static String				commandPrompt	= "(?s).*(\\s*\\S*>)\\z";
	/**
	 * "\S*#" also matches "cisco-2600-2(config)#", because the parentheses are non-space
	 * characters; only row order separates this from configurePrompt.
	 */
	private static String				privCommandPrompt	= "(?s).*\\s*(\\S*#)\\z";
	/**
	 * Requires a parenthesised mode before "#", so it matches "cisco-2600-2(config)#" and
	 * "cisco-2600-2(config-if)#" but not "cisco-2600-2#".
	 */
	private static String				configurePrompt	= "(?s).*\\s*(\\S*\\(\\S*\\)#)\\z";
	private static String				unknownCommand	= "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z";
	
	/**
	 * Row order is the dialogue order. The static block below fills this table with eight rows:
	 * username, password, enable, enable password, configure terminal, configuration lines, end,
	 * exit.
	 */
	private static DataTable			script			= new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
	
	/**
	 * Twelve CRLF-terminated lines. testWriteConfig expects all of them in order;
	 * testCommandModeClosed expects only the first.
	 */
	private static final String			basicConfig		= ""
			+ "service timestamps debug datetime msec\r\n" + "ip subnet-zero\r\n"
			+ "interface FastEthernet0/0\r\n" + " ip address 192.168.1.201 255.255.255.0\r\n" + " duplex auto\r\n"
			+ " speed auto\r\n" + "interface Serial0/0\r\n" + " no ip address\r\n" + " shutdown\r\n"
			+ "interface Serial0/1\r\n" + " no ip address\r\n" + "ip classless\r\n";
	
	private static DataTable			commandsSet;
	static
	{
		DataRecord rec = script.addRecord();
		rec.setValue("scriptTableExpect", userNamePrompt);
		rec.setValue("scriptTableSend", "admin");
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", passwordPrompt);
		rec.setValue("scriptTableSend", "good_password");
		// If a password prompt appears where the user-mode prompt was expected, this row's error
		// pattern matches it and reports "Bad Password".
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", commandPrompt);
		rec.setValue("scriptTableSend", "enable");
		rec.setValue("scriptTableErrorExpect", passwordPrompt);
		rec.setValue("scriptTableErrorMessage", "Bad Password");
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", passwordPrompt);
		rec.setValue("scriptTableSend", "priv_password");
		rec.setValue("scriptTableErrorExpect", unknownCommand);
		rec.setValue("scriptTableErrorMessage", "Unknown Command");
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", privCommandPrompt);
		rec.setValue("scriptTableSend", "configure terminal");
		rec.setValue("scriptTableErrorExpect", unknownCommand);
		rec.setValue("scriptTableErrorMessage", "Unknown Command");
		// "@configuration" sends the configuration variable one line at a time. In testWriteConfig
		// the input holds thirteen config-mode prompts after "Enter configuration commands":
		// twelve for basicConfig's lines and one for "end".
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", configurePrompt);
		rec.setValue("scriptTableSend", "@configuration");
		rec.setValue("scriptTableErrorExpect", unknownCommand);
		rec.setValue("scriptTableErrorMessage", "Unknown Command");
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", configurePrompt);
		rec.setValue("scriptTableSend", "end");
		rec.setValue("scriptTableErrorExpect", unknownCommand);
		rec.setValue("scriptTableErrorMessage", "Unknown Command");
		rec = script.addRecord();
		rec.setValue("scriptTableExpect", privCommandPrompt);
		rec.setValue("scriptTableSend", "exit");
		rec.setValue("scriptTableErrorExpect", unknownCommand);
		rec.setValue("scriptTableErrorMessage", "Unknown Command");
		
		commandsSet = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		DataRecord rec1 = commandsSet.addRecord();
		rec1.setValue("scriptTableExpect", privCommandPrompt);
		rec1.setValue("scriptTableSend", " @configuration");
		rec1.setValue("scriptTableErrorExpect", unknownCommand);
		rec1.setValue("scriptTableErrorMessage", "Unknown Command");
		rec1 = commandsSet.addRecord();
		rec1.setValue("scriptTableExpect", privCommandPrompt);
		rec1.setValue("scriptTableSend", "@");
		rec1.setValue("scriptTableErrorExpect", unknownCommand);
		rec1.setValue("scriptTableErrorMessage", "Unknown Command");
	}
	
	@BeforeClass
	public static void setUpBeforeClass()
			throws Exception
	{
		BasicConfigurator.configure();
		Lres.reinit(Locale.ENGLISH);
	}
	
	@Test
	public void testCommandModeClosed() throws IOException
	{
		logger.info("testCommandModeClosed");
		
		// The stream stops after the first config-mode prompt, so only the first configuration
		// line can be answered before input runs out.
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
			+ "cisco-2600-2#\r\n" + "cisco-2600-2(config)#");
		InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		
		ScriptTable st = new ScriptTable(script);
		DataTable variables = new DataTable(ScriptTable.VFT_VARIABLES);
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", "configuration");
		rec.setValue("scriptTableVariableValue", basicConfig);
		boolean wasEx = false;
		try
		{
			st.run(reader, writer, variables, null);
		}
		catch (DeviceException ex)
		{
			wasEx = true;
			// The end of the input stream is reported as the remote host closing the connection.
			Assert.assertEquals("Connection Closed By Remote Host", ex.getMessage());
		}
		Assert.assertTrue("There was no exception about closed connection", wasEx);
		// Writes up to and including the first basicConfig line, then nothing more; confirms each
		// configuration line waits for its own prompt.
		Assert.assertEquals("admin\r\n" + "good_password\r\n" + "enable\r\n" + "priv_password\r\n"
				+ "configure terminal\r\n" + "service timestamps debug datetime msec\r\n", writer.toString());
	}
	
	@Test
	public void testWriteConfig() throws IOException, DeviceException
	{
		logger.info("testWriteConfig");
		
		// Thirteen config-mode prompts and a final privileged prompt: one for each of the twelve
		// config lines, one for "end" and one for "exit".
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
			+ "cisco-2600-2#\r\n"
			+ "Enter configuration commands, one per line.  End with CNTL/Z.\r\n" + "cisco-2600-2(config)#\r\n"
			+ "cisco-2600-2(config)#\r\n" + "cisco-2600-2(config)#\r\n" + "cisco-2600-2(config-if)#\r\n"
			+ "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config-if)#\r\n"
			+ "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config-if)#\r\n"
			+ "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config-if)#\r\n" + "cisco-2600-2(config)#\r\n"
			+ "cisco-2600-2#");
		
		InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		
		ScriptTable st = new ScriptTable(script);
		DataTable variables = new DataTable(ScriptTable.VFT_VARIABLES);
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", "configuration");
		rec.setValue("scriptTableVariableValue", basicConfig);
		st.run(reader, writer, variables, null);
		Assert.assertEquals("admin\r\n" + "good_password\r\n" + "enable\r\n" + "priv_password\r\n"
				+ "configure terminal\r\n" + basicConfig + "end\r\n" + "exit\r\n", writer.toString());
	}
	
	@Test
	public void testWriteConfigWithEnd() throws IOException, DeviceException
	{
		logger.info("testWriteConfigWithEnd");
		// Begins with an empty line and contains "!" separators and a trailing "end". Only the
		// five real commands appear in the expected output, so the filter and empty-line handling
		// both apply.
		final String configWithEnd = "\r\n!"
				+ "\r\nip subnet-zero"
				+ "\r\ninterface FastEthernet0/0"
				+ "\r\n ip address 192.168.1.201 255.255.255.0"
				+ "\r\n duplex auto"
				+ "\r\n speed auto"
				+ "\r\n!"
				+ "\r\n!"
				+ "\r\nend";
		// Six config-mode prompts: five for the surviving lines and one for the script's own
		// "end".
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
				+ "cisco-2600-2#\r\n"
				+ "Enter configuration commands, one per line.  End with CNTL/Z.\r\n"
				+ "cisco-2600-2(config)#\r\n"
				+ "cisco-2600-2(config)#\r\n"
				+ "cisco-2600-2(config-if)#\r\n"
				+ "cisco-2600-2(config-if)#\r\n"
				+ "cisco-2600-2(config-if)#\r\n"
				+ "cisco-2600-2(config)#\r\n"
				+ "cisco-2600-2#");
		
		InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		
		ScriptTable st = new ScriptTable(script);
		DataTable variables = new DataTable(ScriptTable.VFT_VARIABLES);
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", "configuration");
		rec.setValue("scriptTableVariableValue", configWithEnd);
		rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", "commandsFilter");
		// Lines matching this regex, the "!" lines and the configuration's own "end", are not
		// sent. The script's "end" row still sends once.
		rec.setValue("scriptTableVariableValue", "(\\s*!)|(\\s*end)");
		st.run(reader, writer, variables, null);
		Assert.assertEquals("admin\r\n"
				+ "good_password\r\n"
				+ "enable\r\n"
				+ "priv_password\r\n"
				+ "configure terminal\r\n"
				+ "ip subnet-zero\r\n"
				+ "interface FastEthernet0/0\r\n"
				+ " ip address 192.168.1.201 255.255.255.0\r\n"
				+ " duplex auto\r\n"
				+ " speed auto\r\n" + "end\r\n" + "exit\r\n", writer.toString());
	}
	
	@Test
	public void testCommandsSet() throws IOException, DeviceException
	{
		logger.info("testCommandsSet");
		
		// Three privileged prompts, so lack of input cannot be what stops the run.
		String inputData = new String("\r\ncisco-2600-2#\r\n"
				+ "cisco-2600-2#\r\n" + "cisco-2600-2#");
		InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		
		ScriptTable st = new ScriptTable(commandsSet);
		DataTable variables = new DataTable(ScriptTable.VFT_VARIABLES);
		DataRecord rec = variables.addRecord();
		rec.setValue("scriptTableVariableName", "configuration");
		rec.setValue("scriptTableVariableValue", "some configuration command");
		boolean wasEx = false;
		try
		{
			st.run(reader, writer, variables, null);
		}
		catch (DeviceException ex)
		{
			wasEx = true;
			// The bare "@" in row 2 is rejected; row numbers in the message count from 1.
			Assert.assertEquals("Syntax Error, Row: 2", ex.getMessage());
		}
		Assert.assertTrue("There was no exception about sysntax error in 2nd line", wasEx);
		// The first row sent the variable without the leading space, and nothing was written for
		// row 2, so the check happens before sending.
		Assert.assertEquals("some configuration command\r\n", writer.toString());
	}
	
	/**
	 * The timeout turns a run that blocks waiting for input into a test failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void testRowWithoutSendIsPassed() throws IOException, DeviceException
	{
		// Only the first row has an expect; the input holds just one prompt, so rows 2 and 3 must
		// run without reading anything more.
		DataTable table = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		DataRecord rec = table.addRecord();
		rec.setValue("scriptTableExpect", commandPrompt);
		rec.setValue("scriptTableSend", "enable");
		rec = table.addRecord();
		rec.setValue("scriptTableSend", null);
		rec = table.addRecord();
		rec.setValue("scriptTableSend", "exit");
		
		InputStream reader = new ByteArrayInputStream("cisco-2600-2>".getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		new ScriptTable(table).run(reader, writer, null, null);
		// The row with a null send writes nothing at all, not even a CRLF.
		Assert.assertEquals("enable\r\n" + "exit\r\n", writer.toString());
	}
	
	@Test
	public void testOutputWithoutDelimiterIsRefused() throws IOException
	{
		// The row after the captured one has no expect regex to mark the end of the output
		DataTable table = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
		DataRecord rec = table.addRecord();
		rec.setValue("scriptTableExpect", commandPrompt);
		rec.setValue("scriptTableSend", "show version");
		rec.setValue("scriptTableOutput", CCMDeviceGeneric.V_COPY_OUTPUT);
		rec = table.addRecord();
		rec.setValue("scriptTableSend", "exit");
		
		InputStream reader = new ByteArrayInputStream("cisco-2600-2>\r\nIOS 12.4\r\ncisco-2600-2>".getBytes("ISO-8859-1"));
		try
		{
			new ScriptTable(table).run(reader, new StringWriter(), null, CCMDeviceGeneric.VFT_COMMANDS_OUTPUT);
			Assert.fail("Output captured without a delimiter");
		}
		catch (DeviceException ex)
		{
			// Row 1 is the capturing row; the run is rejected before any output is returned.
			Assert.assertEquals("No output delimiter after row 1", ex.getMessage());
		}
	}
}

/*
 * Tests run Cisco IOS TFTP copy scripts through ScriptTable against canned device transcripts.
 * Each test builds the bytes a device would return and passes them to runScriptTable, which
 * asserts two things: the exact text the script wrote back, and the text captured under
 * V_COPY_OUTPUT. The script variables are the CCMDeviceCiscoIOS defaults, patched by
 * updateVariables, so every test sends the same credentials, configuration type and URI. A failed
 * copy is not expected to throw; its error text only shows up in the captured output.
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

public class TestScriptTableTFTP
{
	/**
	 * Per-instance logger, used only to mark which test is running.
	 */
	Logger	logger	= Logger.getLogger(getClass().getName());
	
	public TestScriptTableTFTP()
	{
		
	}
	
	@BeforeClass
	public static void setUpBeforeClass()
			throws Exception
	{
		// Console logging and an English Lres locale are set once for the class, before any test
		// runs.
		BasicConfigurator.configure();
		Lres.reinit(Locale.ENGLISH);
	}
	
	@Test
	public void testCopyToTFTPCommand() throws IOException, DeviceException
	{
		logger.info("testCopyToTFTPCommand");
		
		// Transcript of a successful copy: login and enable prompts, then both copy prompts, then
		// the transfer result ending at the privileged prompt.
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
			+ "cisco-2600-2#\r\n"
			+ "Address or name of remote host [somethere.fm]? \r\n"
			+ "Translating \"somethere.fm\"...domain server (208.67.222.222) [OK]\r\n"
			+ "\r\n"
			+ "Destination filename [file.cfg]? \r\n"
			+ "!!\r\n"
			+ "5058 bytes copied in 0.128 secs (39516 bytes/sec)\r\n"
			+ "cisco-2600-2#");
		
		// Every line the script sends ends in CRLF. The three bare CRLFs after the copy command
		// are the empty answers the read script sends once the copy command is out.
		String outputData = "admin\r\n"
			+ "good_password\r\n"
			+ "enable\r\n"
			+ "priv_password\r\n"
			+ "copy startup-config tftp://somethere.fm/file.cfg\r\n" + "\r\n\r\n\r\n";
		
		// The capture starts just after the text consumed by the last matched expect (the filename
		// prompt) and runs to the end of input, so it opens with the CRLF that followed that
		// prompt.
		String commandsOutput = "\r\n"
			+ "!!\r\n"
			+ "5058 bytes copied in 0.128 secs (39516 bytes/sec)\r\n"
			+ "cisco-2600-2#";
		
		runScriptTable(CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetTFTP(), inputData, outputData, commandsOutput);
	}
	
	/**
	 * Shared driver for every test. It feeds inputData as the device stream, runs the script with
	 * the patched defaults, and compares what was written and what was captured in record 0 of the
	 * result table.
	 */
	private void runScriptTable(DataTable script, String inputData, String outputData, String cmdOutput) throws DeviceException, IOException
	{
		// ISO-8859-1 maps each of these characters to exactly one byte, so the bytes read match
		// the strings in the assertions one for one.
		InputStream reader = new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
		StringWriter writer = new StringWriter();
		
		ScriptTable st = new ScriptTable(script);
		DataTable scriptVariables = CCMDeviceCiscoIOS.getDefaultVariables();
		updateVariables(scriptVariables);
		// preprocess must see the patched variables before run, because run receives the same
		// table instance.
		st.preprocess(scriptVariables);
		// VFT_COMMANDS_OUTPUT is the format of the returned table; the copy output is read from
		// its first record.
		DataTable result = st.run(reader, writer, scriptVariables, CCMDeviceGeneric.VFT_COMMANDS_OUTPUT);
		String commandsOutput = result.getRecord(0).getString(CCMDeviceGeneric.V_COPY_OUTPUT);
		
		Assert.assertEquals(outputData, writer.toString());
		Assert.assertEquals(cmdOutput, commandsOutput);
	}
	
	/**
	 * Overwrites the values of the userName, password and privilegedPassword records already in
	 * the default table and leaves the other records as they are. It then appends
	 * configurationType and URI records.
	 */
	private void updateVariables(DataTable vars)
	{
		
		for (DataRecord rec : vars)
		{
			
			if (rec.getString("scriptTableVariableName").equals("userName"))
			{
				rec.setValue("scriptTableVariableValue", "admin");
			} else if (rec.getString("scriptTableVariableName").equals("password"))
			{
				rec.setValue("scriptTableVariableValue", "good_password");
			} else if (rec.getString("scriptTableVariableName").equals("privilegedPassword"))
			{
				rec.setValue("scriptTableVariableValue", "priv_password");
			}
		}
		DataRecord rec = vars.addRecord();
		rec.setValue("scriptTableVariableName", "configurationType");
		rec.setValue("scriptTableVariableValue", "startup");
		rec = vars.addRecord();
		rec.setValue("scriptTableVariableName", "URI");
		rec.setValue("scriptTableVariableValue", "tftp://somethere.fm/file.cfg");
	}
	
	@Test
	public void testCopyToTFTPError() throws IOException, DeviceException
	{
		logger.info("testCopyToTFTPError");
		
		// Same dialogue as the success case, but the transfer times out; run still has to return
		// normally.
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
			+ "cisco-2600-2#\r\n"
			+ "Address or name of remote host [somethere.fm]? \r\n"
			+ "Translating \"somethere.fm\"...domain server (208.67.222.222) [OK]\r\n"
			+ "\r\n"
			+ "Destination filename [file.cfg]? \r\n"
			+ ".....\r\n"
			+ "%Error opening tftp://somethere.fm/file.cfg (Timed out)\r\n"
			+ "cisco-2600-2#");
		
		String outputData = "admin\r\n"
			+ "good_password\r\n"
			+ "enable\r\n"
			+ "priv_password\r\n"
			+ "copy startup-config tftp://somethere.fm/file.cfg\r\n" + "\r\n\r\n\r\n";
		
		// The error line and the final prompt are captured verbatim, leaving the judgment of the
		// failure to whoever reads V_COPY_OUTPUT.
		String commandsOutput = "\r\n"
			+ ".....\r\n"
			+ "%Error opening tftp://somethere.fm/file.cfg (Timed out)\r\n"
			+ "cisco-2600-2#";
		
		runScriptTable(CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetTFTP(), inputData, outputData, commandsOutput);
	}
	
	@Test
	public void testCopyFromTFTPError() throws IOException, DeviceException
	{
		logger.info("testCopyFromTFTPError");
		
		// Write-direction transcript: the single filename prompt has a carriage return right after
		// "?", followed by the resolver error.
		String inputData = new String("\r\n\r\nUser Access Verification\r\n\r\nUsername: \r\nPassword: \r\ncisco-2600-2>\r\nPassword: \r\n"
			+ "cisco-2600-2#\r\n"
			+ "Destination filename [startup-config]?\r\nAccessing tftp://ftp.files.example/file.cfg...\r\n"
			+ "Translating \"ftp.files.example\"...domain server (208.67.222.222) (192.168.1.1)\r\n"
			+ "\r\n"
			+ "%Error opening tftp://ftp.files.example/config (Invalid IP address or hostname)\r\n" + "cisco-2600-2#");
		
		// The write script sends two bare CRLFs after its copy command, one fewer than the read
		// script.
		String outputData = "admin\r\n"
			+ "good_password\r\n"
			+ "enable\r\n"
			+ "priv_password\r\n"
			+ "copy tftp://somethere.fm/file.cfg startup-config\r\n" + "\r\n\r\n";
		
		// Opens with a lone "\n" because the carriage return after the filename prompt was
		// consumed with the prompt match.
		String commandsOutput = "\n"
			+ "Accessing tftp://ftp.files.example/file.cfg...\r\n"
			+ "Translating \"ftp.files.example\"...domain server (208.67.222.222) (192.168.1.1)\r\n"
			+ "\r\n"
			+ "%Error opening tftp://ftp.files.example/config (Invalid IP address or hostname)\r\n" + "cisco-2600-2#";
		
		runScriptTable(CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetTFTP(), inputData, outputData, commandsOutput);
	}
}

/*
 * Runs ScriptTable against canned device transcripts for copying a startup configuration to and
 * from a remote SCP location, and checks what the script writes back. The static initializers
 * build two ordered step tables, one for backup and one for restore, before any test runs. Each
 * test wraps a fixed transcript in a ByteArrayInputStream, runs a new ScriptTable over one table,
 * and compares the StringWriter with the expected sends. setUpBeforeClass configures log4j and
 * Lres once for the class.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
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

public class TestScriptTableSCP
{
  Logger logger = Logger.getLogger(this.getClass().getName());
  /**
   * (?s) lets . span line breaks and \z anchors at the very end of the text, so this matches only
   * when the received text ends in "Password: " or "password: ".
   */
  private static String passwordPrompt = "(?s).*\\s*([Pp]assword: )\\z";
  /**
   * Matches text ending in a run of non-blank characters followed by '>', such as "cisco-2600-2>".
   */
  private static String commandPrompt = "(?s).*(\\s*\\S*>)\\z";
  /**
   * Same shape as commandPrompt but ending in '#', the prompt the transcripts show after enable
   * succeeds.
   */
  private static String privCommandPrompt = "(?s).*\\s*(\\S*#)\\z";
  private static String unknownCommand = "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z";

  private static String VF_COPY_OUTPUT = "copyOutput";
  public static TableFormat VFT_COPY_OUTPUT = new TableFormat(1, 1);
  
  static
  {
    // The field name equals the scriptTableOutput value of the backup table's seventh row, so
    // testCopySCPError reads the captured text back under this name.
    VFT_COPY_OUTPUT.addField('S', VF_COPY_OUTPUT, null);
  }  
  
  /**
   * Rows are used in insertion order, and each row answers one prompt of the backup transcript in
   * turn.
   */
  private static DataTable scriptBackup = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
  static
  {
    // Each row sets a pattern to wait for, the text to send, and an error pattern paired with the
    // message to report if the device answers with that pattern instead.
    DataRecord rec = scriptBackup.addRecord();
    rec.setValue("scriptTableExpect", commandPrompt);
    rec.setValue("scriptTableSend", "enable");
    rec.setValue("scriptTableErrorExpect", passwordPrompt);
    rec.setValue("scriptTableErrorMessage", "Bad Password");
    rec = scriptBackup.addRecord();
    rec.setValue("scriptTableExpect", passwordPrompt);
    rec.setValue("scriptTableSend", "priv_password");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");
    rec = scriptBackup.addRecord();
    rec.setValue("scriptTableExpect", privCommandPrompt);
    rec.setValue("scriptTableSend", "copy startup-config scp://username@backup.example/file.cfg");
    rec.setValue("scriptTableErrorExpect", passwordPrompt);
    rec.setValue("scriptTableErrorMessage", "Bad Privileged Password");
    rec = scriptBackup.addRecord();
    // Needs "Address", then a bracketed default and "? " at the end, as in "Address or name of
    // remote host [backup.example]? ".
    rec.setValue("scriptTableExpect", "(?s).*(Address).*(\\[\\S*\\]\\?\\s)\\z");
    // An empty send accepts the bracketed default, and it shows up as a bare "\r\n" in the
    // expected output.
    rec.setValue("scriptTableSend", "");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");
    rec = scriptBackup.addRecord();
    // This row and the next one are identical because the backup transcript asks two Destination
    // questions, one for the username and one for the filename.
    rec.setValue("scriptTableExpect", "(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z");
    rec.setValue("scriptTableSend", "");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");
    rec = scriptBackup.addRecord();
    rec.setValue("scriptTableExpect", "(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z");
    rec.setValue("scriptTableSend", "");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");  
    // Answers the second password prompt with the SSH password and names copyOutput as the output
    // for this step; this row has no error pattern.
    rec = scriptBackup.addRecord();
    rec.setValue("scriptTableExpect", passwordPrompt);
    rec.setValue("scriptTableSend", "ssh_password");
    rec.setValue("scriptTableOutput", VF_COPY_OUTPUT);  
    rec = scriptBackup.addRecord();
    // Requires a CRLF right before the '#' prompt at the end, so it waits for the prompt that
    // follows the copy report.
    rec.setValue("scriptTableExpect", "(?s)\\r\\n(\\S*#)\\z");
    rec.setValue("scriptTableSend", "");
    rec.setValue("scriptTableErrorExpect", unknownCommand);
    rec.setValue("scriptTableErrorMessage", "Unknown Command");  
  }

  /**
   * Shorter than scriptBackup: the restore transcript asks no Address question and only one
   * Destination question, so there is one empty-send row.
   */
  private static DataTable scriptRestore = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
  static
  {
    DataRecord rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", commandPrompt);
    rec1.setValue("scriptTableSend", "enable");
    rec1.setValue("scriptTableErrorExpect", passwordPrompt);
    rec1.setValue("scriptTableErrorMessage", "Bad Password");
    rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", passwordPrompt);
    rec1.setValue("scriptTableSend", "priv_password");
    rec1.setValue("scriptTableErrorExpect", unknownCommand);
    rec1.setValue("scriptTableErrorMessage", "Unknown Command");
    rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", privCommandPrompt);
    rec1.setValue("scriptTableSend", "copy scp://username@backup.example/file.cfg startup-config");
    rec1.setValue("scriptTableErrorExpect", passwordPrompt);
    rec1.setValue("scriptTableErrorMessage", "Bad Privileged Password");
    rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", "(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z");
    rec1.setValue("scriptTableSend", "");
    rec1.setValue("scriptTableErrorExpect", unknownCommand);
    rec1.setValue("scriptTableErrorMessage", "Unknown Command");
    rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", passwordPrompt);
    rec1.setValue("scriptTableSend", "ssh_password");
    rec1.setValue("scriptTableOutput", VF_COPY_OUTPUT);  
    rec1 = scriptRestore.addRecord();
    rec1.setValue("scriptTableExpect", "(?s)\\r\\n(\\S*#)\\z");
    rec1.setValue("scriptTableSend", "");
    rec1.setValue("scriptTableErrorExpect", unknownCommand);
    rec1.setValue("scriptTableErrorMessage", "Unknown Command");  
  }

  @BeforeClass
  public static void setUpBeforeClass() throws Exception
  {
    BasicConfigurator.configure();
    Lres.reinit(Locale.ENGLISH);
  }
  
  @Test
  public void testCopyToSCPCommand() throws IOException, DeviceException
  {
    logger.info("testCopyToSCPCommand");
    // Each prompt line lines up with one row of scriptBackup, in the same order.
    String inputData = new String(
        "cisco-2600-2>\r\n" 
        + "Password: \r\n" 
        + "cisco-2600-2#\r\n" 
        + "Address or name of remote host [backup.example]? \r\n" 
        + "Translating \"backup.example\"...domain server (192.168.1.1) (208.67.222.222) [OK]\r\n"
        + "Destination username [username]? \r\n" 
        + "Destination filename [file.cfg]? \r\n" 
        + "Writing file.cfg \r\n" 
        + "Password: \r\n" 
        + " Sink: C0644 2075 file.cfg\r\n"
        + "!\r\n"
        + "2075 bytes copied in 13.847 secs (150 bytes/sec)\r\n"
        + "cisco-2600-2#"); 

    // ISO-8859-1 gives exactly one byte per character of this ASCII transcript.
    InputStream reader =  new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(scriptBackup);  
    // Null is passed for the output format, so this test checks only the sent text.
    st.run(reader, writer, null, null);
    // Each send ends with "\r\n": three empty lines answer the Address prompt and two Destination
    // prompts, and the final one comes from the last row's empty send.
    Assert.assertEquals(
        "enable\r\n" 
        + "priv_password\r\n" 
        + "copy startup-config scp://username@backup.example/file.cfg\r\n" 
        + "\r\n" 
        + "\r\n" 
        + "\r\n"
        + "ssh_password\r\n" 
        + "\r\n",
        writer.toString());
  }   
  
  @Test
  public void testCopySCPError() throws IOException, DeviceException
  {
    logger.info("testCopySCPError");
    // The copy fails after the SSH password, yet the transcript still ends with a CRLF and a '#'
    // prompt, so the last row matches and the run is expected to finish normally.
    String inputData = new String(
        "cisco-2600-2>\r\n" 
        + "Password: \r\n" 
        + "cisco-2600-2#\r\n" 
        + "Address or name of remote host [backup.example]? \r\n" 
        + "Translating \"backup.example\"...domain server (192.168.1.1) (208.67.222.222) [OK]\r\n"
        + "Destination username [username]? \r\n" 
        + "Destination filename [file.cfg]? \r\n" 
        + "Writing file.cfg \r\n" 
        + "Password: \r\n" 
        + "\r\n% Authentication failed.\r\n\r\n"
        + "%Error writing scp://*****@backup.example/file.cfg (Permission denied)\r\n"
        + "cisco-2600-2#"); 

    InputStream reader =  new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(scriptBackup);  
    // Passing VFT_COPY_OUTPUT makes run return a table whose record carries the captured
    // copyOutput text.
    DataTable result = st.run(reader, writer, null, VFT_COPY_OUTPUT);
    Assert.assertEquals(
        "enable\r\n" 
        + "priv_password\r\n" 
        + "copy startup-config scp://username@backup.example/file.cfg\r\n" 
        + "\r\n" 
        + "\r\n" 
        + "\r\n"
        + "ssh_password\r\n" 
        + "\r\n",
        writer.toString());
    DataRecord rec = result.rec();
    String copyOutput = rec.getValueAsString(VF_COPY_OUTPUT);
    // The captured text is everything after "Password: " up to and including the final prompt.
    // That is why it begins with two CRLFs: the one ending the password line and the blank line
    // before the error.
    Assert.assertEquals(
        "\r\n" 
        + "\r\n% Authentication failed.\r\n\r\n"
        + "%Error writing scp://*****@backup.example/file.cfg (Permission denied)\r\n"
        + "cisco-2600-2#",
        copyOutput);
  }    
  
  @Test
  public void testCopyFromSCPCommand() throws IOException, DeviceException
  {
    logger.info("testCopyFromSCPCommand");
    // Only a Destination filename prompt appears between the copy command and the password, which
    // matches scriptRestore's single empty-send row.
    String inputData = new String(
        "cisco-2600-2>\r\n" 
        + "Password: \r\n" 
        + "cisco-2600-2#\r\n" 
        + "Destination filename [running-config]? \r\n" 
        + "Translating \"backup.example\"...domain server (208.67.222.222) [OK]\r\n" 
        + "\r\n" 
        + "Password: \r\n" 
        + "!\r\n" 
        + "66 bytes copied in 6.679 secs (10 bytes/sec)\r\n" 
        + "cisco-2600-2#"); 

    InputStream reader =  new ByteArrayInputStream(inputData.getBytes("ISO-8859-1"));
    StringWriter writer = new StringWriter();
    ScriptTable st = new ScriptTable(scriptRestore);
    st.run(reader, writer, null, null);
    // Only one empty line follows the copy command here, against three in the backup direction.
    Assert.assertEquals(
        "enable\r\n" 
        + "priv_password\r\n" 
        + "copy scp://username@backup.example/file.cfg startup-config\r\n" 
        + "\r\n" 
        + "ssh_password\r\n" 
        + "\r\n",
        writer.toString());
  }   
  
}

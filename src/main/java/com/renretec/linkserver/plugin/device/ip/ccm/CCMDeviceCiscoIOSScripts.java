/*
 * Builds the step tables that drive a Cisco IOS session to read or write its configuration, or to
 * add an ARP entry. Each public get method creates a new table in the ScriptTable.VFT_SCRIPT_TABLE
 * format and fills it by calling the addScriptLines helpers in order, so the records form one
 * dialogue from top to bottom. Telnet variants first append username and password steps, while SSH
 * variants begin at the command prompt. Each record names a prompt to expect and usually text to
 * send, and may add an error prompt with its message and an output name. Values are written as
 * single-quoted literals, braced names and + joins.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.ip.Lres;

/**
 * Holds only static methods and keeps no state, so every get call returns a new table that a
 * caller may change without affecting any other caller.
 */
public class CCMDeviceCiscoIOSScripts
{
  
  /**
   * Unlike the other Telnet getters, this one writes its own login steps instead of calling
   * addScriptLinesUserNamePassword, so a second username prompt after the password is caught and
   * reported as ccmBadUsername.
   */
  public static DataTable getScriptReadConfigTelnetShell ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableSend", "{userName}");
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{password}");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    // The localized text is wrapped in single quotes so the field holds a quoted literal, in the
    // same form as the other values; the lookup runs here, when the table is built.
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmBadUsername") + '\'');
    addScriptLinesReadConfigShell (script);
    return script;
  }
  
  /**
   * SSH tables get no login records; the first record already expects the command prompt.
   */
  public static DataTable getScriptReadConfigSSHShell ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesReadConfigShell (script);
    return script;
  }
  
  /**
   * Appends five records after any login records already in the table: enter privileged mode, turn
   * off paging, show the configuration, then wait for its end. With configurationType 'running',
   * the send on the fourth record yields 'show running-config'.
   */
  public static void addScriptLinesReadConfigShell (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    // Seeing the username prompt again instead of the command prompt means the login was refused,
    // which is why the message is badPassword.
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    // If 'enable' is answered with an unknown-command reply instead of a password prompt, the step
    // fails with ccmUnknownCommand.
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    // Paging is turned off before the show command so the whole configuration arrives without
    // pauses; a password or access-denied reply here means the privileged password was rejected.
    rec.setValue ("scriptTableSend", "'term length 0'");
    rec.setValue ("scriptTableErrorExpect", "{passwordPromptOrAccessDenied}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'show ' + {configurationType} + '-config'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    // The reply to this step becomes the output named 'configuration', passed through the
    // showConfigFilter value.
    rec.setValue ("scriptTableOutput", "'configuration'");
    rec.setValue ("scriptTableOutputFilter", "{showConfigFilter}");
    rec = script.addRecord ();
    // This last record sends nothing; it only waits for the end-of-config text.
    rec.setValue ("scriptTableExpect", "{endOfConfig}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  /**
   * Login records must come first, because the copy helper's first record expects the command
   * prompt that follows a login.
   */
  public static DataTable getScriptReadConfigTelnetFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesReadConfigFTP (script);
    return script;
  }
  
  public static DataTable getScriptReadConfigSSHFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesReadConfigFTP (script);
    return script;
  }
  
  /**
   * Appends six records: enter privileged mode, copy the device configuration to {URI}, answer the
   * address and destination checks, then wait for the plain prompt. With configurationType
   * 'startup' and a URI value u, the send on the third record yields 'copy startup-config '
   * followed by u. The TFTP getters use it too.
   */
  public static void addScriptLinesReadConfigFTP (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'copy ' + {configurationType} + '-config ' + {URI}");
    // A second password prompt after the copy command means the privileged password failed,
    // reported as badPrivPassword.
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{addressCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{destinationCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    // The reply to the destination check becomes the output named by
    // CCMDeviceGeneric.V_COPY_OUTPUT, quoted so the name is a literal.
    rec.setValue ("scriptTableOutput", "'" + CCMDeviceGeneric.V_COPY_OUTPUT + "'");
    rec = script.addRecord ();
    // The final step waits for the plain prompt that follows the copy.
    rec.setValue ("scriptTableExpect", "{simplePrompt}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  public static DataTable getScriptReadConfigTelnetSCP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesReadConfigSCP (script);
    return script;
  }
  
  public static DataTable getScriptReadConfigSSHSCP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesReadConfigSCP (script);
    return script;
  }
  
  /**
   * Same opening as the FTP helper, but after the address check it expects the destination check
   * twice and then a password prompt answered with {SSH_PASSWORD}. The copy output comes from that
   * password step rather than from a destination check, for seven records in all.
   */
  public static void addScriptLinesReadConfigSCP (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'copy ' + {configurationType} + '-config ' + {URI}");
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{addressCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{destinationCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{destinationCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{SSH_PASSWORD}");
    rec.setValue ("scriptTableOutput", "'" + CCMDeviceGeneric.V_COPY_OUTPUT + "'");
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{simplePrompt}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  /**
   * Appends the plain login pair, username then password, with no error checks of its own, so a
   * refused login is caught by the next helper's first record, which treats a repeated username
   * prompt as an error.
   */
  public static void addScriptLinesUserNamePassword (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableSend", "{userName}");
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{password}");
  }
  
  /**
   * TFTP reads reuse the FTP helper unchanged, so this table is identical to the Telnet FTP one.
   */
  public static DataTable getScriptReadConfigTelnetTFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesReadConfigFTP (script);
    return script;
  }
  
  public static DataTable getScriptReadConfigSSHTFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesReadConfigFTP (script);
    return script;
  }
  
  public static DataTable getScriptWriteConfigTelnetShell ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesWriteConfigShell (script);
    return script;
  }
  
  public static DataTable getScriptWriteConfigSSHShell ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesWriteConfigShell (script);
    return script;
  }
  
  public static void addScriptLinesWriteConfigShell (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'configure terminal'");
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{configurePrompt}");
    rec.setValue ("scriptTableSend", "'@configuration'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    // This record's error message is a fixed English literal, not a localized Lres string.
    rec.setValue ("scriptTableErrorMessage", "'Unknown Command In Configuration'");
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{configurePrompt}");
    rec.setValue ("scriptTableSend", "'end'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    // Leaves the session from privileged mode once 'end' has closed configure mode.
    rec.setValue ("scriptTableSend", "'exit'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  public static DataTable getScriptWriteConfigTelnetFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesWriteConfigFTP (script);
    return script;
  }
  
  public static DataTable getScriptWriteConfigSSHFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesWriteConfigFTP (script);
    return script;
  }
  
  /**
   * Reverses the read copy: {URI} is the source and the device configuration the target, so with
   * URI u and configurationType 'running' the send yields 'copy ' followed by u and '
   * running-config'. Only one destination check follows, and its reply becomes the V_COPY_OUTPUT
   * output. TFTP writes use it too.
   */
  public static void addScriptLinesWriteConfigFTP (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'copy ' + {URI} + ' ' + {configurationType} + '-config'");
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{destinationCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec.setValue ("scriptTableOutput", "'" + CCMDeviceGeneric.V_COPY_OUTPUT + "'"); 
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{simplePrompt}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  public static DataTable getScriptWriteConfigTelnetSCP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesWriteConfigSCP (script);
    return script;
  }
  
  public static DataTable getScriptWriteConfigSSHSCP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesWriteConfigSCP (script);
    return script;
  }
  
  /**
   * Like the FTP write helper, except that the destination check is followed by a password prompt
   * answered with {SSH_PASSWORD}, and that step carries the copy output.
   */
  public static void addScriptLinesWriteConfigSCP (DataTable script)
  {
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'copy ' + {URI} + ' ' + {configurationType} + '-config'");
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{destinationCheckRequest}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{SSH_PASSWORD}");
    rec.setValue ("scriptTableOutput", "'" + CCMDeviceGeneric.V_COPY_OUTPUT + "'");
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{simplePrompt}");
    rec.setValue ("scriptTableSend", "");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
  }
  
  /**
   * Same records as the Telnet FTP write table.
   */
  public static DataTable getScriptWriteConfigTelnetTFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesUserNamePassword (script);
    addScriptLinesWriteConfigFTP (script);
    return script;
  }
  
  public static DataTable getScriptWriteConfigSSHTFTP ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    addScriptLinesWriteConfigFTP (script);
    return script;
  }
  
  public static Object getScriptAddARPRecord ()
  {
    DataTable script = new DataTable (ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{commandPrompt}");
    rec.setValue ("scriptTableSend", "'enable'");
    rec.setValue ("scriptTableErrorExpect", "{userNamePrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableSend", "{privilegedPassword}");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue ("scriptTableSend", "'configure terminal'");
    rec.setValue ("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("badPrivPassword") + '\'');
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{configurePrompt}");
    rec.setValue ("scriptTableSend", "'arp ' + {IP} + ' ' + {MAC} + ' ARPA'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    // The device's response to the arp command is the script's output (the scriptOutput field of
    // the result of running a configuration script).
    rec.setValue ("scriptTableOutput", "'" + CCMContext.VF_SCRIPT_OUTPUT + "'");
    // Leaves configure mode; unlike the write-shell table, no 'exit' step follows.
    rec = script.addRecord ();
    rec.setValue ("scriptTableExpect", "{configurePrompt}");
    rec.setValue ("scriptTableSend", "'end'");
    rec.setValue ("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue ("scriptTableErrorMessage", '\'' + Lres.get ().getString ("ccmUnknownCommand") + '\'');
    return script;
  }
  
}

/*
 * Drives configuration backup and restore for Cisco IOS devices. It works either by running
 * Telnet/SSH scripts or by having the device copy its configuration to or from a local FTP, SCP or
 * TFTP server through SNMP sets on the copy table. The static blocks build the selectable
 * configuration types and control protocols that the settings forms offer. Per-transfer writer
 * objects are kept in two static maps and looked up by transfer name. The SNMP path always runs in
 * the same order: prepare a server user or file, create the copy row, poll its state until it
 * finishes, destroy the row, then clean up the server side.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;
import com.renretec.linkserver.plugin.device.snmp.SnmpGetFunction;
import com.renretec.linkserver.plugin.device.snmp.SnmpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Adds the Cisco-specific pieces to the generic device: default script variables and scripts, a
 * settings layout, writer transfers for each control protocol, and the SNMP copy-table
 * implementation of the read and write hooks.
 */
public class CCMDeviceCiscoIOS extends CCMDeviceGeneric {

  /**
   * Column OID prefixes of the copy table. Each ends with a dot so a row index can be appended
   * directly; for example, the protocol prefix plus row 4711 gives the OID ending in ".2.4711".
   */
  private static final String CC_COPY_PROTOCOL_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.2.";
  private static final String CC_COPY_SOURCE_FILE_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.3.";
  private static final String CC_COPY_DEST_FILE_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.4.";

  private static final String CC_COPY_FILE_NAME_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.6.";
  private static final String CC_COPY_USER_NAME_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.7.";
  private static final String CC_COPY_USER_PASSWORD_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.8.";

  private static final String CC_COPY_STATE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.10.";
  private static final String CC_COPY_ENTRY_ROW_STATUS_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.14.";

  private static final String CC_COPY_SERVER_ADDRESS_TYPE_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.15.";
  private static final String CC_COPY_SERVER_ADDRESS_REV1_OID = "1.3.6.1.4.1.9.9.96.1.1.1.1.16.";

  /**
   * Row status values: create-and-go makes and starts the row in one set, active is what a running
   * row reports, and destroy removes it.
   */
  private static final String CC_COPY_ENTRY_ROW_STATUS_ACTIVE = "1";
  private static final String CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO = "4";
  private static final String CC_COPY_ENTRY_ROW_STATUS_DESTROY = "6";

  /**
   * Copy state values read back while polling. Waiting and running keep the poll loop going,
   * successful ends it, and failed raises an error.
   */
  private static final String CC_COPY_STATE_WAITING = "1";
  private static final String CC_COPY_STATE_RUNNING = "2";

  private static final String CC_COPY_STATE_FAILED = "4";
  private static final String CC_COPY_STATE_SUCCESSFUL = "3";

  /**
   * File type codes. They are used for both the source and the destination column, so a read sends
   * the config type as source and network file as destination, and a write does the reverse.
   */
  private static final String CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE = "1";
  private static final String CC_COPY_SOURCE_FILE_TYPE_STARTUP_CONFIG = "3";
  private static final String CC_COPY_SOURCE_FILE_TYPE_RUNNING_CONFIG = "4";

  /**
   * Protocol codes written to the protocol column, picked from the transfer name in the SNMP read
   * and write methods.
   */
  private static final String CC_COPY_PROTOCOL_TFTP = "1";
  private static final String CC_COPY_PROTOCOL_FTP = "2";
  private static final String CC_COPY_PROTOCOL_SCP = "4";

  /**
   * Address type codes. The request builder picks IPv4 when the server address looks like a dotted
   * quad and DNS otherwise.
   */
  private static final String CC_COPY_SERVER_ADDRESS_TYPE_IPV4 = "1";
  private static final String CC_COPY_SERVER_ADDRESS_TYPE_DNS = "16";

  /**
   * Prompt pattern that makeScriptTableFromCmdString waits for before each command and at the end
   * of the generated script.
   */
  public static final String COMMON_PROMPT_REGEX = "(?s)[\\\\r\\\\n]*(\\\\S*([#>])|(:\\\\s*))\\\\z";

  // ccmSettings
  public static final String VF_CCM_SETTINGS_PASSWORD = "ccmSettingsPassword";
  public static final String VF_CCM_SETTINGS_PRIV_PASSWORD = "ccmSettingsPrivPassword";

  public static final String CONFIGURATION_TYPE_STARTUP = "startup";
  public static final String CONFIGURATION_TYPE_RUNNING = "running";

  /**
   * This field is created before the static block below runs, because Java runs static
   * initializers in textual order, so the block can add fields to it safely.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_ALL = new TableFormat(1, 1);
  public static TableFormat FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY;

  static
  {
    // Builds the configuration-type field with three choices (default, startup, running) in
    // insertion order, which the LinkedHashMap keeps for display.
    FieldFormat ff = FieldFormat.create("configurationType", 'S', Lres.get().getString("ccmConfigurationType"));
    Map<Object, String> confTypes = new LinkedHashMap<Object, String>();
    confTypes.put("default", Lres.get().getString("ccmConfigurationTypeDefault"));
    confTypes.put(CONFIGURATION_TYPE_STARTUP, Lres.get().getString("ccmConfigurationTypeStartup"));
    confTypes.put(CONFIGURATION_TYPE_RUNNING, Lres.get().getString("ccmConfigurationTypeRunning"));
    ff.setSelectionValues(confTypes);

    FIFT_BACKUP_CONFIGURATION_ALL.addField(ff);

    // A second one-row format that offers only the running choice; getRestoreConfigurationTypes
    // returns it for Shell transfers.
    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY = new TableFormat(1, 1);
    ff = FieldFormat.create("configurationType", 'S', Lres.get().getString("ccmConfigurationType"));
    confTypes = new LinkedHashMap<Object, String>();
    confTypes.put(CONFIGURATION_TYPE_RUNNING, Lres.get().getString("ccmConfigurationTypeRunning"));
    ff.setSelectionValues(confTypes);

    FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY.addField(ff);
  }

  /**
   * Shared control-protocol field offering Telnet, SSH and SNMP. The static block below fills its
   * choices, and getSettingsTableFormat adds this same instance to each settings format it builds.
   */
  protected static FieldFormat FF_SETTINGS_CONTROL_PROTOCOL_CISCO_IOS = FieldFormat.create("ccmControlProtocol", 'S', Lres.get().getString("ccmControlProtocol"));

  static
  {
    Map<Object, String> controlProtocolsList = new LinkedHashMap<Object, String>();
    controlProtocolsList.put("Telnet", "Telnet");
    controlProtocolsList.put("SSH", "SSH");
    controlProtocolsList.put("SNMP", "SNMP");

    FF_SETTINGS_CONTROL_PROTOCOL_CISCO_IOS.setSelectionValues(controlProtocolsList);
  }

  /**
   * Lookup tables from transfer name (Shell, FTP, SCP, TFTP) to a writer. They are static, so
   * every instance shares them, and each constructor call replaces both maps with fresh ones.
   */
  private static Map<String, ConfigWriterTransfer> writerTransferTelnet;
  private static Map<String, ConfigWriterTransfer> writerTransferSSH;

  /**
   * Besides the superclass setup, fills both writer maps. The getWriterTransfer methods rely on
   * them being non-null after any instance has been built.
   */
  public CCMDeviceCiscoIOS(CCMContext _ccm, String _name)
  {
    super(_ccm, _name);

    initWriterTransferTelnet();
    initWriterTransferSSH();
  }

  /**
   * Returns a new Cisco IOS detector on each call.
   */
  public CCMDeviceDetector getDetector()
  {
    return new CCMDeviceDetectorCiscoIOS();
  }

  /**
   * Backups always offer all three configuration types, whatever the transfer protocol.
   */
  public TableFormat getBackupConfigurationTypes()
  {
    return FIFT_BACKUP_CONFIGURATION_ALL;
  }

  /**
   * Reads the "default" value from the device settings, which getSettingsTableFormat defines with
   * running as its default. It returns that value wrapped in a one-record table of the
   * default-config-type format.
   */
  public DataTable getDefaultConfigurationType() throws DeviceException
  {
    DataTable settings = ccm.getSettings();
    DataRecord rec = settings.rec();
    String configType = rec.getString("default");

    DataTable dt = new DataTable(CCMContext.FOFT_DEFAULT_CONFIG_TYPE);
    rec = dt.addRecord();
    rec.setValue("configurationType", configType);
    return dt;
  }

  /**
   * Restore choices depend on the transfer protocol stored in the settings. Shell gives running
   * only, and every other value gives all three types.
   */
  public DataTable getRestoreConfigurationTypes() throws DeviceException
  {
    DataTable settings = ccm.getSettings();
    DataRecord rec = settings.rec();
    String transfer = rec.getString("ccmTransferProtocol");

    // Shell transfer can only restore the running configuration
    if(transfer.equals("Shell")){
      return new DataTable(FIFT_BACKUP_CONFIGURATION_RUNNING_ONLY);
    }
    return new DataTable(FIFT_BACKUP_CONFIGURATION_ALL);
  }

  /**
   * Builds a new settings format on every call. The fields are: default configuration type (preset
   * to running, selectable running or startup), control protocol, transfer protocol, connection
   * settings, script variables preset from getDefaultVariables, and then the read/write script
   * name fields added by the superclass helper.
   */
  public TableFormat getSettingsTableFormat()
  {
    TableFormat tf = new TableFormat(1, 1);

    FieldFormat ff = FieldFormat.create("default", 'S', Lres.get().getString("ccmConfigurationTypeDefault"), CONFIGURATION_TYPE_RUNNING);
    ff.addSelectionValue(CONFIGURATION_TYPE_RUNNING, Lres.get().getString("ccmConfigurationTypeRunning"));
    ff.addSelectionValue(CONFIGURATION_TYPE_STARTUP, Lres.get().getString("ccmConfigurationTypeStartup"));
    tf.addField(ff);


    tf.addField(FF_SETTINGS_CONTROL_PROTOCOL_CISCO_IOS);
    tf.addField(FF_SETTINGS_TRANSFER_PROTOCOL);
    tf.addField(FF_SETTINGS_CONNECTION_SETTINGS);
    ff = FieldFormat.create("ccmScriptVariables", 'T', Lres.get().getString("ccmScriptVariables"));
    ff.setDefault(getDefaultVariables());
    tf.addField(ff);

    addConfigurationReadWriteScriptsNames(tf);
    return tf;
  }

  // Default script variables: credentials and the prompt/filter regexes used by Cisco IOS scripts
  public static DataTable getDefaultVariables()
  {
    // One record per variable, each holding a name and a value. The three credentials start empty;
    // every later value is a regular expression or filter that the scripts refer to by name.
    DataTable dt = new DataTable(ScriptTable.VFT_VARIABLES);
    DataRecord rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "userName");
    rec.setValue("scriptTableVariableValue", "");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "password");
    rec.setValue("scriptTableVariableValue", "");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "privilegedPassword");
    rec.setValue("scriptTableVariableValue", "");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "userNamePrompt");
    // Matches output that ends with "Username: " or with "Login" followed by ": ", with either
    // letter case at the start.
    rec.setValue("scriptTableVariableValue",
        "(?s).*\\s*(([Uu]sername: )|([Ll]ogin.*: ))\\z");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "passwordPrompt");
    rec.setValue("scriptTableVariableValue", "(?s).*\\s*([Pp]assword: )\\z");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "commandPrompt");
    // Matches output that ends in a non-privileged prompt such as "Router>". privCommandPrompt
    // below matches "Router#" instead.
    rec.setValue("scriptTableVariableValue", "(?s).*(\\s*\\S*>)\\z");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "privCommandPrompt");
    rec.setValue("scriptTableVariableValue", "(?s).*\\s*(\\S*#)\\z");
    rec = dt.addRecord();

    // Same as the two prompts above combined, but anchored only after leading line breaks, so
    // "\r\nSwitch#" and "Switch>" both match.
    rec.setValue("scriptTableVariableName", "simplePrompt");
    rec.setValue("scriptTableVariableValue", "(?s)[\\r\\n]*(\\S*[#>])\\z");
    rec = dt.addRecord();

    // Matches a configuration-mode prompt such as "Router(config)#" or "Router(config-if)#".
    rec.setValue("scriptTableVariableName", "configurePrompt");
    rec.setValue("scriptTableVariableValue", "(?s).*\\s*(\\S*\\(\\S*\\)#)\\z");
    rec = dt.addRecord();

    // Matches output that contains "Unknown command" or "Invalid input" anywhere and then ends at
    // a > or # prompt, so a rejected command is spotted once the prompt comes back.
    rec.setValue("scriptTableVariableName", "unknownCommand");
    rec.setValue("scriptTableVariableValue",
        "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z");

    rec = dt.addRecord();
    // Lets a script branch after sending a password: it matches either another "Password: " prompt
    // or a "%" line with "Access denied" followed by a prompt.
    rec.setValue("scriptTableVariableName", "passwordPromptOrAccessDenied");
    rec.setValue("scriptTableVariableValue", "(?s)((.*\\s*([Pp]assword: ))|(.*%.*[Aa]ccess denied.*(\\s*\\S*[>#])))\\z");

    rec = dt.addRecord();
    // Matches the tail of a configuration dump: optional "end" words and line breaks followed by a
    // privileged prompt such as "Router#".
    rec.setValue("scriptTableVariableName", "endOfConfig");
    rec.setValue("scriptTableVariableValue", "((end)*[\\r\\n]*)(\\S*#)\\z");

    rec = dt.addRecord();
    // Alternatives that mark lines such as "Building configuration..." or "Current configuration"
    // or the echoed show command, so they can be filtered from captured output.
    rec.setValue("scriptTableVariableName", "showConfigFilter");
    rec.setValue("scriptTableVariableValue",
        "(Building)|(Current)|(Using)|(show)");

    rec = dt.addRecord();
    // Matches lines made only of "!" or of "end" (with leading whitespace), so they can be dropped
    // when configuration text is sent as commands.
    rec.setValue("scriptTableVariableName", "commandsFilter");
    rec.setValue("scriptTableVariableValue",
        "(\\s*!)|(\\s*end)");

    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "addressCheckRequest");
    rec.setValue("scriptTableVariableValue",
        "(?s).*(Address).*(\\[\\S*\\]\\?\\s)\\z");

    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "destinationCheckRequest");
    rec.setValue("scriptTableVariableValue",
        "(?s).*(Destination).*(\\[.*\\]\\?\\s)\\z");

    //error line regex used to determine errors in command execution
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "errorLineRegex");
    rec.setValue("scriptTableVariableValue",
        "(?s)(%Error).*\\(.*\\)\\z");
    return dt;
  }

  /**
   * Appends eight script records to the given table and returns that same table. They cover each
   * pairing of control protocol (Telnet, SSH) with transfer (Shell, FTP, SCP, TFTP), named for
   * example "Cisco IOS (SSH+TFTP)".
   */
  public static DataTable getDefaultReadConfigScripts(DataTable dt)
  {
    String prefix = "Cisco IOS (";
    String postfix = ")";

    DataRecord rec;
    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigTelnetTFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptReadConfigSSHTFTP());

    return dt;
  }

  /**
   * Mirrors getDefaultReadConfigScripts for writing. It appends the same eight names, each paired
   * with the matching write script, to the caller's table.
   */
  public static DataTable getDefaultWriteConfigScripts(DataTable dt)
  {
    String prefix = "Cisco IOS (";
    String postfix = ")";

    DataRecord rec;

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Telnet+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigTelnetTFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+Shell" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHShell());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+FTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHFTP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHSCP());

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+TFTP" + postfix);
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptWriteConfigSSHTFTP());

    return dt;
  }

  /**
   * Appends one configuration script, "Cisco IOS Add ARP", with type 0, and returns the caller's
   * table.
   */
  public static DataTable getDefaultConfigurationScripts(DataTable dt)
  {
    String prefix = "Cisco IOS ";

    DataRecord rec;

    rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "Add ARP");
    rec.setValue("ccmScriptDescription", "Adds ARP record");
    rec.setValue("ccmScriptType", Integer.valueOf(0));
    rec.setValue("ccmScript", CCMDeviceCiscoIOSScripts.getScriptAddARPRecord());

    return dt;
  }
  
  /**
   * Registers one writer per transfer for Telnet control. Shell is handled here; FTP, SCP and TFTP
   * pass a new Telnet script runner to the matching writeConfigurationVia helper.
   */
  private void initWriterTransferTelnet()
  {
    writerTransferTelnet = new HashMap<String, ConfigWriterTransfer>();

    writerTransferTelnet.put("Shell", new ConfigWriterTransfer()
    {
      public DataTable execute(int telnetPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        // Shell writing sends configuration text line by line over the session, so only the
        // running configuration is accepted. Any other type, such as startup, ends with a
        // DeviceException that names that type.
        String configurationType = ScriptTable.getVariableValue(variables, "configurationType");
        if (!configurationType.equals(CONFIGURATION_TYPE_RUNNING))
          throw new DeviceException(Lres.get().getString("ccmConfigTypeNotSupportedByCurrentMethod") + ": " + configurationType);

        // Adds the configuration text as a "configuration" script variable so the write script can
        // use it. The caller's variables table is modified in place.
        DataRecord rec = variables.addRecord();
        rec.setValue("scriptTableVariableName", "configuration");
        rec.setValue("scriptTableVariableValue", configData.toCleanString());

        return new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout).execute(address, writeScript, variables, resultFormat);
      }
    });

    writerTransferTelnet.put("FTP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int telnetPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaFTP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });

    writerTransferTelnet.put("SCP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int telnetPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaSCP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });

    writerTransferTelnet.put("TFTP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int telnetPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaTFTP(new ScriptTableTelnet(telnetPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });
  }

  /**
   * Returns null for a transfer name with no registered writer, for example "SNMP", because
   * HashMap.get does so.
   */
  protected ConfigWriterTransfer getWriterTransferTelnet(String transfer)
  {
    return writerTransferTelnet.get(transfer);
  }

  /**
   * Same four writers as initWriterTransferTelnet, but each one runs its script through a new SSH
   * runner on the given port.
   */
  private void initWriterTransferSSH()
  {
    writerTransferSSH = new HashMap<String, ConfigWriterTransfer>();

    writerTransferSSH.put("Shell", new ConfigWriterTransfer()
    {
      public DataTable execute(int sshPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        // Same running-only rule as the Telnet Shell writer: any other configuration type raises a
        // DeviceException that names the type.
        String configurationType = ScriptTable.getVariableValue(variables, "configurationType");
        if (!configurationType.equals(CONFIGURATION_TYPE_RUNNING))
          throw new DeviceException(Lres.get().getString("ccmConfigTypeNotSupportedByCurrentMethod") + ": " + configurationType);

        DataRecord rec = variables.addRecord();
        rec.setValue("scriptTableVariableName", "configuration");
        rec.setValue("scriptTableVariableValue", configData.toCleanString());

        return new ScriptTableSSH(sshPort, connectTimeout, readTimeout).execute(address, writeScript, variables, resultFormat);
      }
    });

    writerTransferSSH.put("FTP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int sshPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaFTP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });

    writerTransferSSH.put("SCP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int sshPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaSCP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });

    writerTransferSSH.put("TFTP", new ConfigWriterTransfer()
    {
      @Override
      public DataTable execute(int sshPort, int connectTimeout, int readTimeout, String address, DataTable writeScript, DataTable variables, Data configData, TableFormat resultFormat) throws DeviceException
      {
        return writeConfigurationViaTFTP(new ScriptTableSSH(sshPort, connectTimeout, readTimeout), address, writeScript, variables, configData, resultFormat);
      }
    });
  }

  /**
   * Returns null for a transfer name that is not in the SSH map.
   */
  protected ConfigWriterTransfer getWriterTransferSSH(String transfer)
  {
    return writerTransferSSH.get(transfer);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Cisco implementation

  @Override
  protected DataTable readConfigurationSNMPViaFTP(String configurationType, TableFormat resultFormat) throws DeviceException
  {
    // A random FTP user is created for this one transfer and its password is handed to the device.
    // On success the user is passed on to getResultFileFromServer together with the file name.
    FTPServer ftpServer = getCcm().getFTPServer();
    String fileName = "config";
    String userName = ftpServer.createRandomUser();
    String password = ftpServer.getUserPassword(userName);
    String serverAddress = ftpServer.getLocalAddress();

    // Checked before the copy row is created, because the device needs a reachable address for
    // this server. Note that the random user already exists at this point.
    if (serverAddress == null || serverAddress.length() == 0)
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));

    try
    {
      // Asks the device to copy the chosen configuration (source) to a network file (destination)
      // on our FTP server as "config".
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_FTP, serverAddress, fileName, userName, password);
    }
    catch (DeviceException | RuntimeException ex)
    {
      // On any failure the temporary user is removed before the exception is rethrown, so users do
      // not pile up on the server.
      ftpServer.deleteUser(userName);
      throw ex;
    }

    return getResultFileFromServer(ftpServer, userName, fileName, resultFormat, true);
  }

  @Override
  protected DataTable readConfigurationSNMPViaSCP(String configurationType, TableFormat resultFormat) throws DeviceException
  {
    // Same flow as the FTP read, using the SSH server's random user and the SCP protocol code.
    SSHServer sshServer = getCcm().getSSHServer();
    String fileName = "config";
    String userName = sshServer.createRandomUser();
    String password = sshServer.getUserPassword(userName);
    String serverAddress = sshServer.getLocalAddress();

    if (serverAddress == null || serverAddress.length() == 0)
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));

    try
    {
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_SCP, serverAddress, fileName, userName, password);
    }
    catch (DeviceException | RuntimeException ex)
    {
      sshServer.deleteUser(userName);
      throw ex;
    }

    return getResultFileFromServer(sshServer, userName, fileName, resultFormat, true);
  }

  @Override
  protected DataTable readConfigurationSNMPViaTFTP(String configurationType, TableFormat resultFormat) throws DeviceException
  {
    // TFTP has no real login, so a random 15-character alphanumeric file name keeps concurrent
    // reads apart, and the fixed user "tftp" marks the server's TFTP area.
    TFTPServer tftpServer = getCcm().getTFTPServer();
    String fileName = RandomStringUtils.random(15, true, true);
    String userName = "tftp";
    String serverAddress = tftpServer.getLocalAddress();

    if (serverAddress == null || serverAddress.length() == 0)
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));

    try
    {
      // The password value is a placeholder passed only because the request builder always fills
      // the password column.
      snmpCopyProcedure(getCopyFileType(configurationType), CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, CC_COPY_PROTOCOL_TFTP, serverAddress, fileName, userName, "nopassword");
    }
    catch (DeviceException | RuntimeException ex)
    {
      // Cleanup here removes the file rather than a user, because no user was created for TFTP.
      tftpServer.deleteFile(fileName, userName);
      throw ex;
    }

    // The last argument is false here, while the FTP and SCP reads pass true.
    return getResultFileFromServer(tftpServer, userName, fileName, resultFormat, false);
  }

  /**
   * Stages configData as a file on the given server, asks the device by SNMP to copy that file
   * into the chosen configuration, and always cleans up the staged file or user. On success it
   * returns a new, empty table in resultFormat.
   */
  @Override
  protected DataTable writeConfigurationSNMPFromServer(AbstractFileServer server, String transfer, String configurationType, Data configData, TableFormat resultFormat) throws DeviceException
  {
    String serverAddress = server.getLocalAddress();
    if (serverAddress == null || serverAddress.length() == 0)
      throw new DeviceException(Lres.get().getString("ccmServerAddressNotSpecified"));

    String ccCopyProtocol, fileName, userName, password;
    boolean useTFTPFileAndUserNames = false;

    // Maps the transfer name to a protocol code. Any name other than FTP, SCP or TFTP, including
    // Shell, is rejected before anything is staged.
    if (transfer.equals("FTP"))
      ccCopyProtocol = CC_COPY_PROTOCOL_FTP;
    else if (transfer.equals("SCP"))
      ccCopyProtocol = CC_COPY_PROTOCOL_SCP;
    else if (transfer.equals("TFTP"))
    {
      ccCopyProtocol = CC_COPY_PROTOCOL_TFTP;
      useTFTPFileAndUserNames = true;
    }
     else
    {
      throw new DeviceException(Lres.get().getString("ccmTransferProtocol") + " '" + transfer + "' " + Lres.get().getString("ccmIsNotSupportedByThisDevice"));
    }

    if (useTFTPFileAndUserNames)
    {
      // For TFTP the file gets a random 15-character name and is registered under the "tftp" user.
      // The user name actually used is whatever addUser returns.
      fileName = RandomStringUtils.random(15, true, true);
      password = "p";
      userName = server.addUser("tftp", password);
    }
    else // FTP and SCP
    {
      // FTP and SCP get a fixed file name inside a new random user's area, with that user's
      // password for the device to log in.
      fileName = "config";
      userName = server.createRandomUser();
      password = server.getUserPassword(userName);
    }

    try
    {
      try
      {
        // The file must be on the server before the copy row is created, otherwise the device
        // would fetch nothing. IOException is wrapped so callers see only DeviceException.
        server.putFile(fileName, userName, configData.getData());
      }
      catch (IOException ex)
      {
        throw new DeviceException(ex);
      }

      // Source is the network file and destination is the configuration type, the reverse of the
      // read methods.
      snmpCopyProcedure(CC_COPY_SOURCE_FILE_TYPE_NETWORK_FILE, getCopyFileType(configurationType), ccCopyProtocol, serverAddress, fileName, userName, password);
    }
    finally
    {
      // Runs on success and on failure alike. The TFTP file is deleted directly, while for FTP and
      // SCP the whole temporary user is removed.
      if (useTFTPFileAndUserNames)
        server.deleteFile(fileName, userName);
      else
        server.deleteUser(userName);
    }

    return new DataTable(resultFormat, true);
  }

  /**
   * Converts a configuration type name into a file type code: "startup" gives 3 and "running"
   * gives 4. Anything else, such as "default", gives "0".
   */
  private String getCopyFileType(String configurationType)
  {
    if (configurationType.equals(CONFIGURATION_TYPE_STARTUP))
      return CC_COPY_SOURCE_FILE_TYPE_STARTUP_CONFIG;
    else if (configurationType.equals(CONFIGURATION_TYPE_RUNNING))
      return CC_COPY_SOURCE_FILE_TYPE_RUNNING_CONFIG;
    else
      return "0";
  }

  /**
   * Runs one full copy through the device's copy table. It builds the row at a random index, sends
   * it with snmpSet, confirms the row became active, polls until the copy ends, then destroys the
   * row. Each failure becomes a DeviceException.
   */
  private void snmpCopyProcedure(String sourceFileType, String destFileType, String copyProtocol, String serverAddress, String fileName, String userName, String password) throws DeviceException
  {
    // random row index in range 1..100000
    String rowIndex = String.valueOf(((int)(1 + Math.random() * 100000)));

    // With Math.random() returning 0.12345, the index is (int)(1 + 12345.0) = 12346, so every
    // column OID for this copy ends in ".12346".
    DataTable params = makeSNMPCopyConfigRequest(rowIndex, copyProtocol, sourceFileType, destFileType, serverAddress, fileName, userName, password);
    DataTable response;
    try
    {
      response = getCcm().getDeviceContext().callFunction("snmpSet", Server.getCallerController(), params);
    }
    catch (ContextException ex)
    {
      throw new DeviceException(ex.getMessage(), ex);
    }

    // An error text in the first response record means the set failed as a whole, so it is
    // reported before the row status is checked.
    String responseError = response.rec().getString("error");
    if(responseError != null && responseError.length() > 0)
      throw new DeviceException(responseError);

    // The set response must echo a row status of create-and-go or active for this index, otherwise
    // the device did not accept the copy.
    if (!isCopyActive(response, rowIndex))
      throw new DeviceException(Lres.get().getString("ccmCantStartCopyBySNMP"));

    // Polling comes before deletion because destroying the row would end the copy and its state.
    waitForSNMPCopyCompletion(rowIndex);

    // Reached only after a successful copy. Failures raised while waiting leave this step out.
    deleteSNMPCopyRequest(rowIndex);
  }

  /**
   * routine waits the copy process to be completed (with success or failure)
   * up to 60 seconds
   *
   * @param rowIndex - row index of the copy process
   * @throws DeviceException
   */
  private void waitForSNMPCopyCompletion(String rowIndex) throws DeviceException
  {
    // A single GET request for the state column of this copy's row is built once and reused on
    // every poll.
    DataTable params = new DataTable(SnmpGetFunction.FIFT_SNMP_GET_PARAMETERS);
    DataRecord rec = params.addRecord();
    rec.setValue("oid", CC_COPY_STATE_OID + rowIndex);

    String copyState;
    int attempt = 0;
    while (true)
    {
      DataTable response;
      try
      {
        response = getCcm().getDeviceContext().callFunction("snmpGet", Server.getCallerController(), params);
      }
      catch (ContextException ex)
      {
        throw new DeviceException(ex.getMessage(), ex);
      }

      // An error in the get response ends the wait at once, without retrying.
      String responseError = response.rec().getString("error");
      if(responseError != null && responseError.length() > 0)
        throw new DeviceException(responseError);

      // A missing state record is treated as a bad response rather than as still running.
      copyState = getCopyStateFromResponse(response, rowIndex);
      if (copyState == null)
        throw new DeviceException(Lres.get().getString("ccmCantStartCopyBySNMPBadResponse"));

      if (copyState.equals(CC_COPY_STATE_SUCCESSFUL))
        return;
      
      if (copyState.equals(CC_COPY_STATE_FAILED))
        throw new DeviceException(Lres.get().getString("ccmCopyConfigurationError"));

      // The counter rises only after a poll that is neither successful nor failed. The 60th such
      // poll throws, so the loop makes at most 60 polls with 59 one-second sleeps between them.
      if(++attempt >= 60)
        throw new DeviceException(Lres.get().getString("ccmCopyConfigurationErrorTimeout"));

      try
      {
        // An interrupt only cuts this sleep short; the loop still continues polling.
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
        // don't care
      }

      // Checked after the sleep. Any state other than waiting, running, successful or failed
      // counts as a copy error.
      if (!copyState.equals(CC_COPY_STATE_WAITING) && !copyState.equals(CC_COPY_STATE_RUNNING))
        throw new DeviceException(Lres.get().getString("ccmCopyConfigurationError"));
    }
  }

  /**
   * Returns the value of the first record whose name starts with the state OID for this row, or
   * null when no record matches or the table is empty.
   */
  private String getCopyStateFromResponse(DataTable response, String rowIndex)
  {
    String fullOID = CC_COPY_STATE_OID + rowIndex;
    for(int i = 0; i< response.getRecordCount(); i++)
    {
      DataRecord rec = response.getRecord(i);
      String oid = rec.getString("name");
      if(oid != null && oid.startsWith(fullOID))
        return rec.getString("value");
    }
    return null;
  }

  /**
   * Checks if the response table from device contains a line about state of CC_COPY_ENTRY_ROW_STATUS set to
   * CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO or CC_COPY_ENTRY_ROW_STATUS_ACTIVE
   *
   * @param response - device response table to analyze
   * @param rowIndex - row index of the copy process
   * @return boolean
   */
  private boolean isCopyActive(DataTable response, String rowIndex)
  {
    // Scans every record; a row status record with any value other than 4 or 1 does not count, and
    // the scan goes on.
    for(int i = 0; i< response.getRecordCount(); i++)
    {
      DataRecord rec = response.getRecord(i);
      String oid = rec.getString("name");
      if(oid != null && oid.startsWith(CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex))
      {
        String value = rec.getString("value");
        if(value != null && (value.equals(CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO) || value.equals(CC_COPY_ENTRY_ROW_STATUS_ACTIVE)))
          return true;
      }
    }
    return false;
  }

  /**
   * Generates table with the parameters to send the copy request to the device
   *
   * @param rowIndex - index of new copy process
   * @param copyProtocol - protocol on which to copy
   * @param sourceFileType - source type of the file (network file, running or startup)
   * @param destFileType - destination type of the file (network file, running or startup)
   * @param serverAddress - IP address or DNS name of the file server
   * @param fileName - name of the file to copy
   * @param userName - user name for authentication on the file server
   * @param password - password for authentication on the file server
   * @return - table with set of parameters for SNMPSet function
   */
  private DataTable makeSNMPCopyConfigRequest(String rowIndex, String copyProtocol, String sourceFileType, String destFileType, String serverAddress, String fileName, String userName, String password)
  {
    // One set request holds all columns of the new row, and the row status comes last with
    // create-and-go, so the device gets every parameter together with the instruction to start.
    DataTable params = new DataTable(SnmpService.FIFT_SNMP_SET);
    DataRecord rec;

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_PROTOCOL_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", copyProtocol);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SOURCE_FILE_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", sourceFileType);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_DEST_FILE_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", destFileType);

    //determine what was passed - IP or DNS name
    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SERVER_ADDRESS_TYPE_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");

    rec.setValue("value", (serverAddress.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) ?
        CC_COPY_SERVER_ADDRESS_TYPE_IPV4 : CC_COPY_SERVER_ADDRESS_TYPE_DNS);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_SERVER_ADDRESS_REV1_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", serverAddress);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_FILE_NAME_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", fileName);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_USER_NAME_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", userName);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_USER_PASSWORD_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.OctetString");
    rec.setValue("value", password);

    rec = params.addRecord();
    rec.setValue("oid", CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", CC_COPY_ENTRY_ROW_STATUS_CREATE_AND_GO);

    return params;
  }

  /**
   * Sends a single set of the row status to destroy, which frees the row index. A ContextException
   * here is swallowed, so a copy that succeeded is not reported as failed because of this step.
   */
  private void deleteSNMPCopyRequest(String rowIndex)
  {
    DataTable params = new DataTable(SnmpService.FIFT_SNMP_SET);
    DataRecord rec = params.addRecord();
    rec.setValue("oid", CC_COPY_ENTRY_ROW_STATUS_OID + rowIndex);
    rec.setValue("syntax", "org.snmp4j.smi.Integer32");
    rec.setValue("value", CC_COPY_ENTRY_ROW_STATUS_DESTROY);

    try
    {
      getCcm().getDeviceContext().callFunction("snmpSet", Server.getCallerController(), params);
    }
    catch (ContextException ex)
    {
      // ignored
    }
  }
  
  /**
   * Returns a new script that starts with the username and password login lines, followed by all
   * rows of the given script.
   */
  protected DataTable makeScriptForTelnet(DataTable scriptTable) 
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    CCMDeviceCiscoIOSScripts.addScriptLinesUserNamePassword(script);
    script.append(scriptTable);
    return script;
  }
  
  /**
   * Builds a script with one row per non-empty command. Each row waits for the common prompt,
   * sends the trimmed command, and stores what the device prints in scriptOutput. A last row only
   * waits for the prompt, so the final command's output is read before the script ends.
   */
  public DataTable makeScriptTableFromCmdString(String commands) {
    DataTable dt = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    // Values are wrapped in single quotes so the script engine reads them as string literals
    // rather than as variable names.
    String promptRegex = '\''+ COMMON_PROMPT_REGEX + '\'';
    String scriptOutput = '\'' + "scriptOutput" + '\'';
    DataRecord rec;
    // The split pattern is a regex for a backslash followed by "n", so "show clock\nshow version"
    // written with that literal two-character sequence gives two commands. Real line break
    // characters do not split.
    String[] cmdList = commands.split("\\\\n");
    for (String cmd : cmdList) {
      String trimmedCmd = cmd.trim();
      if (trimmedCmd.length() > 0) {  //filter empty lines
        rec = dt.addRecord();
        rec.setValue("scriptTableExpect", promptRegex);
        rec.setValue("scriptTableSend", '\'' + trimmedCmd + '\'');
        rec.setValue("scriptTableOutput", scriptOutput);
      }
    }
    rec = dt.addRecord();
    rec.setValue("scriptTableExpect", promptRegex);
    return dt;
  }
  
}

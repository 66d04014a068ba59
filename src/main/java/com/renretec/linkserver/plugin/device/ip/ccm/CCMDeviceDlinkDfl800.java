/*
 * Handles DFL-800 configuration transfer over SCP, on top of the generic device. Reading fetches a
 * file with ScpGet using the connection-settings subtable and returns its text in a one-row table.
 * Writing uploads the configuration with ScpPut, then looks up a writing script by type name, SSH
 * and SCP, and runs it over SSH so the device activates and commits it. The settings format, the
 * default variables and the default SSH+SCP script are built here as well.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.device.ip.Lres;

public class CCMDeviceDlinkDfl800 extends CCMDeviceGeneric
{
  private static final String CONFIGURATION_FILE_NAME = "config.bak";
  
  /**
   * Appends one row named "DLink DFL-800 (SSH+SCP)" to the caller's table and returns that same
   * table, not a new one.
   */
  public static DataTable getDefaultWriteConfigScripts(DataTable dt)
  {
    String prefix = CCMDeviceDetectorDlinkDfl800.DEVICE_TYPE_NAME + " (";
    String postfix = ")";
    DataRecord rec = dt.addRecord();
    rec.setValue("ccmScriptName", prefix + "SSH+SCP" + postfix);
    rec.setValue("ccmScript", getWriteScript());
    return dt;
  }
  
  public static DataTable getWriteScript()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    addWriteScriptTo(script);
    return script;
  }
  
  /**
   * Two rows: at the command prompt send activate, then on the activationSuccess pattern send
   * commit. Each row maps unknownCommand to the localized message, wrapped in single quotes so
   * that it is read as a literal.
   */
  private static void addWriteScriptTo(DataTable script)
  {
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{commandPrompt}");
    rec.setValue("scriptTableSend", "'activate'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{activationSuccess}");
    rec.setValue("scriptTableSend", "'commit'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'" + Lres.get().getString("ccmUnknownCommand") + "'");
  }
  
  public CCMDeviceDlinkDfl800(CCMContext ccmContext, String deviceTypeName)
  {
    super(ccmContext, deviceTypeName);
  }
  
  public CCMDeviceDetector getDetector()
  {
    return super.getDetector();
  }
  
  /**
   * Each call builds a fresh anonymous TableFormat whose fields are set in an instance
   * initializer.
   */
  public TableFormat getSettingsTableFormat()
  {
    return new TableFormat(1, 1)
    {
      {
        TableFormat connectionSettingsFormat = ScpGet.FORMAT_SETTINGS.clone();
        // The SCP connection settings get a default filename of config.bak, plus connect and read
        // timeouts that default to 20000 and 60000 and are each limited to 1 through
        // Integer.MAX_VALUE.
        connectionSettingsFormat.getField("filename").setDefault(CONFIGURATION_FILE_NAME);
        connectionSettingsFormat.addField(FieldFormat.create("ccmConnectionSettingConnectTimeout", 'I', Lres.get().getString("ccmConnectionSettingConnectTimeout"), 20000).addValidator(new LimitsValidator(1, Integer.MAX_VALUE)));
        connectionSettingsFormat.addField(FieldFormat.create("ccmConnectionSettingReadTimeout", 'I', Lres.get().getString("ccmConnectionSettingReadTimeout"), 60000).addValidator(new LimitsValidator(1, Integer.MAX_VALUE)));
        addField(FieldFormat.create("ccmConnectionSettings", 'T', Lres.get().getString("ccmConnectionSettings"), new DataTable(connectionSettingsFormat)));
        // The script selector is added with index 0 and defaults to the same name that
        // getDefaultWriteConfigScripts gives its row.
        addField(FieldFormat.create("ccmConfigurationWritingScript", 'S', Lres.get().getString("ccmConfigurationWritingScript"), CCMDeviceDetectorDlinkDfl800.DEVICE_TYPE_NAME + " (SSH+SCP)", true), 0);
        FieldFormat scriptVariablesFormat = FieldFormat.create("ccmScriptVariables", 'T', Lres.get().getString("ccmScriptVariables")).setDefault(getDefaultVariables());
        addField(scriptVariablesFormat);
      }
    };
  }
  
  /**
   * userName and password default to empty strings. Each pattern starts with (?s) so that dots
   * match across lines, and commandPrompt and activationSuccess end with \z, so they match only
   * when the output ends with a token ending in DFL-800:/>. activationSuccess also requires
   * Configuration done and then System running, in that order.
   */
  static DataTable getDefaultVariables()
  {
    DataTable dt = new DataTable(ScriptTable.VFT_VARIABLES);
    DataRecord rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "userName");
    rec.setValue("scriptTableVariableValue", "");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "password");
    rec.setValue("scriptTableVariableValue", "");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "commandPrompt");
    rec.setValue("scriptTableVariableValue", "(?s).*(\\s*\\S*DFL-800:/>)\\z");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "activationSuccess");
    rec.setValue("scriptTableVariableValue", "(?s).*(Configuration done).*(System running).*(\\s*\\S*DFL-800:/>)\\z");
    rec = dt.addRecord();
    rec.setValue("scriptTableVariableName", "unknownCommand");
    rec.setValue("scriptTableVariableValue", "(?s)(.*([Uu]nknown command).*(\\s*\\S*[>#]))|(.*([Ii]nvalid input).*(\\s*\\S*[>#]))\\z");
    return dt;
  }
  
  public DataTable getDefaultConfigurationType() throws DeviceException
  {
    return super.getDefaultConfigurationType();
  }
  
  public TableFormat getBackupConfigurationTypes()
  {
    return super.getBackupConfigurationTypes();
  }
  
  /**
   * Returns an empty table in the backup-types format, so restore types share the backup layout.
   */
  public DataTable getRestoreConfigurationTypes() throws DeviceException
  {
    return new DataTable(getBackupConfigurationTypes());
  }
  
  /**
   * Takes the single settings record, passes its ccmConnectionSettings record and the result
   * format to ScpGet, and stores the returned text in the configuration field of a new one-record
   * table.
   */
  protected DataTable readConfigurationImpl(String configurationType, String address, DataTable settings, TableFormat resultFormat) throws DeviceException
  {
    DataRecord settingsRec = settings.rec();
    String output = new ScpGet(address, settingsRec.getDataTable("ccmConnectionSettings").rec(), resultFormat).execute();
    DataRecord resultRecord = new DataRecord(resultFormat);
    resultRecord.setValue("configuration", output);
    return resultRecord.wrap();
  }
  
  protected DataTable writeConfigurationImpl(DataTable configuration, String address, DataTable settings) throws DeviceException
  {
    DataRecord settingsRec = settings.rec();
    DataRecord configRec = configuration.rec();
    // The upload happens before the script lookup, so the file is already on the device even when
    // no script is found and the method throws.
    new ScpPut(address, settingsRec.getDataTable("ccmConnectionSettings").rec(), configRec.getData("configuration")).execute();
    String control = "SSH";
    String transfer = "SCP";
    String configurationType = configRec.getString("configurationType");
    DataTable writeScript = ccm.findWritingScript(getTypeName(), control, transfer);
    if(writeScript != null)
    {
      DataTable variables = settingsRec.getDataTable("ccmScriptVariables");
      // This adds configurationType as a script variable; sshPort, connectTimeout and readTimeout
      // are inherited fields.
      DataRecord rec = variables.addRecord();
      rec.setValue("scriptTableVariableName", "configurationType");
      rec.setValue("scriptTableVariableValue", configurationType);
      return new ScriptTableSSH(sshPort, connectTimeout, readTimeout).execute(address, writeScript, variables, CCMContext.FOFT_RESTORE_CONFIGURATION);
    }
    // The message wraps the configuration type in quotes and ends with SSH+SCP, with localized
    // wording around them.
    throw new DeviceException(Lres.get().getString("ccmWriteOperationOnConfigurationType") + " '" + configurationType + "' " + Lres.get().getString("ccmIsNotSupportedByProtocols") + " " + control + "+" + transfer);
  }
}

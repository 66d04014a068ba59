/*
 * Supplies the Cisco IOS device type: test always returns true, createDevice builds a
 * CCMDeviceCiscoIOS named "Cisco IOS", and two methods build default script tables in the
 * ScriptTable.VFT_SCRIPT_TABLE format. Each row pairs a pattern to expect with a value to send,
 * and may add an error pattern and message. The values are expression strings: braced names are
 * script variables and single-quoted text is a literal. The read table logs in, enters privileged
 * mode and captures a show command's output; the write table logs in, enters configure mode and
 * sends the configuration.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

public class CCMDeviceDetectorCiscoIOS implements CCMDeviceDetector
{
  public static final String DEVICE_TYPE_NAME = "Cisco IOS";
  
  /**
   * Accepts unconditionally; no probing of the device happens here.
   */
  public boolean test()
  {
    return true;
  }
  
  public CCMDevice createDevice(CCMContext ccm)
  {
    return new CCMDeviceCiscoIOS(ccm, DEVICE_TYPE_NAME);
  }
  
  public String getTypeName()
  {
    return DEVICE_TYPE_NAME;
  }
  
  /**
   * Rows are added in login order: login password, enable, privileged password, term length 0, the
   * show command, and finally a wait for the end of the configuration.
   */
  public DataTable getReadConfigScriptTableTemplate()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{passwordPrompt}");
    rec.setValue("scriptTableSend", "{password}");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{commandPrompt}");
    rec.setValue("scriptTableSend", "'enable'");
    // The error pattern changes from step to step: after the login password a repeated password
    // prompt carries 'Bad Password', while after enable an unknown-command reply carries 'Unknown
    // Command'.
    rec.setValue("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue("scriptTableErrorMessage", "'Bad Password'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{passwordPrompt}");
    rec.setValue("scriptTableSend", "{privilegedPassword}");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue("scriptTableSend", "'term length 0'");
    rec.setValue("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue("scriptTableErrorMessage", "'Bad Privileged Password'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{privCommandPrompt}");
    // The send value joins literals with the configurationType variable, so a configurationType of
    // running gives show running-config; the output is stored in the configuration field after
    // passing through the showConfigFilter variable.
    rec.setValue("scriptTableSend", "'show ' + {configurationType} + '-config'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    rec.setValue("scriptTableOutput", "'configuration'");
    rec.setValue("scriptTableOutputFilter", "{showConfigFilter}");
    rec = script.addRecord();
    // The last row sends nothing and only waits for the endOfConfig pattern.
    rec.setValue("scriptTableExpect", "{endOfConfig}");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    return script;
  }
  
  /**
   * The first three login rows match the read template; then come configure terminal, the
   * configuration, end at the configure prompt and exit at the privileged prompt.
   */
  public DataTable getWriteConfigScriptTableTemplate()
  {
    DataTable script = new DataTable(ScriptTable.VFT_SCRIPT_TABLE);
    DataRecord rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{passwordPrompt}");
    rec.setValue("scriptTableSend", "{password}");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{commandPrompt}");
    rec.setValue("scriptTableSend", "'enable'");
    rec.setValue("scriptTableErrorExpect", "{passwordPrompt}");
    rec.setValue("scriptTableErrorMessage", "'Bad Password'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{passwordPrompt}");
    rec.setValue("scriptTableSend", "{privilegedPassword}");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue("scriptTableSend", "'configure terminal'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{configurePrompt}");
    // This sends the quoted literal '@configuration' rather than a braced variable reference.
    rec.setValue("scriptTableSend", "'@configuration'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command In Configuration'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{configurePrompt}");
    rec.setValue("scriptTableSend", "'end'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    rec = script.addRecord();
    rec.setValue("scriptTableExpect", "{privCommandPrompt}");
    rec.setValue("scriptTableSend", "'exit'");
    rec.setValue("scriptTableErrorExpect", "{unknownCommand}");
    rec.setValue("scriptTableErrorMessage", "'Unknown Command'");
    return script;
  }
}

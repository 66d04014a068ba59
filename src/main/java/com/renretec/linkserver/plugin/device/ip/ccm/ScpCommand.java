/*
 * Holds the connection parameters shared by the SCP upload and download commands: the target
 * address plus the port, user name and password read from a settings record under the field names
 * declared here.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataRecord;

public abstract class ScpCommand
{

  protected static final String FIELD_PORT = "ccmConnectionSettingSSHPort";
  protected static final String FIELD_USER = "userName";
  protected static final String FIELD_PASSWORD = "password";
    
  protected final String        address;
  protected final int           port;
  protected final String        userName;
  protected final String        password;
  
  /**
   * The three values are copied into final fields once, so later changes to the settings record do
   * not reach this object.
   */
  public ScpCommand(String addressString, DataRecord settingsDataRecord)
  {
    address = addressString;
    port = settingsDataRecord.getInt(FIELD_PORT);
    userName = settingsDataRecord.getString(FIELD_USER);
    password = settingsDataRecord.getString(FIELD_PASSWORD);
  }
  
}

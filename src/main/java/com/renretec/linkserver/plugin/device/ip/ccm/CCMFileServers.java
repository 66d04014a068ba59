/*
 * Owns the three configuration file servers as one singleton and defines the global setting
 * variables that control them. createGlobalVariableDefinitions builds the variables from the table
 * formats made in the static block. start records the settings context and applies its file server
 * record. After that, the setter on the file server variable applies each new record again. Every
 * apply stops all servers and then starts the enabled ones. The servers ask for their address
 * through a callback that reads the address field again on each call. The SSH host keys are kept
 * in a hidden settings variable through SettingsKeyStorage.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.ip.Lres;
import com.renretec.linkserver.plugin.device.ip.ftpserver.AbstractFileServer;
import com.renretec.linkserver.plugin.device.ip.ftpserver.FTPServer;
import com.renretec.linkserver.plugin.device.ip.ssh.KeyStorage;
import com.renretec.linkserver.plugin.device.ip.ssh.SSHServer;
import com.renretec.linkserver.plugin.device.ip.tftp.TFTPServer;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The file servers the configuration management of IP hosts copies configurations through (FTP,
 * SCP over SSH, TFTP), one of each for the whole server, and the global settings of the IP host
 * plug-in they and the configuration scripts are kept in. Each server runs from plug-in start, or
 * from a change of its settings, when the settings switch it on; devices are told the address set
 * in the same settings.
 */
public class CCMFileServers
{
  public static final String V_READ_CONFIGURATION_SCRIPTS = "readConfigurationScripts";
  public static final String V_WRITE_CONFIGURATION_SCRIPTS = "writeConfigurationScripts";
  public static final String V_CONFIGURATION_SCRIPTS = "ccmConfigurationScripts";
  
  public static final String V_FILE_SERVERS = "ccmFileServers";
  public static final String VF_ADDRESS = "ccmFileServersAddress";
  public static final String VF_FTP_ENABLED = "ccmFtpServerEnabled";
  public static final String VF_FTP_PORT = "ccmFtpServerPort";
  public static final String VF_SSH_ENABLED = "ccmSshServerEnabled";
  public static final String VF_SSH_PORT = "ccmSshServerPort";
  public static final String VF_TFTP_ENABLED = "ccmTftpServerEnabled";
  public static final String VF_TFTP_PORT = "ccmTftpServerPort";
  
  public static final String V_SSH_HOST_KEYS = "ccmSshHostKeys";
  private static final String VF_KEY_TYPE = "keyType";
  private static final String VF_PUBLIC_KEY = "publicKey";
  private static final String VF_PRIVATE_KEY = "privateKey";
  
  /**
   * Holds all file server settings in one record; start, the setter and getAddress all read only
   * its first record through rec().
   */
  public static final TableFormat VFT_FILE_SERVERS = new TableFormat(1, 1);
  private static final TableFormat VFT_SSH_HOST_KEYS = new TableFormat();
  
  static
  {
    // Defaults to an empty address, which getAddress turns into null.
    VFT_FILE_SERVERS.addField(FieldFormat.create(VF_ADDRESS, 'S', Lres.get().getString(VF_ADDRESS), ""));
    // The defaults are the well-known ports of each protocol: 21 for FTP, 22 for SSH and 69 for
    // TFTP.
    addServerFields(VF_FTP_ENABLED, VF_FTP_PORT, 21);
    addServerFields(VF_SSH_ENABLED, VF_SSH_PORT, 22);
    addServerFields(VF_TFTP_ENABLED, VF_TFTP_PORT, 69);
    
    VFT_SSH_HOST_KEYS.addField(FieldFormat.create(VF_KEY_TYPE, 'S', Lres.get().getString(VF_KEY_TYPE)));
    VFT_SSH_HOST_KEYS.addField(FieldFormat.create(VF_PUBLIC_KEY, 'S', Lres.get().getString(VF_PUBLIC_KEY)));
    VFT_SSH_HOST_KEYS.addField(FieldFormat.create(VF_PRIVATE_KEY, 'S', Lres.get().getString(VF_PRIVATE_KEY)));
  }
  
  /**
   * Adds a boolean that is off by default and a port limited to 1 to 65535. The binding ties the
   * port field's enabled property to the value of the server's enabled field. Each server
   * therefore contributes two fields, in the order address, FTP, SSH, TFTP.
   */
  private static void addServerFields(String enabled, String port, int defaultPort)
  {
    VFT_FILE_SERVERS.addField(FieldFormat.create(enabled, 'B', Lres.get().getString(enabled), false));
    FieldFormat ff = FieldFormat.create(port, 'I', Lres.get().getString(port), defaultPort);
    ff.addValidator(new LimitsValidator(1, 65535));
    VFT_FILE_SERVERS.addField(ff);
    VFT_FILE_SERVERS.addBinding(port + "#enabled", "{" + enabled + "}");
  }
  
  /**
   * Created after the static block; the constructor only builds the three servers, and none of
   * them listens until apply runs.
   */
  private static final CCMFileServers INSTANCE = new CCMFileServers();
  
  public static CCMFileServers get()
  {
    return INSTANCE;
  }
  
  /**
   * Null until start is given a context, and null again after start(null). The setter and
   * getAddress check it before use. It is volatile so that start's assignment is seen by threads
   * other than the one that called start.
   */
  private volatile Context settingsContext;
  
  private final FTPServer ftpServer;
  private final SSHServer sshServer;
  private final TFTPServer tftpServer;
  
  private CCMFileServers()
  {
    // All three servers share this callback, so a changed address takes effect on the next call
    // without a restart.
    AbstractFileServer.ServerAddress address = new AbstractFileServer.ServerAddress()
    {
      @Override
      public String getLocalAddress()
      {
        return getAddress();
      }
    };
    ftpServer = new FTPServer(address);
    sshServer = new SSHServer(address);
    tftpServer = new TFTPServer(address);
  }
  
  /**
   * The variables of the plug-in's global settings: the configuration scripts and the file
   * servers.
   */
  public static VariableDefinition[] createGlobalVariableDefinitions()
  {
    // The default values come from CCMContext, so fresh settings hold its stock script lists.
    VariableDefinition read = new VariableDefinition(V_READ_CONFIGURATION_SCRIPTS, CCMContext.VFT_CCM_SCRIPTS_LIST, true, true, Lres.get().getString(V_READ_CONFIGURATION_SCRIPTS));
    read.setDefaultValue(CCMContext.getReadConfigurationScripts());
    
    VariableDefinition write = new VariableDefinition(V_WRITE_CONFIGURATION_SCRIPTS, CCMContext.VFT_CCM_SCRIPTS_LIST, true, true, Lres.get().getString(V_WRITE_CONFIGURATION_SCRIPTS));
    write.setDefaultValue(CCMContext.getWriteConfigurationScripts());
    
    VariableDefinition scripts = new VariableDefinition(V_CONFIGURATION_SCRIPTS, CCMContext.VFT_CONFIGURATION_SCRIPTS_LIST, true, true, Lres.get().getString(V_CONFIGURATION_SCRIPTS));
    scripts.setDefaultValue(CCMContext.getDefaultConfigurationScripts());
    
    VariableDefinition servers = new VariableDefinition(V_FILE_SERVERS, VFT_FILE_SERVERS, true, true, Lres.get().getString(V_FILE_SERVERS));
    // New settings restart the servers once the plug-in has started them; the context then stores
    // the value as usual.
    servers.setSetter((con, def, caller, request, value) -> {
      // Before start, or with an empty table, nothing is applied; the empty case also avoids
      // calling rec() on a table with no records.
      if (INSTANCE.settingsContext != null && value.getRecordCount() > 0)
      {
        INSTANCE.apply(value.rec());
      }
      return false;
    });
    
    VariableDefinition keys = new VariableDefinition(V_SSH_HOST_KEYS, VFT_SSH_HOST_KEYS, true, true, Lres.get().getString(V_SSH_HOST_KEYS));
    // Hidden because its records hold the private host keys in plain Base64.
    keys.setHidden(true);
    
    return new VariableDefinition[] { read, write, scripts, servers, keys };
  }
  
  public FTPServer getFTPServer()
  {
    return ftpServer;
  }
  
  public SSHServer getSSHServer()
  {
    return sshServer;
  }
  
  public TFTPServer getTFTPServer()
  {
    return tftpServer;
  }
  
  /**
   * Starts the servers the settings of the context switch on. A server that cannot start is
   * reported and left stopped.
   */
  public void start(Context settings)
  {
    // Assigned before the null check, so start(null) also detaches the setter and makes getAddress
    // return null, but it leaves running servers as they are.
    settingsContext = settings;
    
    if (settings == null)
    {
      return;
    }
    
    try
    {
      // Calling start again restarts the servers, because apply always stops them first.
      apply(settings.getVariable(V_FILE_SERVERS, getCaller()).rec());
    }
    catch (ContextException ex)
    {
      Log.DEVICE.error("Unable to read file server settings", ex);
    }
  }
  
  /**
   * Stops the servers, then starts those the settings switch on.
   */
  private synchronized void apply(DataRecord rec)
  {
    stop();
    
    try
    {
      if (rec.getBoolean(VF_FTP_ENABLED))
      {
        ftpServer.start(rec.getInt(VF_FTP_PORT));
      }
    }
    catch (IOException ex)
    {
      Log.DEVICE.error("Unable to start CCM FTP server on port " + rec.getInt(VF_FTP_PORT), ex);
    }
    
    try
    {
      if (rec.getBoolean(VF_SSH_ENABLED))
      {
        // A new storage object for each start; it reads settingsContext at the moment it is used,
        // not when it is made.
        sshServer.start(rec.getInt(VF_SSH_PORT), new SettingsKeyStorage());
      }
    }
    catch (IOException ex)
    {
      Log.DEVICE.error("Unable to start CCM SSH server on port " + rec.getInt(VF_SSH_PORT), ex);
    }
    
    try
    {
      if (rec.getBoolean(VF_TFTP_ENABLED))
      {
        tftpServer.start(rec.getInt(VF_TFTP_PORT));
      }
    }
    catch (IOException ex)
    {
      Log.DEVICE.error("Unable to start CCM TFTP server on port " + rec.getInt(VF_TFTP_PORT), ex);
    }
  }
  
  /**
   * The FTP server's stop also removes its users and their files, so a restart through apply
   * discards any transfer in progress on that server.
   */
  public void stop()
  {
    ftpServer.stop();
    sshServer.stop();
    tftpServer.stop();
  }
  
  private String getAddress()
  {
    Context settings = settingsContext;
    if (settings == null)
    {
      return null;
    }
    try
    {
      String address = settings.getVariable(V_FILE_SERVERS, getCaller()).rec().getString(VF_ADDRESS);
      return address != null && address.trim().length() > 0 ? address.trim() : null;
    }
    catch (ContextException ex)
    {
      Log.DEVICE.warn("Unable to read file server address", ex);
      return null;
    }
  }
  
  private static CallerController getCaller()
  {
    return Server.getCallerController();
  }
  
  /**
   * Keeps the SSH host keys in the global settings, so devices see the same host key after a
   * restart.
   */
  private class SettingsKeyStorage implements KeyStorage
  {
    @Override
    public KeyPair readKeyPair(String keyType)
    {
      try
      {
        for (DataRecord rec : settingsContext.getVariable(V_SSH_HOST_KEYS, getCaller()))
        {
          if (keyType.equals(rec.getString(VF_KEY_TYPE)))
          {
            // The key type is used as the KeyFactory algorithm name. An unknown algorithm, bad
            // Base64 or a null context lands in the catch below and gives null, as does a type
            // with no record.
            KeyFactory factory = KeyFactory.getInstance(keyType);
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(rec.getString(VF_PUBLIC_KEY)))),
                factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(rec.getString(VF_PRIVATE_KEY)))));
          }
        }
      }
      catch (Exception ex)
      {
        Log.DEVICE.warn("Unable to read SSH host key of type " + keyType, ex);
      }
      return null;
    }
    
    @Override
    public boolean writeKeyPair(String keyType, KeyPair keyPair)
    {
      try
      {
        DataTable keys = settingsContext.getVariable(V_SSH_HOST_KEYS, getCaller());
        // Walks backwards so that removing a record does not shift the indices still to be
        // visited; every record of the same type is removed, not just the first.
        for (int i = keys.getRecordCount() - 1; i >= 0; i--)
        {
          if (keyType.equals(keys.getRecord(i).getString(VF_KEY_TYPE)))
          {
            keys.removeRecord(i);
          }
        }
        DataRecord rec = keys.addRecord();
        rec.setValue(VF_KEY_TYPE, keyType);
        rec.setValue(VF_PUBLIC_KEY, Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        rec.setValue(VF_PRIVATE_KEY, Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        // Writes the whole table back; this goes through the host key variable, not the file
        // server setter, so no restart follows.
        settingsContext.setVariable(V_SSH_HOST_KEYS, getCaller(), keys);
        return true;
      }
      catch (ContextException ex)
      {
        Log.DEVICE.warn("Unable to store SSH host key of type " + keyType, ex);
        return false;
      }
    }
  }
}

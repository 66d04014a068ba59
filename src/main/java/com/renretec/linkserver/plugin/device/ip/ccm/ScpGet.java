/*
 * Downloads one remote file over SCP and returns its content as a string. The constructor takes
 * the address and a settings record shaped like FORMAT_SETTINGS, which adds the remote file name
 * to the inherited port, user and password. execute then opens an SSH connection, authenticates
 * with the password, reads the file and closes the stream and connection before returning.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPInputStream;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class ScpGet extends ScpCommand
{
  public static final String FIELD_FILE = "filename";
  /**
   * One-record settings layout: port defaulting to 22, user name, password and remote file name.
   */
  public static final TableFormat FORMAT_SETTINGS = new TableFormat(1, 1)
  {
    {
      addField(CommonFieldFormat.port(ScpCommand.FIELD_PORT, Cres.get().getString("port"), 22));
      addField(CommonFieldFormat.userName(ScpCommand.FIELD_USER, Cres.get().getString("username")));
      addField(CommonFieldFormat.password(ScpCommand.FIELD_PASSWORD, Cres.get().getString("password")));
      addField(FieldFormat.create("<" + FIELD_FILE + "><S><D=" + Lres.get().getString("fileName") + ">"));
    }
  };

  final String                  fileName;

  protected final TableFormat   resultFormat;
  
  public ScpGet(String addressString, DataRecord settingsDataRecord, TableFormat resultTableFormat)
  {
    super(addressString, settingsDataRecord);
    fileName = settingsDataRecord.getString(FIELD_FILE);
    resultFormat = resultTableFormat;
  }

  /**
   * Each failure becomes a DeviceException with a localized message, for connecting,
   * authenticating (a false result or an I/O error) or loading. Once connect has succeeded, the
   * connection is closed on every path.
   */
  public String execute() throws DeviceException
  {
    Connection connection = new Connection(address, port);
    
    try
    {
      connection.connect();
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("errorConnecting"), ex);
    }

    try
    {
      if (!connection.authenticateWithPassword(userName, password))
      {
        connection.close();
        throw new DeviceException(Lres.get().getString("errorAuthenticating"));
      }
    }
    catch (IOException ex)
    {
      connection.close();
      throw new DeviceException(Lres.get().getString("errorAuthenticating"), ex);      
    }

    SCPClient client = new SCPClient(connection);
    SCPInputStream stream = null;
    
    try
    {
      stream = client.get(fileName);        
      // ISO-8859-1 maps every byte to exactly one char, so binary content survives the conversion
      // without loss.
      return IOUtils.toString(stream, "ISO-8859-1");
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("scpErrorLoading"), ex);
    }
    finally
    {
      // The stream stays null if get threw; an error while closing it is ignored so that the load
      // error or the result is kept.
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException ex){}
      }
      connection.close();
    }
  }
  
}

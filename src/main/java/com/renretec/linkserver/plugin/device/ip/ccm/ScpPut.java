/*
 * Uploads a byte payload over SCP to a remote file name taken from the settings record. It uses
 * the same settings layout as ScpGet and the same connect-then-authenticate sequence, then creates
 * an SCP client and writes the whole payload through one output stream sized to its length.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import ch.ethz.ssh2.Connection;
import ch.ethz.ssh2.SCPClient;
import ch.ethz.ssh2.SCPOutputStream;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.io.IOException;

public class ScpPut extends ScpCommand
{
  public static final String FIELD_FILE = "filename";
  /**
   * Matches ScpGet.FORMAT_SETTINGS field for field.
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
  
  final String fileName;
  /**
   * Payload to upload; execute reads getData() both for the announced length and for the written
   * bytes, so the two must agree.
   */
  Data data;
  
  public ScpPut(String addressString, DataRecord settingsDataRecord, Data aData)
  {
    super(addressString, settingsDataRecord);
    
    fileName = settingsDataRecord.getString(FIELD_FILE);
    data = aData;
  }
  
  /**
   * Connect and authentication failures are handled as in ScpGet.execute; a failure to create the
   * SCP client or to write is also turned into a DeviceException, and the connection is closed.
   */
  public void execute() throws DeviceException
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
    
    
    SCPClient client;
    
    try
    {
      client = connection.createSCPClient();
    }
    catch (IOException ex)
    {
      connection.close();
      throw new DeviceException(Lres.get().getString("errorCreatingScpClient"), ex);
    }

    SCPOutputStream outstream = null;    
    
    try
    {
      // SCP announces the file size before the content, so the length passed here must equal the
      // number of bytes written next.
      outstream = client.put(fileName, data.getData().length, "", null);
      outstream.write(data.getData());
      outstream.flush();
      outstream.close();
      // Clearing the reference after a successful close keeps the finally block from closing the
      // stream a second time.
      outstream = null;
    }
    catch (IOException ex)
    {
      throw new DeviceException(Lres.get().getString("scpErrorUploading"), ex);
    }
    finally
    {
      // On failure the stream is closed before the connection; an error while closing is
      // swallowed so the original exception stands.
      if (outstream != null)
      {
        try
        {
          outstream.close();
        }
        catch (IOException ex){}
      }
      connection.close();
    }
  }

}

/*
 * Probes each port listed in the connection properties by opening a TCP connection within the
 * timeout. Each open port's record is copied into a table of the service's settings format, with
 * the timeout set to the one used. The open ports are returned together as one discovery result
 * item. The result is null when the properties have no port field or no port is open.
 */
package com.renretec.linkserver.plugin.device.ip.generic.tcp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.AbstractDiscoverableService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Discovers the open TCP ports of a host among the ports of its connection properties (one record a
 * port). A host with at least one open port gives one result item, whose record holds the settings
 * of all its open ports.
 */
public class GenericTcpDiscoverableService extends AbstractDiscoverableService
{
  private static final String LOG = "ag.device.discovery";
  
  public GenericTcpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> check(DiscoverableServiceDefinition definition, String address, long timeout, int tries)
  {
    // Records are copied from the connection properties into this settings format, one per open
    // port.
    DataTable found = new DataTable(GenericTcpServiceDefinition.VFT_SETTINGS);
    
    DataTable ports = getConnectionProperties();
    
    // Null rather than an empty list, as for a host with no open port below.
    if (ports == null || !ports.getFormat().hasField(CommonFieldFormat.VF_SETTINGS_PORT))
    {
      return null;
    }
    
    for (DataRecord each : ports)
    {
      int port = each.getInt(CommonFieldFormat.VF_SETTINGS_PORT);
      Socket socket = null;
      try
      {
        socket = createSocket(address, timeout, port);
        if (socket.isConnected())
        {
          DataRecord rec = found.addRecord();
          DataTableReplication.copyRecord(each, rec);
          // Stores the timeout this probe actually used, in place of any timeout copied from the
          // properties.
          rec.setValue(CommonFieldFormat.VF_SETTINGS_TIMEOUT, timeout);
        }
      }
      catch (IOException ex)
      {
        // A refused or timed-out connection counts as closed and is only logged at debug level.
        Logger.getLogger(LOG).debug("TCP port " + port + " of " + address + " is closed: " + ex.getMessage());
      }
      finally
      {
        if (socket != null && socket.isConnected())
        {
          try
          {
            socket.close();
          }
          catch (IOException ex)
          {
            Logger.getLogger(LOG).debug("Unable to close socket of " + address + ":" + port, ex);
          }
        }
      }
    }
    
    if (found.getRecordCount() == 0)
    {
      return null;
    }
    
    // All open ports go into one record, so a host yields at most one item.
    DataRecord parameters = new DataRecord(GenericTcpServiceDefinition.VFT_DISCOVERY_RESULT);
    parameters.setValue(GenericTcpServiceDefinition.VF_DISCOVERED_PORTS, found);
    return Collections.singletonList(new DiscoveryResultItem(definition, parameters));
  }
  
  /**
   * A socket connected to the port, waiting at most timeout milliseconds.
   */
  protected Socket createSocket(String address, long timeout, int port) throws IOException
  {
    Socket socket = new Socket();
    try
    {
      // Clamps the long timeout to an int of at least 1 ms, because Socket.connect treats 0 as
      // waiting forever and rejects negatives. For example, 5000 stays 5000, 0 becomes 1, and
      // 3000000000 becomes 2147483647.
      socket.connect(new InetSocketAddress(address, port), timeout > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(timeout, 1));
    }
    catch (IOException ex)
    {
      // Closes the unconnected socket before rethrowing, so a failed probe does not leave it open.
      socket.close();
      throw ex;
    }
    return socket;
  }
}

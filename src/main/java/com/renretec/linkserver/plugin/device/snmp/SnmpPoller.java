/*
 * Polls one MIB module of a device by stepping GETNEXT through its objects, adding each binding
 * received to the shared SnmpData. SnmpService.selectNextOid chooses every next OID from the last
 * one received, the module and the list of root OIDs not yet started. Polling ends when it returns
 * null. Agent failures and error answers are rethrown as IOException.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * Reads one MIB group (an asset named after a MIB module) of a device into the SNMP data: GETNEXT
 * from each of the module's scalars and tables, going on while the agent answers with instances
 * of the module's objects (see {@link SnmpService#selectNextOid}).
 */
public class SnmpPoller
{
  private final DeviceAssetDefinition group;
  private final SnmpService service;
  private final SnmpData snmpData;
  
  public SnmpPoller(DeviceAssetDefinition group, SnmpService service, SnmpData snmpData)
  {
    this.group = group;
    this.service = service;
    this.snmpData = snmpData;
  }
  
  /**
   * @throws IOException
   *           when the agent cannot be reached or the MIB group is unknown
   */
  public void poll() throws IOException
  {
    MibDefinition mib = MIBDirectory.getMibDirectory().getMibDefinition(group.getId());
    if (mib == null)
    {
      SnmpLog.sync().debug("No MIB module " + group.getId() + " to poll");
      return;
    }
    SnmpDeviceProxy proxy = service.getProxy();
    if (proxy == null)
    {
      throw new IOException("SNMP proxy is null while polling " + group.getId());
    }
    
    // A private copy of the module's roots, consumed from the front as each root is started.
    List<OID> oidsToWalk = new LinkedList<OID>(mib.getRootOids());
    OID received = null;
    OID lastTangible = null;
    try
    {
      while (true)
      {
        OID next = service.selectNextOid(received, mib, oidsToWalk);
        if (next == null)
        {
          return;
        }
        // Comparison by reference: getting back the very OID received means continuing that walk.
        // Any other OID is a new root, and the head of the pending list is removed.
        if (next != received)
        {
          oidsToWalk.remove(0);
          // A root already passed while walking an earlier one is not read again.
          if (lastTangible != null && next.compareTo(lastTangible) < 0)
          {
            // For example, a walk that reached 1.3.6.1.2.1.2.2.1.10.3 makes a later root
            // 1.3.6.1.2.1.2.2 compare lower, so it is dropped. The null lets selectNextOid offer
            // the following root.
            received = null;
            continue;
          }
        }
        else
        {
          // Records the furthest OID that was continued from, which the skip test above compares
          // against.
          lastTangible = received;
        }
        VariableBinding binding = proxy.getNextVariable(next.toString(), snmpData);
        // An end of view, or an OID not beyond the one asked for, gives null so selectNextOid
        // moves on to the next root. This keeps an agent that repeats an OID from looping the
        // poll.
        received = binding == null || binding.getOid().compareTo(next) <= 0 ? null : binding.getOid();
      }
    }
    catch (DisconnectionException ex)
    {
      throw new IOException(ex.getMessage(), ex);
    }
    catch (IncorrectResponseException ex)
    {
      throw new IOException(ex.getMessage(), ex);
    }
  }
}

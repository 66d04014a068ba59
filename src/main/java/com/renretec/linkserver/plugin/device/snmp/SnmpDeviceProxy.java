/*
 * Opens an SNMP session with one agent and performs GET, GETNEXT, SET, subtree walks and table
 * reads through it. Each binding received is added to the SnmpData the caller passes in. The
 * constructor reads the settings record, where absent fields fall back to defaults. It builds a
 * community target for SNMPv1/v2c or a USM user target for SNMPv3, then starts listening. Every
 * request goes through createPdu, which adds the SNMPv3 context name, and send, which turns
 * silence and error statuses into exceptions. The session stays open until closeConnection or
 * closeConnectionGuarded is called.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * One SNMP session with an agent, over snmp4j: the target built from the device's SNMP settings
 * (address and port, version, community or SNMPv3 user, UDP or TCP, timeout and retries; the
 * write community for a writing proxy) and the requests the service makes. Every variable
 * received goes into the SnmpData given.
 */
public class SnmpDeviceProxy
{
  /**
   * Safety bound of a walk.
   */
  private static final int MAX_WALK_VARIABLES = 200000;
  
  /**
   * Bindings the agent may return for each GETBULK request, in walk and in table reading; it caps
   * the size of each response.
   */
  private static final int MAX_REPETITIONS = 20;
  
  /**
   * The agent address as configured, kept only for messages and toString.
   */
  private final String address;
  private final Snmp snmp;
  private final Target target;
  /**
   * Taken from the settings and passed unchanged to target.setVersion. It chooses the target kind,
   * the PDU class, and GETNEXT or GETBULK.
   */
  private final int version;
  /**
   * Used only for SNMPv3, where createPdu puts it into every ScopedPDU.
   */
  private final OctetString contextName;
  
  /**
   * The write flag selects the write community instead of the read one; it has no effect on an
   * SNMPv3 target. Throws IOException when the address cannot be parsed or the transport cannot be
   * opened.
   */
  public SnmpDeviceProxy(String address, DataRecord settings, boolean write) throws IOException
  {
    this.address = address;
    int port = intOf(settings, SnmpServiceDefinition.VF_PORT, SnmpServiceDefinition.DEFAULT_PORT);
    // The value is compared with snmp4j's version constants and handed to the target as is, so the
    // driver's version numbers are used as snmp4j's.
    version = intOf(settings, SnmpServiceDefinition.VF_VERSION, com.renretec.linkserver.plugin.device.snmp.SnmpConstants.VERSION_2C);
    // Any protocol value other than PROTOCOL_TCP, unknown ones included, selects UDP.
    boolean tcp = intOf(settings, SnmpServiceDefinition.VF_PROTOCOL, com.renretec.linkserver.plugin.device.snmp.SnmpConstants.PROTOCOL_UDP) == com.renretec.linkserver.plugin.device.snmp.SnmpConstants.PROTOCOL_TCP;
    
    Address targetAddress = GenericAddress.parse((tcp ? "tcp:" : "udp:") + address + "/" + port);
    if (targetAddress == null)
    {
      throw new IOException("Invalid SNMP agent address: " + address + "/" + port);
    }
    TransportMapping transport = tcp ? new DefaultTcpTransportMapping() : new DefaultUdpTransportMapping();
    snmp = new Snmp(transport);
    
    // An absent context name becomes an empty one; only SNMPv3 requests carry it.
    String context = stringOf(settings, SnmpServiceDefinition.VF_CONTEXT_NAME, "");
    contextName = new OctetString(context);
    
    if (version == SnmpConstants.version3)
    {
      // A new USM with a freshly created local engine ID is registered for this Snmp instance
      // alone. Its MPv3 model then knows the user added below.
      USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(MPv3.createLocalEngineID()), 0);
      snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
      int auth = intOf(settings, SnmpServiceDefinition.VF_AUTH_PROTOCOL, com.renretec.linkserver.plugin.device.snmp.SnmpConstants.AUTH_NONE);
      int priv = intOf(settings, SnmpServiceDefinition.VF_PRIV_PROTOCOL, com.renretec.linkserver.plugin.device.snmp.SnmpConstants.PRIV_NONE);
      // Absent security name or passwords default to empty strings, and absent protocols to
      // AUTH_NONE and PRIV_NONE.
      SnmpUser user = new SnmpUser(stringOf(settings, SnmpServiceDefinition.VF_SECURITY_NAME, ""), auth, stringOf(settings, SnmpServiceDefinition.VF_AUTH_PASSWORD, ""), priv,
          stringOf(settings, SnmpServiceDefinition.VF_PRIV_PASSWORD, ""));
      user.addTo(usm);
      UserTarget userTarget = new UserTarget();
      userTarget.setSecurityName(new OctetString(user.getName()));
      OID authOid = SnmpUser.authProtocolOid(auth);
      // Privacy is looked up only when authentication has a protocol OID, because SNMPv3 has no
      // privacy without authentication.
      OID privOid = authOid == null ? null : SnmpUser.privProtocolOid(priv);
      // No auth OID gives NOAUTH_NOPRIV whatever the privacy setting. An auth OID without a priv
      // OID gives AUTH_NOPRIV, and both give AUTH_PRIV.
      userTarget.setSecurityLevel(authOid == null ? SecurityLevel.NOAUTH_NOPRIV : privOid == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV);
      target = userTarget;
    }
    else
    {
      CommunityTarget communityTarget = new CommunityTarget();
      // A writing proxy uses writeCommunity (default "private"), a reading one uses community
      // (default "public").
      String community = write ? stringOf(settings, SnmpServiceDefinition.VF_WRITE_COMMUNITY, "private") : stringOf(settings, SnmpServiceDefinition.VF_COMMUNITY, "public");
      communityTarget.setCommunity(new OctetString(community));
      target = communityTarget;
    }
    target.setVersion(version);
    target.setAddress(targetAddress);
    // Timeout in milliseconds, as the timeout message in send also reports, and 1 retry when
    // unset.
    target.setTimeout(longOf(settings, SnmpServiceDefinition.VF_TIMEOUT, SnmpServiceDefinition.DEFAULT_TIMEOUT));
    target.setRetries(intOf(settings, SnmpServiceDefinition.VF_RETRIES, 1));
    
    // Listening must start after the transport and security models are set up, otherwise
    // synchronous sends get no responses.
    snmp.listen();
  }
  
  /**
   * A proxy, or a DeviceException saying why none could be made.
   */
  public static SnmpDeviceProxy createGuarded(String address, DataRecord settings, boolean write) throws DeviceException
  {
    // Any exception is wrapped with its cause, including runtime ones such as a ClassCastException
    // from a setting of the wrong type.
    try
    {
      return new SnmpDeviceProxy(address, settings, write);
    }
    catch (Exception ex)
    {
      throw new DeviceException("Unable to create SNMP proxy for " + address + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Returns the default when the record is null, the field is absent from its format or the value
   * is null. Otherwise it casts to Number, so a non-numeric value throws ClassCastException.
   */
  private static int intOf(DataRecord settings, String field, int defaultValue)
  {
    if (settings == null || !settings.getFormat().hasField(field) || settings.getValue(field) == null)
    {
      return defaultValue;
    }
    return ((Number) settings.getValue(field)).intValue();
  }
  
  private static long longOf(DataRecord settings, String field, long defaultValue)
  {
    if (settings == null || !settings.getFormat().hasField(field) || settings.getValue(field) == null)
    {
      return defaultValue;
    }
    return ((Number) settings.getValue(field)).longValue();
  }
  
  /**
   * Same fallbacks as intOf; any other value is turned into text with toString.
   */
  private static String stringOf(DataRecord settings, String field, String defaultValue)
  {
    if (settings == null || !settings.getFormat().hasField(field) || settings.getValue(field) == null)
    {
      return defaultValue;
    }
    return settings.getValue(field).toString();
  }
  
  /**
   * SNMPv3 needs a ScopedPDU carrying the context name, while v1 and v2c use a plain PDU. Only the
   * type is set here; GETBULK callers add the repetitions.
   */
  private PDU createPdu(int type)
  {
    PDU pdu;
    if (version == SnmpConstants.version3)
    {
      ScopedPDU scoped = new ScopedPDU();
      scoped.setContextName(contextName);
      pdu = scoped;
    }
    else
    {
      pdu = new PDU();
    }
    pdu.setType(type);
    return pdu;
  }
  
  /**
   * Sends the request and checks the answer.
   * 
   * @throws DisconnectionException
   *           when the agent does not answer
   * @throws IncorrectResponseException
   *           when the answer reports an error
   */
  private PDU send(PDU request) throws IOException, IncorrectResponseException, DisconnectionException
  {
    // The send is synchronous, so it blocks until a response arrives or the timeout has run out
    // for every retry.
    ResponseEvent event = snmp.send(request, target);
    PDU response = event == null ? null : event.getResponse();
    if (response == null)
    {
      // A null response with an error means the transport failed; without an error it means the
      // agent stayed silent.
      if (event != null && event.getError() != null)
      {
        throw new DisconnectionException("SNMP request to " + address + " failed: " + event.getError().getMessage(), event.getError());
      }
      throw new DisconnectionException("No SNMP response from " + address + " (timeout " + target.getTimeout() + " ms)");
    }
    if (response.getErrorStatus() != PDU.noError)
    {
      // noSuchName is how SNMPv1 agents report a missing object or the end of the MIB. It is
      // passed back for reads so callers can treat it as "nothing", but a SET with it always
      // throws.
      if (response.getErrorStatus() == PDU.noSuchName && request.getType() != PDU.SET)
      {
        return response;
      }
      throw new IncorrectResponseException("SNMP error from " + address + ": " + response.getErrorStatusText() + " (index " + response.getErrorIndex() + ")");
    }
    return response;
  }
  
  /**
   * Returns null and adds nothing on noSuchName or an empty response. Otherwise only the first
   * binding is added and returned.
   */
  private VariableBinding single(PDU response, SnmpData data)
  {
    if (response.getErrorStatus() == PDU.noSuchName || response.size() == 0)
    {
      return null;
    }
    VariableBinding binding = response.get(0);
    data.add(binding);
    return binding;
  }
  
  /**
   * GET of one OID; the value (possibly noSuchObject or noSuchInstance) goes into the data.
   */
  public VariableBinding getVariable(String oid, SnmpData data) throws IOException, IncorrectResponseException, DisconnectionException
  {
    // On SNMPv1 a missing object gives null through noSuchName. On v2c/v3 it gives a binding whose
    // value is an exception, and that binding is also added.
    PDU request = createPdu(PDU.GET);
    request.add(new VariableBinding(new OID(oid)));
    return single(send(request), data);
  }
  
  /**
   * GETNEXT from an OID; the variable received goes into the data unless it is the end of the
   * MIB view.
   * 
   * @return the binding received, or null at the end of the MIB view
   */
  public VariableBinding getNextVariable(String oid, SnmpData data) throws IOException, IncorrectResponseException, DisconnectionException
  {
    PDU request = createPdu(PDU.GETNEXT);
    request.add(new VariableBinding(new OID(oid)));
    PDU response = send(request);
    // A v2c/v3 agent marks the end of its view with an endOfMibView value in a noError response, a
    // v1 agent with noSuchName. Both give null without touching the data.
    if (response.getErrorStatus() == PDU.noSuchName || response.size() == 0 || response.get(0).getVariable().getSyntax() == SMI_END_OF_MIB_VIEW)
    {
      return null;
    }
    return single(response, data);
  }
  
  /**
   * snmp4j's syntax code for the endOfMibView exception value, compared in getNextVariable.
   */
  private static final int SMI_END_OF_MIB_VIEW = org.snmp4j.smi.SMIConstants.EXCEPTION_END_OF_MIB_VIEW;
  
  /**
   * GET of several OIDs in one request.
   */
  public void getVariables(List<String> oids, SnmpData data) throws IOException, IncorrectResponseException, DisconnectionException
  {
    // All OIDs go in one request. Every binding returned is added as it comes, exception values
    // included.
    PDU request = createPdu(PDU.GET);
    for (String each : oids)
    {
      request.add(new VariableBinding(new OID(each)));
    }
    PDU response = send(request);
    for (VariableBinding each : response.getVariableBindings())
    {
      data.add(each);
    }
  }
  
  /**
   * SET of several variables (by OID) in one request; the answer goes into the data.
   */
  public void setVariables(Map<String, Variable> variablesByOid, SnmpData data) throws IOException, IncorrectResponseException, DisconnectionException
  {
    // Bindings follow the map's iteration order. Any error status in the answer throws, because
    // send never passes an error through for a SET.
    PDU request = createPdu(PDU.SET);
    for (Map.Entry<String, Variable> each : variablesByOid.entrySet())
    {
      request.add(new VariableBinding(new OID(each.getKey()), each.getValue()));
    }
    PDU response = send(request);
    for (VariableBinding each : response.getVariableBindings())
    {
      data.add(each);
    }
  }
  
  public void setVariable(String oid, Variable variable, SnmpData data) throws IOException, IncorrectResponseException, DisconnectionException
  {
    // A LinkedHashMap of one entry, so the single SET goes through the same path as setVariables.
    java.util.Map<String, Variable> single = new java.util.LinkedHashMap<String, Variable>();
    single.put(oid, variable);
    setVariables(single, data);
  }
  
  /**
   * Reads every variable after the initial OID while it stays under the boundary OID (with no
   * boundary, up to the end of the MIB view): GETNEXT for SNMPv1, GETBULK otherwise.
   */
  public void walk(String boundaryOid, String initialOid, SnmpData data) throws DisconnectionException
  {
    // A null or empty boundary means no boundary, so the walk only ends on an exception value, a
    // non-increasing OID or an error.
    OID boundary = boundaryOid == null || boundaryOid.isEmpty() ? null : new OID(boundaryOid);
    // A null or empty initial OID starts at 1.3.6, the same default as the initialOid setting.
    OID current = new OID(initialOid == null || initialOid.isEmpty() ? "1.3.6" : initialOid);
    int count = 0;
    try
    {
      // The bound is checked only before each request. For example, a count of 199,990 passes the
      // check and a 20-binding GETBULK answer brings it to 200,010.
      while (count < MAX_WALK_VARIABLES)
      {
        // SNMPv1 has no GETBULK, so it walks with GETNEXT at one binding per round trip.
        PDU request = createPdu(version == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK);
        if (request.getType() == PDU.GETBULK)
        {
          request.setMaxRepetitions(MAX_REPETITIONS);
          // No non-repeaters, so the single binding is repeated up to MAX_REPETITIONS times.
          request.setNonRepeaters(0);
        }
        request.add(new VariableBinding(current));
        PDU response = send(request);
        if (response.getErrorStatus() == PDU.noSuchName || response.size() == 0)
        {
          return;
        }
        for (VariableBinding each : response.getVariableBindings())
        {
          // The walk stops at an exception value such as endOfMibView, at an OID not beyond the
          // last one (which keeps a looping agent from walking forever), or outside the boundary.
          // For example, with boundary 1.3.6.1.2.1.2, a binding at 1.3.6.1.2.1.4.1.0 ends it, and
          // the bindings before it stay added.
          if (each.getVariable().isException() || each.getOid().compareTo(current) <= 0 || (boundary != null && !each.getOid().startsWith(boundary)))
          {
            return;
          }
          data.add(each);
          // The next request continues after the last OID received, not after the first one of the
          // batch.
          current = each.getOid();
          count++;
        }
      }
    }
    catch (IOException ex)
    {
      // Transport failures become DisconnectionException; a DisconnectionException from send
      // leaves the method as it is.
      throw new DisconnectionException("SNMP walk of " + address + " failed: " + ex.getMessage(), ex);
    }
    catch (IncorrectResponseException ex)
    {
      // An error answer only ends the walk. The variables read so far stay in the data and nothing
      // is thrown.
      SnmpLog.sync().debug("Walk of " + address + " stopped at " + current + ": " + ex.getMessage());
    }
  }
  
  /**
   * Reads the given table columns, row by row, into the data.
   */
  public void walkColumns(List<OID> columnOids, SnmpData data) throws DisconnectionException
  {
    // An empty column list returns at once, without creating TableUtils or sending anything.
    if (columnOids.isEmpty())
    {
      return;
    }
    // The factory is overridden so TableUtils builds its requests through createPdu and gets the
    // SNMPv3 ScopedPDU and context name. getPduType gives GETNEXT for SNMPv1 and GETBULK
    // otherwise.
    TableUtils tableUtils = new TableUtils(snmp, new DefaultPDUFactory(version == SnmpConstants.version1 ? PDU.GETNEXT : PDU.GETBULK)
    {
      @Override
      public PDU createPDU(Target aTarget)
      {
        PDU pdu = createPdu(getPduType());
        pdu.setMaxRepetitions(MAX_REPETITIONS);
        return pdu;
      }
    });
    // With null lower and upper index bounds, TableUtils reads every row of the columns.
    List<TableEvent> rows = tableUtils.getTable(target, columnOids.toArray(new OID[columnOids.size()]), null, null);
    for (TableEvent row : rows)
    {
      if (row.isError())
      {
        // A timeout aborts the whole read, though rows handled before it are already in the data.
        // Other row errors are logged and skipped.
        if (row.getStatus() == TableEvent.STATUS_TIMEOUT)
        {
          throw new DisconnectionException("No SNMP response from " + address + " while reading a table");
        }
        SnmpLog.sync().debug("Table reading error from " + address + ": " + row.getErrorMessage());
        continue;
      }
      if (row.getColumns() == null)
      {
        continue;
      }
      for (VariableBinding each : row.getColumns())
      {
        // Null entries and Null values are skipped, so a sparse row adds only the cells it has.
        if (each != null && !(each.getVariable() instanceof Null))
        {
          data.add(each);
        }
      }
    }
  }
  
  /**
   * The table of the entity as read from the agent now.
   */
  public DataTable obtainTableVariable(SnmpEntity anSnmpEntity) throws DisconnectionException
  {
    // The columns come from every field of the entity's symbol facade and are read into fresh
    // data. The entity's table is then looked up in that data at the entity's OID.
    SnmpData data = new SnmpData();
    List<OID> columns = new LinkedList<OID>();
    for (MibValueSymbolFacade each : anSnmpEntity.getSymbolFacade().getAllFields())
    {
      columns.add(new OID(each.getOidString()));
    }
    walkColumns(columns, data);
    SnmpEntity table = data.atOid(anSnmpEntity.getOid());
    if (table == null)
    {
      // When nothing was read at the table's OID, a new entity over the same facade is used. The
      // result is then an empty table rather than null.
      table = new SnmpEntity(anSnmpEntity.getSymbolFacade());
    }
    data.completeIndexCells(table);
    table.setIndices();
    return SnmpVariableUtils.buildTableVariableDataTable(table.createTableVariableFormat(), table.getCells(), table);
  }
  
  /**
   * One asset per MIB module of the directory that defines objects, enabled when the agent
   * answers within that module: the groups a device can be polled for.
   * 
   * @param mibDirectoryTable
   *          the MIB directory of the driver settings; its modules are loaded first
   */
  public Set<DeviceAssetDefinition> buildAssetDefinitions(DataTable mibDirectoryTable, String initialOid) throws DisconnectionException
  {
    // The directory's modules are loaded from the given table before they are listed, so modules
    // added there take part in this build.
    MIBDirectory directory = MIBDirectory.getMibDirectory();
    directory.loadFrom(mibDirectoryTable);
    Set<DeviceAssetDefinition> assets = new LinkedHashSet<DeviceAssetDefinition>();
    for (MibDefinition each : directory.getMibDefinitions())
    {
      List<OID> roots = each.getRootOids();
      // A module without root OIDs defines no objects to poll and gets no asset.
      if (roots.isEmpty())
      {
        continue;
      }
      // Only the first root is tested. For example, initial OID 1.3.6.1.2.1 keeps a module whose
      // first root is 1.3.6.1.2.1.2 and drops one under 1.3.6.1.4.1.
      if (initialOid != null && !initialOid.isEmpty() && !roots.get(0).startsWith(new OID(initialOid)))
      {
        continue;
      }
      // The module name is both the asset's id and its description; SnmpPoller finds the module
      // again by that id.
      DeviceAssetDefinition asset = new DeviceAssetDefinition(each.getName(), each.getName());
      // Enabling queries the agent live for each module. A silent agent therefore throws
      // DisconnectionException and ends the whole build.
      asset.setEnabled(answersWithin(each));
      assets.add(asset);
    }
    return assets;
  }
  
  /**
   * Tries each root in order with a GETNEXT into throwaway data and returns true at the first
   * answer the module counts as one of its tangible OIDs. Error answers are logged and the next
   * root is tried; the result is false when no root qualifies.
   */
  private boolean answersWithin(MibDefinition mib) throws DisconnectionException
  {
    for (OID root : mib.getRootOids())
    {
      try
      {
        VariableBinding binding = getNextVariable(root.toString(), new SnmpData());
        if (binding != null && mib.containsTangibleOid(binding.getOid().toString()))
        {
          return true;
        }
      }
      catch (IOException ex)
      {
        throw new DisconnectionException(ex.getMessage(), ex);
      }
      catch (IncorrectResponseException ex)
      {
        SnmpLog.sync().debug("Agent " + address + " refused " + root + ": " + ex.getMessage());
      }
    }
    return false;
  }
  
  /**
   * Closes the Snmp session and its transport; the proxy cannot send afterwards.
   */
  public void closeConnection() throws IOException
  {
    snmp.close();
  }
  
  /**
   * Closes the session, only logging a failure.
   */
  public void closeConnectionGuarded()
  {
    try
    {
      closeConnection();
    }
    catch (IOException ex)
    {
      SnmpLog.sync().debug("Error closing SNMP session with " + address, ex);
    }
  }
  
  @Override
  public String toString()
  {
    return "SNMP proxy of " + address;
  }
}

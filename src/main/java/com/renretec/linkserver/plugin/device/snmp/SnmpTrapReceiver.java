/*
 * Listens for SNMP traps and informs on a UDP or TCP address and turns each received PDU into a
 * "trap" event, fired on the device whose address matches the agent address or else on the
 * administration context. The constructors only store transport, port, engine name and users.
 * run() calls createSnmp(), which builds a two-thread dispatcher, the transport mapping, v1/v2c/v3
 * processing models and a USM loaded with the stored users, and starts listening; run() then
 * registers this object as responder. processPdu fills one record from version-specific PDU
 * fields, the bindings, the trap OID and sysUpTime, and answers informs first. stop() closes the
 * session and pool that run() created, so it must follow run().
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.MibValueSymbol;

import org.apache.log4j.Logger;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.security.UsmUserTable;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.MultiThreadedMessageDispatcher;
import org.snmp4j.util.ThreadPool;

public class SnmpTrapReceiver implements CommandResponder {
	
	/**
	 * Standard SNMP trap port; the engine-name-only constructor pairs it with udp.
	 */
	public static final Integer DEFAULT_SNMP_TRAPS_PORT = 162;
	
    public static final String DEFAULT_SNMP_TRAPS_TRANSPORT = "udp";
    
    /**
     * Fallback engine name, used when the config record has no snmpTrapsEngineName bytes.
     */
    public static final String DEFAULT_SNMP_ENGINE_NAME = "AGNM_TRAP_LISTENER";
    
    /**
     * Kept as a field because sendInformResponse returns inform responses through this dispatcher.
     */
    protected MultiThreadedMessageDispatcher dispatcher;

    protected String transport;
    
    protected Integer port;
    
    /**
     * Diagnostic dump at warn level: looks up the USM in the process-wide SecurityModels singleton
     * and logs each user's name and engine ID, or logs "USM is null" and returns when no USM is
     * registered.
     */
    public static void logSecurityModel(String contextString) {
        Logger.getLogger("ag.device.snmp").warn(contextString+" - users:");
        
        USM usm = (USM) SecurityModels.getInstance().
                getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
        
        if (usm == null) {
            Logger.getLogger("ag.device.snmp").warn("    USM is null");
            return;
        }        
        
        UsmUserTable users = usm.getUserTable();
        for (Object userObject : users.getUserEntries()) {
            UsmUserEntry user = (UsmUserEntry) userObject;
            Logger.getLogger("ag.device.snmp").warn("    "+user.getUserName() + " " + user.getEngineID());
        }
    }   
    
    /**
     * Returns the raw bytes of the snmpTrapsEngineName field; when the field or its bytes are null
     * it falls back to the default name's bytes in the platform charset.
     */
    public static byte[] extractEngineName(DataRecord configDataRecord) {
		Data data = configDataRecord.getData("snmpTrapsEngineName");
		return data != null && data.getData() != null ? data.getData() : DEFAULT_SNMP_ENGINE_NAME.getBytes();
	}
	
    public SnmpTrapReceiver(byte[] localEngineNameString) {
		this(DEFAULT_SNMP_TRAPS_TRANSPORT, DEFAULT_SNMP_TRAPS_PORT, localEngineNameString);
	}
    
    /**
     * Users are added here, before run(), because setupSecurityModel copies the user list into the
     * USM only once, when createSnmp runs.
     */
    public SnmpTrapReceiver(DataRecord configDataRecord, DataTable snmpUsersDataTable) {
		this(configDataRecord.getString("snmpTrapsTransport"), configDataRecord.getInt("snmpTrapsPort"), extractEngineName(configDataRecord));
		extractAndAddUsers(snmpUsersDataTable);
	}
	    
    /**
     * The transport string becomes the prefix of the address text parsed in createSnmp, so it must
     * be one GenericAddress understands, such as "udp" or "tcp".
     */
    public SnmpTrapReceiver(String transportString, Integer snmpTrapsPortInteger, byte[] localEngineIdString) {
    	this();
    	this.port = snmpTrapsPortInteger;
    	this.transport = transportString;
        this.localEngineName = new OctetString(localEngineIdString);
	}    
    
    public SnmpTrapReceiver() {
	}
    
    /**
     * Appends one SnmpUser per row without checking for duplicates; users added after createSnmp
     * never reach the USM.
     */
    public void extractAndAddUsers(DataTable snmpUsersDataTable) {
    	for (DataRecord userRecord : snmpUsersDataTable) {
			users.add(SnmpUser.createFrom(userRecord));
		}
    }
    
    public void createSnmp() throws UnknownHostException, IOException {
        threadPool = ThreadPool.create("SnmpTrapReceiver", 2);
        dispatcher = new MultiThreadedMessageDispatcher(threadPool,
                new MessageDispatcherImpl());

        String address = Server.getConfig().getServerIp().length() > 0 ?
        		Server.getConfig().getServerIp() : "0.0.0.0";        
        
        // Create Transport Mapping
        Address listenAddress = GenericAddress.parse(transport + ":" + address + "/" + port);
        TransportMapping newTransport;
        // Any parsed address that is not UDP is treated as TCP.
        if (listenAddress instanceof UdpAddress) {
            newTransport = new DefaultUdpTransportMapping((UdpAddress) listenAddress);
        }
        else {
            newTransport = new DefaultTcpTransportMapping((TcpAddress) listenAddress);
        }
                
        snmp = new Snmp(dispatcher, newTransport);
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv1());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv2c());
        
        OctetString engineNameOctetString = localEngineName;
        // MPv3 gets an engine ID derived from the engine name, and the same derived ID is set on
        // the session afterwards with engine boots 0 and time 0.
        MPv3 model = new MPv3(SnmpUtils.createLocalEngineId(engineNameOctetString));
        
        snmp.getMessageDispatcher().addMessageProcessingModel(model);
        // The USM is registered after the processing models and before listen(), so v3 messages
        // are never processed without the configured users.
        setupSecurityModel();                               
        snmp.setLocalEngine(MPv3.createLocalEngineID(engineNameOctetString), 0, 0);
        snmp.listen();		            
    }

    /**
     * Adds the default auth and privacy protocols to the shared SecurityProtocols singleton,
     * registers a new USM (engine boots 0) in the process-wide SecurityModels singleton, and gives
     * it every stored user through SnmpUser.addTo.
     */
    private void setupSecurityModel() {
		SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addDefaultProtocols();
        USM usm = new USM(protocols, localEngineName, 0);        
        SecurityModels.getInstance().addSecurityModel(usm);
		for (SnmpUser each : users) {
			each.addTo(usm);
		}
	}

    /**
     * The responder is added only after createSnmp succeeds; if createSnmp throws, workingNow
     * stays false.
     */
    public void run() throws UnknownHostException, IOException {
        Logger.getLogger("ag.device.snmp").debug("Starting SNMP trap listener");
        createSnmp();
        snmp.addCommandResponder(this);
        workingNow = true;
    }
    
    /**
     * Closing the session stops the transport before the dispatcher threads are stopped.
     */
    public void stop() throws IOException {
        Logger.getLogger("ag.device.snmp").debug("Stopping SNMP trap listener");
        snmp.close();
        threadPool.stop();
        workingNow = false;
    }
    
    @Override
    public void processPdu(CommandResponderEvent event) {
        PDU pdu = event.getPDU();
        Context administrationContext = Server.getContextManager().get("administration", Server.getCallerController());
        DataTable trapTable = new DataTable(administrationContext.getEventDefinition("trap").getFormat());
        DataRecord trapRecord = trapTable.addRecord();
        int pduVersion = getPduVersion(pdu);
        trapRecord.setValue("version", SnmpConstants.SNMP_VERSIONS.get(pduVersion));
        trapRecord.setValue("type", Lres.get().getString("snmpTrapTypeTrap"));
        if (pduVersion == SnmpConstants.VERSION_1) {
        	processPduV1(pdu, trapRecord);
        }
        else {
        	if (event.getPDU().getType() == PDU.INFORM) {
        		trapRecord.setValue("type", Lres.get().getString("snmpTrapTypeInform"));
        		// The inform is acknowledged before the rest of the record is built, so the sender
        		// gets its response even if a later step throws.
        		sendInformResponse(event);
        	}
        	// SNMP4J UDP and TCP addresses both extend IpAddress, so this cast covers either
        	// transport.
        	String agentAddress = ((IpAddress) event.getPeerAddress()).getInetAddress().getHostAddress();
        	trapRecord.setValue("agentAddress", agentAddress);
        	if (pduVersion == SnmpConstants.VERSION_3) {
        		processPduV3(pdu, trapRecord);
        	}
        }
        event.getPDU().getVariableBindings();
        DataTable vbs = SnmpUtils.getVariableBindingsDataTable(pdu);
        // For v1 the header timestamp set earlier is overwritten if the PDU also carries a
        // sysUpTime.0 binding.
        findAndSaveTrapOidAndSysUpTime(trapRecord, pdu);
        trapRecord.setValue("variableBindings", vbs);
        String agentAddress = trapRecord.getString("agentAddress");
        Context deviceContext = Server.getDeviceManager().findDevice(agentAddress, Server.getCallerController());
        
        // The event goes to the device registered for the agent address; with no such device, it
        // is fired on the administration context.
        Context eventContext = deviceContext == null ? administrationContext : deviceContext;
        eventContext.fireEvent("trap", trapTable);        
    }
    
    // 0 - SNMPv1, 1 - SNMPv2c, 3 - SNMPv3
    public int getPduVersion(PDU pdu) {
    	// Any PDU that is neither a PDUv1 nor a ScopedPDU counts as v2c.
    	return pdu instanceof PDUv1 ? 
    			SnmpConstants.VERSION_1 : (pdu instanceof ScopedPDU ? SnmpConstants.VERSION_3 : SnmpConstants.VERSION_2C);
    }

	private void processPduV3(PDU aPdu, DataRecord aDataRecord) {
		ScopedPDU pduV3 = (ScopedPDU)aPdu;
		// Stores the context engine ID as hexadecimal text.
		aDataRecord.setValue("engineID", pduV3.getContextEngineID().toString(16));
	}

	private void processPduV1(PDU aPdu, DataRecord aDataRecord) {
		PDUv1 pduV1 = (PDUv1)aPdu;
		String entOID = pduV1.getEnterprise().toString();
		String enterprise = buildEnterpriseDescription(entOID);
		String agentAddress = pduV1.getAgentAddress().toString();
		aDataRecord.setValue("agentAddress", agentAddress);
		aDataRecord.setValue("enterprise", enterprise);
		// Generic and specific trap numbers and the v1 time-ticks timestamp are copied as-is from
		// the header.
		aDataRecord.setValue("specificTrap", pduV1.getSpecificTrap());
		aDataRecord.setValue("genericTrap", pduV1.getGenericTrap());
		aDataRecord.setValue("timestamp", pduV1.getTimestamp());
	}
    
    /**
     * Appends the MIB symbol name in parentheses when the directory knows the OID, giving "<oid>
     * (<name>)"; otherwise returns the bare OID text.
     */
    private String buildEnterpriseDescription(String entOID) {
		String enterprise = entOID;	
		MibValueSymbol symbol = MIBDirectory.getMibDirectory().findSymbolByOid(entOID);
		if (symbol != null) {
			enterprise += " (" + symbol.getName() + ")";
		}
		return enterprise;
	}

	/**
	 * Matches each binding's OID text exactly against snmpTrapOID.0 and sysUpTime.0; if an OID
	 * appears twice, the last binding wins. The trap OID is stored as text, while the timestamp
	 * keeps the converted value's type.
	 */
	private void findAndSaveTrapOidAndSysUpTime(DataRecord aDataRecord, PDU pdu) {
    	for (Object binding : pdu.getVariableBindings()) {
    		VariableBinding vb = (VariableBinding)binding;
    		Object value = new SnmpEntity(vb).convertSnmpToAggreGate(null);
    		// snmpTrapOID.0
    		if (vb.getOid().toString().equals("1.3.6.1.6.3.1.1.4.1.0")) {
    			aDataRecord.setValue("oid", value.toString());
    		}
    		// sysUpTime.0
    		if (vb.getOid().toString().equals("1.3.6.1.2.1.1.3.0")) {
    			aDataRecord.setValue("timestamp", value);
    		}
    	}
    }

    private void sendInformResponse(CommandResponderEvent event) {
		try {
			//creating INFORM RESPONSE
		    PDU responsePDU = (PDU)event.getPDU().clone();
		    responsePDU.setType(PDU.RESPONSE);
		    responsePDU.setErrorStatus(0);
		    responsePDU.setErrorIndex(0);
		 
		    //sending to sender
		    dispatcher.returnResponsePdu(event.getMessageProcessingModel(),
		                               event.getSecurityModel(),
		                               event.getSecurityName(),
		                               event.getSecurityLevel(),
		                               responsePDU,
		                               event.getMaxSizeResponsePDU(),
		                               event.getStateReference(),
		                               new StatusInformation());				
		} catch (Exception ex) {
			// Failures are only logged, so processPdu still records and fires the trap.
			Logger.getLogger("ag.device.snmp").error("Error sending INFORM RESPONSE", ex);
		}
	}

	/**
	 * True between a successful run() and stop().
	 */
	public boolean isWorkingNow() {
        return workingNow;
    }

    /**
     * Null until createSnmp runs.
     */
    protected Snmp snmp = null;
	
    protected ThreadPool threadPool;

    protected boolean workingNow;
    
    protected OctetString localEngineName;
    
    /**
     * Users to load into the USM; filled by extractAndAddUsers and read once in
     * setupSecurityModel.
     */
    protected List<SnmpUser> users = new LinkedList<SnmpUser>();

}

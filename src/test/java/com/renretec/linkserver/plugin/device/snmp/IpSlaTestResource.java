/*
 * Test helper that manages monitor entries on an SNMP device: it writes variables through one
 * proxy, reads them back by walking with another, and asserts on the walk result. readMonitorsData
 * fills a shared SnmpData, which snmpDataIsEmpty, hasTest and getTestOwner then query, so it must
 * be called before them. The create and remove checks instead walk into a fresh SnmpData each
 * time. addMonitorRecordTo fills a DataTable row with the fields a monitor record needs.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import junit.framework.Assert;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class IpSlaTestResource
{
	
	private static final String RTT_MON_CTRL_ADMIN_TABLE = "";
	private static final String RTT_MON_ECHO_ADMIN_TABLE = "";
	
	private static final String RTT_MON_CTRL_ADMIN_RTTTYPE = "";
	private static final String RTT_MON_CTRL_ADMIN_OWNER = "";
	private static final String RTT_MON_CTRL_ADMIN_TAG = "";
	private static final String RTT_MON_CTRL_ADMIN_STATUS = "";
	
	private SnmpDeviceProxy readProxy;
	private SnmpDeviceProxy writeProxy;
	private SnmpData snmpData;
	
	
	/**
	 * The two proxies use the same address and properties and differ only in the boolean flag,
	 * which keeps writes apart from reads.
	 */
	public IpSlaTestResource(String address, DataRecord connectionProperties) throws ContextException, IOException
	{
		readProxy = new SnmpDeviceProxy(address, connectionProperties, false);
		writeProxy = new SnmpDeviceProxy(address, connectionProperties, true);
		
		snmpData = new SnmpData();
	}
	
	
	public void createMonitorAndCheck(final Integer testTag, String testOwner) throws IOException, IncorrectResponseException, DisconnectionException
	{
		// LinkedHashMap keeps insertion order, so setVariables receives the variables in the order
		// they are put.
		Map<String, Variable> variablesByNameMap = new LinkedHashMap<String, Variable>()
		{
			{
				put("" + testTag, new Integer32(1));
				put("" + testTag, new Integer32(4));
				put("" + testTag, new Integer32(2));
				put("" + testTag, new OctetString(new byte[]
				{
							1, 1, 1, 1
				})); // 1.1.1.1
				put("" + testTag, new OctetString("abcd"));
			}
		};
		SnmpData responseData = new SnmpData();
		writeProxy.setVariables(variablesByNameMap, responseData);
		// Reading back through readProxy into a new SnmpData means the assertions see only what
		// this walk returned.
		SnmpData data = walkWith("", readProxy);
		Assert.assertNotNull("Monitor " + testTag + " was not created", data.atOid("" + testTag));
		Assert.assertEquals("Created monitor has incorrect owner", testOwner, data.atOid("" + testTag).getVariable().toString());
	}
	
	
	public void addMonitorRecordTo(DataTable aDataTable, Integer operationIndex)
	{
		// Each field is cleared before the mandatory values below are written, so a format default
		// remains only where the field rejects null.
		DataRecord newRecord = aDataTable.addRecord();
		
		for (FieldFormat fieldFormat : newRecord.getFormat().getFields())
		{
			try
			{
				newRecord.setValue(fieldFormat.getName(), null);
			}
			catch (IllegalArgumentException ex)
			{
				// If field is null, we leave it FieldFormat's defalt 
			}
		}
		
		// All ipSlaMonitorRecordFields are mandatory
		newRecord.setValue(RTT_MON_CTRL_ADMIN_TABLE, operationIndex);
		newRecord.setValue(RTT_MON_CTRL_ADMIN_RTTTYPE, new Integer32(1));
		newRecord.setValue(RTT_MON_CTRL_ADMIN_OWNER, 4);
		// done by hands
		newRecord.setValue("rttMonEchoAdminProtocol", new Integer32(2));
		newRecord.setValue("rttMonEchoAdminTargetAddress", new String(new char[]
		{
				}));
		// mandatory as well, otherwise table won't be synchronized!
		newRecord.setValue("rttMonEchoAdminSourceAddress", "abcd");
	}
	
	
	public void removeMonitorAndCheck(final Integer testTag) throws IOException, IncorrectResponseException, DisconnectionException
	{
		// The set goes through writeProxy and the check through a fresh walk on readProxy, so any
		// absence seen is what the device reports after the set.
		writeProxy.setVariable(testTag + "", new Integer32(6), new SnmpData());
		SnmpData data = walkWith("", readProxy);
		Assert.assertNull("The monitor " + testTag + " should be removed", data.atOid("" + testTag));
	}
	
	
	/**
	 * Uses the same OID as both walk bounds and returns a new SnmpData, leaving the shared
	 * snmpData untouched.
	 */
	public SnmpData walkWith(String oid, SnmpDeviceProxy proxy) throws DisconnectionException
	{
		SnmpData data = new SnmpData();
		proxy.walk(oid, oid, data);
		return data;
	}
	
	
	public void readMonitorsData() throws DisconnectionException
	{
		readProxy.walk(RTT_MON_CTRL_ADMIN_RTTTYPE, RTT_MON_CTRL_ADMIN_RTTTYPE, snmpData);
	}
	
	
	public boolean snmpDataIsEmpty()
	{
		return snmpData.isEmpty();
	}
	
	
	public boolean hasTest(Integer testTag)
	{
		return snmpData.atOid(testTag + "") != null;
	}
	
	
	/**
	 * Call only for a tag that hasTest reports as present; otherwise atOid gives null and the
	 * getVariable call fails.
	 */
	public String getTestOwner(Integer testTag)
	{
		return snmpData.atOid(testTag + "").getVariable().toString();
	}
}

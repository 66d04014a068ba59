/*
 * Integration test that reads a whole table from a live SNMP agent through SNMP4J TableUtils. It
 * fails if any returned row event reports an error. The target uses a community string with one
 * retry and a 5000 ms timeout, and the requested columns are numbered 1 to LAST_IFTABLE_INDEX.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

@RunWith(BlockJUnit4ClassRunner.class)
public class BasicTableReadingTests {
	/**
	 * Highest column number requested; the loop asks for columns 1 through this value, 22 OIDs in
	 * total.
	 */
	private static final int LAST_IFTABLE_INDEX = 22;


    /**
	 * Performs an SNMP getTable request and verifies that no table event reports an error.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testSuccess() throws Exception {
		TransportMapping transport = new DefaultUdpTransportMapping();
        int maxPDUSize = 484;

        // Construct SNMP4J Target
        String community = "public";
        Snmp snmp = new Snmp(transport);
        Target target = new CommunityTarget(){{
            setCommunity(new OctetString("public"));
            setVersion(1);
        }};
        target.setAddress(new UdpAddress(""));
        target.setRetries(1);
        target.setTimeout(5000);
        target.setMaxSizeRequestPDU(maxPDUSize);

        // Open socket, listen
		transport.listen();

        // Requests go out through the same Snmp instance whose transport was set listening above,
        // which is what lets replies be received.
        TableUtils tableUtility = new TableUtils(snmp, new DefaultPDUFactory());
		String ifTableOid = ""; // ATTENTION: No trailing dot
		List<OID> columnOids = new LinkedList<OID>();

		// Construct list of OIDs
        for (int i = 1; i <= LAST_IFTABLE_INDEX; i++) {
            // Each column OID is the table OID text with the column number appended directly as
            // text.
            columnOids.add(new OID(ifTableOid + i));
        }

        // Perform table query
        List<TableEvent> results = tableUtility.getTable(target, columnOids.toArray(new OID[0]), null, null);

        // getTable was given null lower and upper index bounds, so the whole table is read; an
        // empty result list also passes the loop below.
        Assert.assertNotNull(results);

        for (TableEvent event : results) {
            Assert.assertFalse("No errors expected", event.isError());
        }

	}
}

/*
 * JUnit tests, both marked @Ignore, that drive IpSlaTestResource against a device. One reads
 * existing monitors and checks their presence and owners. The other creates a monitor at NEW_INDEX
 * and then removes it.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class IpSlaTests extends SnmpTestCase
{
	
	final static Integer NEW_INDEX = 101;
	
	private static final String OWNER = "testowner";
	private IpSlaTestResource ipSla;
	
	
	/**
	 * Runs the base setup first, then builds the resource from the inherited connectionProperties.
	 */
	@Override
	@Before
	public void setUp() throws ContextException, IOException
	{
		super.setUp();
		ipSla = new IpSlaTestResource("10.0.0.1", connectionProperties);
	}
	
	
	@Ignore
	@Test
	public void testGetIpSlaMonitors() throws DisconnectionException
	{
		// Must come before the queries below, which read the data this walk stored.
		ipSla.readMonitorsData();
		
		assertFalse(ipSla.snmpDataIsEmpty());
		assertTrue(ipSla.hasTest(1));
		assertTrue(ipSla.hasTest(2));
		assertFalse(ipSla.hasTest(NEW_INDEX)); // 0x65 is not to be found by the original walker
		
		assertEquals("", ipSla.getTestOwner(1));
		assertEquals(OWNER, ipSla.getTestOwner(2));
	}
	
	
	@Ignore
	@Test
	public void testCreateAndRemoveIpSlaMonitor() throws IOException, DisconnectionException, IncorrectResponseException
	{
		// Order matters: the removal checks the same NEW_INDEX that the creation just added.
		ipSla.createMonitorAndCheck(NEW_INDEX, OWNER);
		ipSla.removeMonitorAndCheck(NEW_INDEX);
	}
}

/*
 * Tests the online state that ServiceStatus derives from startOperation, reportError and
 * finishSynchronization. The constructor lets the inherited service mock accept start with the
 * test reason and stop, so each test only checks asBoolean.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Expectations;
import org.junit.Assert;
import org.junit.Test;

public class ServiceStatusStateTests extends ServiceStatusTestCase {

	private static final String ERROR_REASON = "some reason";
	
	public ServiceStatusStateTests() {
		super();
		
		mockery.checking(new Expectations() { { 
			allowing(service).start(ERROR_REASON);
			allowing(service).stop();
		}});
	}
	
	@Test
	public void testIsOnlineAfterSuccessfulSynchronization() {
		status.startOperation("Operation");

		status.finishSynchronization();
		
		Assert.assertTrue(status.asBoolean());
	}

	@Test
	public void testIsOfflineAfterSynchronizationWithErrors() {
		status.startOperation("Unsuccessful operation");

		status.reportError(ERROR_REASON);
		status.finishSynchronization();
		
		Assert.assertFalse(status.asBoolean());
	}
	
	@Test
	public void testChangesToOnlineAfterSuccessfulSynchronization() {
		status.startOperation("Unsuccessful operation");

		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		status.startOperation("Successful operation");
		// The error-free operation reset the flag, so this finish stops the outage and the status
		// reads true.
		status.finishSynchronization();

		Assert.assertTrue(status.asBoolean());
	}
	
	@Test
	public void testIsOnlineOnSynchronizationStart() {
		status.startOperation("Unsuccessful operation");

		status.reportError(ERROR_REASON);
		status.finishSynchronization();

		status.startOperation("Successful operation");
		// startOperation clears the error flag, so the status reads online before the cycle
		// finishes.
		Assert.assertEquals(true, status.asBoolean());
	}
	
	@Test
	public void testIsOfflineRightAfterError() {
		status.startOperation("Unsuccessful operation");

		status.reportError(ERROR_REASON);
		// reportError alone flips the state; no finishSynchronization is needed.
		Assert.assertFalse(status.asBoolean());
	}
}

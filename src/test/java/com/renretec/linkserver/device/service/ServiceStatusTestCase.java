/*
 * Gives subclasses one jMock Mockery, a ServiceOutage mocked through it, and a ServiceStatus built
 * on that mock, so a test sets expectations on the mock and then drives the status.
 */
package com.renretec.linkserver.device.service;

import org.jmock.Mockery;

import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;

/**
 * Base of the ServiceStatus tests: the status drives a mocked outage.
 */
public abstract class ServiceStatusTestCase {

	protected final Mockery mockery = new Mockery() { {
		// ServiceOutage is a class, which jMock's default imposteriser cannot mock.
		setImposteriser(ChaetalClassImposteriser.INSTANCE);
	}};
	
	protected final ServiceOutage service = mockery.mock(ServiceOutage.class);
	
	protected final ServiceStatus status = new ServiceStatus(service);
}

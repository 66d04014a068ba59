/*
 * Tracks one ongoing outage of a service, with its start time and reason. On stopping, it fires an
 * outage event on the device context if that event is defined and the outage lasted at least a
 * second. Reasons are compared, so repeated reports of the same error keep the original start
 * time.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Date;

public class ServiceOutage {
	
	public static final String E_OUTAGE = "outage";
	
	protected Service service;
	protected DeviceContext context;
	
	protected String reason;
	protected Long start;
	
	public ServiceOutage(Service aService, DeviceContext aDeviceContext) {
		this.service = aService;
		this.context = aDeviceContext;
	}
	
	
	public String getReason() { return reason; }

	public long getStart() { return start; }

	public void stop() {
		
		fireEventIfNeeded();
		
		start = null;
		reason = null;
	}
	

	public boolean isStarted()
	{
		return start != null;
	}
	
	public void start(String reasonString) {
		
		// Same reason as the current one: the outage keeps running with its original start time.
		if (reasonString.equals(reason)) {
			return;
		}		
		
		if (start != null)
		{
			// A new reason closes the old outage first, firing its event, before timing the new
			// one.
			stop();
		}
		
		start = System.currentTimeMillis();
		reason = reasonString;
	}
	
	public void fireEventIfNeeded()
	{
		if (context.getEventDefinition(E_OUTAGE) == null)
		{
			return;
		}
		
		if (start == null)
		{
			return;
		}

		// duration in seconds
		Long duration = System.currentTimeMillis() - start;
		// Integer division: 1999 ms becomes 1 s, and 800 ms becomes 0, which fires nothing.
		duration /= 1000;
		
		if (duration == 0)
		{
			return;
		}

		// outages longer than 30 minutes get the higher level
		int level = duration > 30 * 60 ? 3 : 2;

		// Example levels: 2000 s gives level 3, while exactly 1800 s stays at level 2.
		DataTable eventData = new DataTable(context.getEventDefinition(E_OUTAGE).getFormat(), service.getDescription(), new Date(start), duration, reason);
		context.fireEvent(E_OUTAGE, level, eventData);
		
	}

}

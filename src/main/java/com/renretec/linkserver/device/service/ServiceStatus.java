/*
 * Keeps the success state of a service's latest operation and drives its outage. Reporting an
 * error starts the outage, and finishing a synchronization after an error-free operation stops it.
 * The tri-state flag is null before any operation, false after startOperation and true after
 * reportError; asBoolean inverts it.
 */
package com.renretec.linkserver.device.service;

import org.apache.log4j.Logger;

public class ServiceStatus {

	public static final String LOG = "ag.device.service";
	
	Service service;
	
	private Boolean errorOccurred = null;
	private String currentError = "";
	
	protected ServiceOutage outage;
	
	public ServiceStatus() {
		
	}
	
	public ServiceStatus(ServiceOutage anOutage) {
		this();
		this.outage = anOutage;
	}
	
	public ServiceStatus(Service aService) {
		// The outage is tied to the device context the service has at construction time.
		this(new ServiceOutage(aService, aService.getDeviceContext()));
		service = aService;
	}
	
	
	public ServiceOutage getOutage() { return outage; }

	public void startOperation(String name) {
		
		log("start operation " + name);
		
		errorOccurred = false;
		currentError = "";		
	}
	
	public void finishSynchronization() {
		log("Finish sync");
		// Stops the outage only when an operation started and reported no error; a null flag (no
		// operation yet) or an error leaves the outage running.
		if (errorOccurred != null && !errorOccurred) {
			log("No errors, finish outage");
			outage.stop();
		}
	}
		
	//returns: successful=true, unsuccessful=false, not sure yet=null
	public Boolean asBoolean()
	{
		return errorOccurred == null ? null : !errorOccurred;
	}
	
	public void reportError(String errorReason) {
		
		log("error (" + errorReason + ") encountered");

		errorOccurred = true;
		currentError = errorReason;
		// Repeating the same reason keeps the outage's original start time.
		outage.start(errorReason);
	}
	
	public String getCurrentError() {
		
		log("Current error answered: " + currentError);
		
		return currentError;
	}
	
	private void log(String message) {
		
		Logger.getLogger(LOG).debug("Service " + (this.service != null ? "(" + service.getName() + " @ " + service.getDeviceContext() + ")" : "") + " Status: " + message);
	}
}

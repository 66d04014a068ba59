/*
 * Subclass of DeviceException for a lost connection; handlers that treat it apart from other
 * device failures must catch it before they catch DeviceException.
 */
package com.renretec.aggregate.common.device;

/**
 * Thrown when the connection to a device is lost during an operation: the device is then
 * disconnected and reconnected on its next synchronization.
 */
public class DisconnectionException extends DeviceException
{
	public DisconnectionException(String message)
	{
		super(message);
	}
	
	public DisconnectionException(Throwable cause)
	{
		super(cause);
	}
	
	public DisconnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

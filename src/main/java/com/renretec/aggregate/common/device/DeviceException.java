/*
 * Checked failure of any device operation; it carries a message, a cause or both, and its subclass
 * DisconnectionException marks a lost connection.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when an operation on a device (connecting, reading or writing its settings, calling its
 * functions) fails.
 */
public class DeviceException extends AggreGateException
{
	public DeviceException(String message)
	{
		super(message);
	}
	
	/**
	 * Wraps a lower-level failure, such as an I/O error, without adding text of its own.
	 */
	public DeviceException(Throwable cause)
	{
		super(cause);
	}
	
	public DeviceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

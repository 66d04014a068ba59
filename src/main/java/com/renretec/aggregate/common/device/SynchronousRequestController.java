/*
 * Request controller that carries only a timeout; code serving a setting read or write checks for
 * this type to go to the device at once.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.RequestController;

/**
 * Request controller that makes a read or write of a device setting go to the device at once,
 * instead of being served from (or queued in) the server cache; the device operation must end
 * within the timeout.
 */
public class SynchronousRequestController implements RequestController
{
	/**
	 * Fixed at construction, with no check on its range.
	 */
	private final long timeout;
	
	/**
	 * @param timeout maximum time of the device operation, in milliseconds
	 */
	public SynchronousRequestController(long timeout)
	{
		this.timeout = timeout;
	}
	
	/**
	 * Maximum time of the device operation, in milliseconds.
	 */
	public long getTimeout()
	{
		return timeout;
	}
}

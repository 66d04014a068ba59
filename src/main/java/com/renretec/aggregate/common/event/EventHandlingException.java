/*
 * Wraps the cause of a listener failure, optionally with a message, in the project's base
 * AggreGateException type.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown by an event listener that fails to handle an event.
 */
public class EventHandlingException extends AggreGateException
{
	public EventHandlingException(Throwable cause)
	{
		super(cause);
	}
	
	public EventHandlingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

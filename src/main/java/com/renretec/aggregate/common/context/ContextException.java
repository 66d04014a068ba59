/*
 * Checked exception for failed context operations; each constructor passes a message, a cause or
 * both to AggreGateException.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when an operation on a context (reading or writing a variable, calling a function,
 * finding or changing the context tree) fails.
 */
public class ContextException extends AggreGateException
{
	public ContextException(String message)
	{
		super(message);
	}
	
	public ContextException(Throwable cause)
	{
		super(cause);
	}
	
	public ContextException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

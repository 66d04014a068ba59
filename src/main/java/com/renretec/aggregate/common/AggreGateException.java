/*
 * Carries a message, a cause or both, each passed unchanged to Exception; because it is checked,
 * callers must catch or declare it.
 */
package com.renretec.aggregate.common;

/**
 * Checked exception of the framework and the server: the base of their other exceptions.
 */
public class AggreGateException extends Exception
{
	public AggreGateException(String message)
	{
		super(message);
	}
	
	public AggreGateException(Throwable cause)
	{
		super(cause);
	}
	
	public AggreGateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

/*
 * Unchecked counterpart of ContextException, with the same three constructors; it does not extend
 * ContextException, so catching one does not catch the other.
 */
package com.renretec.aggregate.common.context;

/**
 * Unchecked form of a context failure, for code paths that cannot declare ContextException.
 */
public class ContextRuntimeException extends RuntimeException
{
	public ContextRuntimeException(String message)
	{
		super(message);
	}
	
	public ContextRuntimeException(Throwable cause)
	{
		super(cause);
	}
	
	public ContextRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

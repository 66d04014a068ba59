/*
 * Checked exception for text that cannot be parsed; it is built from a message, a cause or both,
 * each passed unchanged to AggreGateException.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when a text in one of the framework's languages (expressions, references, bindings,
 * scripts) cannot be parsed.
 */
public class SyntaxErrorException extends AggreGateException
{
	public SyntaxErrorException(String message)
	{
		super(message);
	}
	
	public SyntaxErrorException(Throwable cause)
	{
		super(cause);
	}
	
	public SyntaxErrorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

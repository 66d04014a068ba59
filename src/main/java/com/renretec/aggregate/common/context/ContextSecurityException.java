/*
 * Subclass of ContextException, so handlers for context failures also catch permission failures.
 */
package com.renretec.aggregate.common.context;

/**
 * Thrown when a caller lacks the permissions an operation on a context requires.
 */
public class ContextSecurityException extends ContextException
{
	public ContextSecurityException(String message)
	{
		super(message);
	}
}

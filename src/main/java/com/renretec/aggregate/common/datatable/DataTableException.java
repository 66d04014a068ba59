/*
 * Exception for a table that cannot be decoded or converted, built from a message, a cause or
 * both; as a ContextException it reaches handlers of context errors.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Thrown when a table cannot be decoded or converted.
 */
public class DataTableException extends ContextException
{
	public DataTableException(String message)
	{
		super(message);
	}
	
	public DataTableException(Throwable cause)
	{
		super(cause);
	}
	
	public DataTableException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

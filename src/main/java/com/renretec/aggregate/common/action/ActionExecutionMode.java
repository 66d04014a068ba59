/*
 * Wraps an execution mode code as a value: equality and hash code rest on the code alone. A mode
 * rebuilt from a code received from the client, such as new ActionExecutionMode(3), therefore
 * equals any other mode made from 3.
 */
package com.renretec.aggregate.common.action;

/**
 * How an action is run, as a numeric code chosen by whoever starts it: the client sends the code
 * with "initAction" (3 for an interactive run), non-interactive runs use their own codes (100 for
 * corrective actions of alerts).
 */
public class ActionExecutionMode
{
	private final int code;
	
	public ActionExecutionMode(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ActionExecutionMode && code == ((ActionExecutionMode) obj).code;
	}
	
	@Override
	public int hashCode()
	{
		return code;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(code);
	}
}

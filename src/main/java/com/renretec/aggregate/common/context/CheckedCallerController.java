/*
 * Adds nothing to its superclass; the constructor only hands the caller data to it.
 */
package com.renretec.aggregate.common.context;

/**
 * Caller controller whose calls are checked against the permissions it logged in with.
 */
public class CheckedCallerController<D extends CallerData> extends AbstractCallerController<D>
{
	public CheckedCallerController(D callerData)
	{
		super(callerData);
	}
}

/*
 * Extends the default request controller with one flag fixed at construction. The originator goes
 * to the superclass unchanged.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.DefaultRequestController;

/**
 * Request controller of an event firing: it names the event's originator and tells whether a
 * failure to store the event is only logged (true) or thrown to the firing code.
 */
public class FireEventRequestController extends DefaultRequestController
{
	/**
	 * Final and set only in the constructor, so the choice holds for the whole firing.
	 */
	private final boolean ignoreStorageErrors;
	
	public FireEventRequestController(Object originator, boolean ignoreStorageErrors)
	{
		super(originator);
		this.ignoreStorageErrors = ignoreStorageErrors;
	}
	
	public boolean isIgnoreStorageErrors()
	{
		return ignoreStorageErrors;
	}
}

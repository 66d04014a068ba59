/*
 * Immutable holder of the object a request is made for; the originator may be any object, and
 * toString names it.
 */
package com.renretec.aggregate.common.context;

/**
 * Request controller that names the object the request is made on behalf of. The "updated" event
 * fired by a variable write made with it carries that object as its originator.
 */
public class DefaultRequestController implements RequestController
{
	private final Object originator;
	
	public DefaultRequestController(Object originator)
	{
		this.originator = originator;
	}
	
	public Object getOriginator()
	{
		return originator;
	}
	
	@Override
	public String toString()
	{
		// Prints "null" when the originator is null.
		return "Request of " + originator;
	}
}

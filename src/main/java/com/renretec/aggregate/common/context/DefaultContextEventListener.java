/*
 * Supplies the caller controller, listener code and filter parts of ContextEventListener, so
 * subclasses need only write handle. The controller is fixed at construction, and the no-argument
 * constructor leaves it null.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Base of event listeners: it receives events on behalf of the caller given to it (every event
 * when there is none) and handles every event it receives; subclasses implement handle.
 */
public abstract class DefaultContextEventListener<T extends CallerController> implements ContextEventListener<T>
{
	/**
	 * Returned as given by getCallerController and never replaced after construction.
	 */
	private final T callerController;
	
	public DefaultContextEventListener()
	{
		this(null);
	}
	
	public DefaultContextEventListener(T callerController)
	{
		this.callerController = callerController;
	}
	
	@Override
	public T getCallerController()
	{
		return callerController;
	}
	
	/**
	 * No listener code by default.
	 */
	@Override
	public Integer getListenerCode()
	{
		return null;
	}
	
	@Override
	public boolean shouldHandle(Event event) throws EventHandlingException
	{
		// Accepts every event, so any filtering has to happen inside handle or in an override of
		// this method.
		return true;
	}
}

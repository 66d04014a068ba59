/*
 * Contract between a context and its event subscribers: the context weighs getCallerController and
 * shouldHandle before calling handle. The type parameter fixes which kind of caller controller a
 * listener carries.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.data.Event;

/**
 * Receives the events of a context it was added to. An event reaches the listener only when the
 * listener's caller controller (if any) may see it and shouldHandle accepts it.
 */
public interface ContextEventListener<T extends CallerController>
{
	/**
	 * Caller on whose behalf the listener receives events, or null for an unrestricted listener.
	 */
	T getCallerController();
	
	/**
	 * Code the listener's owner gave it (a client's listener ID), or null.
	 */
	Integer getListenerCode();
	
	boolean shouldHandle(Event event) throws EventHandlingException;
	
	/**
	 * Both shouldHandle and handle may throw EventHandlingException to report a failure to decide
	 * on the event or to process it.
	 */
	void handle(Event event) throws EventHandlingException;
}

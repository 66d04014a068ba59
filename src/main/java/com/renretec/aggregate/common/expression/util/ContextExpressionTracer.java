/*
 * Formats a traced value with its optional message, logs it at debug level and fires the text as
 * an event of the held context, so expression traces reach whatever listens there.
 */
package com.renretec.aggregate.common.expression.util;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;

/**
 * Tracer that reports traced expression values as events of a context: the given event, or the
 * context's "info" event when none is given.
 */
public class ContextExpressionTracer
{
	private static final String DEFAULT_EVENT = "info";
	
	private final Context context;
	
	private final String event;
	
	public ContextExpressionTracer(Context context, String event)
	{
		this.context = context;
		this.event = event;
	}
	
	/**
	 * Reports a value with its message: logged, and fired as the tracer's event with the text
	 * "message: value".
	 */
	public void trace(Object value, String message)
	{
		// A null message drops the prefix, so trace(5, null) gives "5" and trace(5, "x") gives "x:
		// 5"; a null value is written as "null".
		String text = (message != null ? message + ": " : "") + value;
		
		Log.EXPRESSIONS.debug("Trace: " + text);
		
		context.fireEvent(event != null ? event : DEFAULT_EVENT, text);
	}
}

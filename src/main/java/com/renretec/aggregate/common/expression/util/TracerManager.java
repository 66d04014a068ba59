/*
 * Shares one tracer process-wide through a static field; the field is volatile, so a tracer set by
 * one thread is seen by later reads in any other.
 */
package com.renretec.aggregate.common.expression.util;

/**
 * Holds the tracer that receives expression traces when no other one is given.
 */
public class TracerManager
{
	private static volatile ContextExpressionTracer defaultTracer;
	
	public static void setDefaultTracer(ContextExpressionTracer tracer)
	{
		defaultTracer = tracer;
	}
	
	/**
	 * The default tracer, or null if none is set.
	 */
	public static ContextExpressionTracer getDefaultTracer()
	{
		return defaultTracer;
	}
}

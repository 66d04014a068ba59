/*
 * Holds path constants only; the private constructor keeps the class from being instantiated.
 */
package com.renretec.aggregate.common.context;

/**
 * Names (paths) of the server's standard contexts, for code that reaches them by path, such as
 * server scripts.
 */
public final class Contexts
{
	public static final String CTX_DEBUG = "debug";
	
	private Contexts()
	{
	}
}

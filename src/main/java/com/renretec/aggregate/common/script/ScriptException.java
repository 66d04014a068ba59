/*
 * Checked exception for script failures; InMemoryScriptCompiler also throws it when no compiler
 * exists, compilation fails or loading fails.
 */
package com.renretec.aggregate.common.script;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown by scripts when their execution fails.
 */
public class ScriptException extends AggreGateException
{
	public ScriptException(String message)
	{
		super(message);
	}
	
	public ScriptException(Throwable cause)
	{
		super(cause);
	}
	
	public ScriptException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when an expression that parsed cannot be evaluated: a reference that names nothing, a
 * failing context call, a value of the wrong kind for an operator or function.
 */
public class EvaluationException extends AggreGateException
{
	public EvaluationException(String message)
	{
		super(message);
	}
	
	public EvaluationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}

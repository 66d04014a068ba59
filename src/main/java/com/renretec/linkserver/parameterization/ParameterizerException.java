/*
 * Exception type of this package, built with a message and optionally a cause, as Parameterizer
 * does when a command expression fails to evaluate.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.AggreGateException;

/**
 * A parameterizer could not be read or could not produce its commands.
 */
public class ParameterizerException extends AggreGateException
{
  public ParameterizerException(String message)
  {
    super(message);
  }
  
  public ParameterizerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

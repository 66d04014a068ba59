/*
 * Checked exception that carries a message and, optionally, the cause of a bad SNMP response.
 */
package com.renretec.linkserver.plugin.device.snmp;

/**
 * An SNMP response that reports an error or does not answer the request.
 */
public class IncorrectResponseException extends Exception
{
  public IncorrectResponseException(String message)
  {
    super(message);
  }
  
  public IncorrectResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

/*
 * Checked exception that carries a message and, optionally, a cause, and adds nothing else to
 * Exception.
 */
package com.renretec.linkserver.plugin.device.snmp;

/**
 * An SNMP entity that cannot be found or built.
 */
public class AggregateSnmpException extends Exception
{
  public AggregateSnmpException(String message)
  {
    super(message);
  }
  
  public AggregateSnmpException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

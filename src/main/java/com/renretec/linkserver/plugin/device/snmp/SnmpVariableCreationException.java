/*
 * Checked exception carrying a message, and optionally the cause, for a value that cannot become
 * an SNMP variable.
 */
package com.renretec.linkserver.plugin.device.snmp;

/**
 * A value that cannot be turned into an SNMP variable of the wanted syntax.
 */
public class SnmpVariableCreationException extends Exception
{
  public SnmpVariableCreationException(String message)
  {
    super(message);
  }
  
  public SnmpVariableCreationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

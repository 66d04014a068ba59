/*
 * Checked exception for every WMI failure, with helpers that walk its cause chain. describe builds
 * the readable text used whenever j-interop errors are wrapped. isCausedByIOException tells a lost
 * connection apart from other failures. handleForAndRethrowWithMessage uses that test to turn a
 * WmiException into the device framework's DeviceException or DisconnectionException.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import java.io.IOException;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.impls.automation.JIAutomationException;

/**
 * Failure of a WMI call. The DCOM exception that caused it, if any, is kept as the cause: an
 * automation error carries the WMI error code, an I/O error means the connection is lost.
 */
public class WmiException extends Exception
{
  public WmiException(String message)
  {
    super(message);
  }
  
  public WmiException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  /**
   * The automation error found in the causes of this exception; if there is none, the given
   * exception is thrown instead.
   */
  public JIAutomationException asJIAutomationExceptionOrThrow(WmiException otherwise) throws WmiException
  {
    for (Throwable each = getCause(); each != null; each = each.getCause())
    {
      if (each instanceof JIAutomationException)
        return (JIAutomationException) each;
      // Stops on a throwable that is its own cause, which would otherwise keep the walk from ever
      // ending.
      if (each.getCause() == each)
        break;
    }
    // Thrown when the chain holds no automation error, so callers never receive null.
    throw otherwise;
  }
  
  /**
   * A readable account of a DCOM failure: the message of the I/O error under it if there is one
   * (e.g. "Connection refused"), else the failure's own message with its error code.
   */
  public static String describe(Throwable ex)
  {
    // The I/O error is searched for first, however deep in the chain, because its message names
    // the network problem.
    for (Throwable each = ex; each != null; each = each.getCause())
    {
      if (each instanceof IOException)
        return each.getMessage() != null ? each.getMessage() : each.toString();
      if (each.getCause() == each)
        break;
    }
    // Example: error code 255 gives the suffix " (DCOM error 0xFF)"; negative codes print as eight
    // hex digits, since toHexString treats the int as unsigned.
    if (ex instanceof JIException)
      return ex.getMessage() + " (DCOM error 0x" + Integer.toHexString(((JIException) ex).getErrorCode()).toUpperCase() + ")";
    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
  }
  
  /**
   * True if an I/O error (a refused, reset or timed-out connection) is among the causes.
   */
  public boolean isCausedByIOException()
  {
    for (Throwable each = getCause(); each != null; each = each.getCause())
    {
      if (each instanceof IOException)
        return true;
      if (each.getCause() == each)
        break;
    }
    return false;
  }
  
  /**
   * Always throws: a DisconnectionException if the failure came from I/O and the service has lost
   * its connection, otherwise a DeviceException. Both carry the message and this exception.
   */
  public void handleForAndRethrowWithMessage(WmiService service, String message) throws DeviceException, DisconnectionException
  {
    // With a null service, an I/O cause alone is enough to report a disconnection.
    if (isCausedByIOException() && (service == null || !service.hasConnection()))
      throw new DisconnectionException(message, this);
    throw new DeviceException(message, this);
  }
}

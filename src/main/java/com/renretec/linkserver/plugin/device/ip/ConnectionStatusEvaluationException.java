/*
 * Checked exception with a message and a cause. IpHostDeviceDriver catches it for each rule, logs
 * it and goes on with the next rule.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when an expression of a connection status rule of an IP host can't be evaluated.
 */
public class ConnectionStatusEvaluationException extends AggreGateException
{
  public ConnectionStatusEvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

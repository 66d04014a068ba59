/*
 * Checked exception, keeping its cause, for failures loading the key store or setting up the SSL
 * socket factory.
 */
package com.renretec.linkserver.plugin.device.http;

/**
 * Thrown when the secure socket set-up of the HTTP service (key store, SSL context) fails.
 */
public class HttpsException extends Exception
{
  public HttpsException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

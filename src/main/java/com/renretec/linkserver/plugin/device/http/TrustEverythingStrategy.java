/*
 * A TrustStrategy that returns true for any certificate chain and authentication type, ignoring
 * both arguments.
 */
package com.renretec.linkserver.plugin.device.http;

import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trusts every server certificate: the HTTP service monitors servers, most with self-signed
 * certificates, and does not judge their identity.
 */
public class TrustEverythingStrategy implements TrustStrategy
{
  @Override
  public boolean isTrusted(X509Certificate[] chain, String authType)
  {
    return true;
  }
}

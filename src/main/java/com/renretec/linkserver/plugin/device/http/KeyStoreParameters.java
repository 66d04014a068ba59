/*
 * Holds optional client key store bytes and a password, read from a settings record, and builds an
 * SSL socket factory from them. createFrom treats a missing field and empty data alike as "no key
 * store". createSSLSocketFactory loads the store, trying JKS and then PKCS #12, and turns every
 * failure into an HttpsException.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * The client key store the HTTP service presents to servers asking for a client certificate:
 * the key store file's contents (JKS or PKCS #12) and its password, both optional.
 */
public class KeyStoreParameters
{
  public static final String VF_KEY_STORE = "keyStore";
  public static final String VF_KEY_STORE_PASSWORD = "keyStorePassword";
  
  private final byte[] keyStore;
  private final String password;
  
  public KeyStoreParameters(byte[] keyStore, String password)
  {
    this.keyStore = keyStore;
    this.password = password;
  }
  
  /**
   * Reads the key store fields of the settings; a record without them gives no key store.
   */
  public static KeyStoreParameters createFrom(DataRecord settings)
  {
    // Checking hasField first lets records whose format lacks these fields yield null instead of
    // failing.
    Data data = settings.hasField(VF_KEY_STORE) ? settings.getData(VF_KEY_STORE) : null;
    String password = settings.hasField(VF_KEY_STORE_PASSWORD) ? settings.getString(VF_KEY_STORE_PASSWORD) : null;
    // An empty byte array counts as no key store, so hasKeyStore is false for it.
    byte[] bytes = data != null && data.getData() != null && data.getData().length > 0 ? data.getData() : null;
    return new KeyStoreParameters(bytes, password);
  }
  
  public boolean hasKeyStore()
  {
    return keyStore != null;
  }
  
  /**
   * A socket factory using the key store (if any) for client authentication, checking server
   * certificates with the strategy and host names with the verifier.
   */
  public SSLSocketFactory createSSLSocketFactory(TrustStrategy trustStrategy, X509HostnameVerifier hostnameVerifier) throws HttpsException
  {
    try
    {
      KeyStore store = hasKeyStore() ? loadKeyStore() : null;
      // A null store means no client certificate is offered. The trust store and the random source
      // are null, so trust in the server is decided through trustStrategy.
      return new SSLSocketFactory(SSLSocketFactory.TLS, store, password, null, null, trustStrategy, hostnameVerifier);
    }
    catch (HttpsException ex)
    {
      // Rethrown as is, so an error from loadKeyStore keeps its own message instead of being
      // wrapped again under the SSL set-up message.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new HttpsException(Lres.get().getString("httpErrorSslSetup") + ": " + ex.getMessage(), ex);
    }
  }
  
  private KeyStore loadKeyStore() throws HttpsException
  {
    // A null password is passed through to KeyStore.load as null.
    char[] pass = password != null ? password.toCharArray() : null;
    Exception last = null;
    // JKS is tried first, then PKCS12. Each try reads the bytes through a fresh stream. The first
    // type that loads is returned, and the last failure is kept for the error message.
    for (String type : new String[] { "JKS", "PKCS12" })
    {
      try
      {
        KeyStore store = KeyStore.getInstance(type);
        store.load(new ByteArrayInputStream(keyStore), pass);
        return store;
      }
      catch (Exception ex)
      {
        last = ex;
      }
    }
    // last is never null here, because reaching this line means both types threw.
    throw new HttpsException(Lres.get().getString("httpErrorKeyStore") + ": " + last.getMessage(), last);
  }
  
  @Override
  public String toString()
  {
    return hasKeyStore() ? "key store of " + keyStore.length + " bytes" : "no key store";
  }
}

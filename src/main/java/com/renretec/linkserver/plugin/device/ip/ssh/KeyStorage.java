package com.renretec.linkserver.plugin.device.ip.ssh;

import java.security.KeyPair;

/**
 * Keeps the host keys of the SSH server between its runs, so devices see the same host key.
 */
public interface KeyStorage
{
  /**
   * The stored key pair of the type (for example "RSA"), or null if none is stored.
   */
  KeyPair readKeyPair(String keyType);
  
  /**
   * Stores a newly made key pair; false if it could not be stored.
   */
  boolean writeKeyPair(String keyType, KeyPair keyPair);
}

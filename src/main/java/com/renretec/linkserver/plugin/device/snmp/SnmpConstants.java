/*
 * Holds the integer codes of the SNMP settings and maps each code to a display name. The version
 * codes come from snmp4j, so they can be passed to it unchanged; the other codes are numbered here
 * from 0. Each map keeps its insertion order, so lists show entries in declaration order, and each
 * map is unmodifiable.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Codes of the SNMP settings: protocol versions (as snmp4j numbers them), transports and the
 * security protocols of SNMPv3 users, with their names.
 */
public class SnmpConstants
{
  public static final int VERSION_1 = org.snmp4j.mp.SnmpConstants.version1;
  public static final int VERSION_2C = org.snmp4j.mp.SnmpConstants.version2c;
  public static final int VERSION_3 = org.snmp4j.mp.SnmpConstants.version3;
  
  /**
   * The transport, authentication and privacy codes are assigned here, not by snmp4j.
   */
  public static final int PROTOCOL_UDP = 0;
  public static final int PROTOCOL_TCP = 1;
  
  public static final int AUTH_NONE = 0;
  public static final int AUTH_MD5 = 1;
  public static final int AUTH_SHA = 2;
  
  public static final int PRIV_NONE = 0;
  public static final int PRIV_DES = 1;
  public static final int PRIV_AES128 = 2;
  
  /**
   * Version names by version code: 0 "v1", 1 "v2c", 3 "v3".
   */
  public static final Map<Integer, String> SNMP_VERSIONS;
  public static final Map<Integer, String> PROTOCOLS;
  public static final Map<Integer, String> AUTH_PROTOCOLS;
  public static final Map<Integer, String> PRIV_PROTOCOLS;
  
  static
  {
    Map<Integer, String> versions = new LinkedHashMap<Integer, String>();
    versions.put(VERSION_1, "v1");
    versions.put(VERSION_2C, "v2c");
    versions.put(VERSION_3, "v3");
    SNMP_VERSIONS = Collections.unmodifiableMap(versions);
    
    Map<Integer, String> protocols = new LinkedHashMap<Integer, String>();
    protocols.put(PROTOCOL_UDP, "UDP");
    protocols.put(PROTOCOL_TCP, "TCP");
    PROTOCOLS = Collections.unmodifiableMap(protocols);
    
    Map<Integer, String> auth = new LinkedHashMap<Integer, String>();
    // The "none" names are localized through Lres, so loading this class also loads that bundle
    // and fails if the key is missing.
    auth.put(AUTH_NONE, Lres.get().getString("none"));
    auth.put(AUTH_MD5, "MD5");
    auth.put(AUTH_SHA, "SHA");
    AUTH_PROTOCOLS = Collections.unmodifiableMap(auth);
    
    Map<Integer, String> priv = new LinkedHashMap<Integer, String>();
    priv.put(PRIV_NONE, Lres.get().getString("none"));
    priv.put(PRIV_DES, "DES");
    priv.put(PRIV_AES128, "AES-128");
    PRIV_PROTOCOLS = Collections.unmodifiableMap(priv);
  }
  
  /**
   * Holds only constants; the private constructor keeps the class from being instantiated.
   */
  private SnmpConstants()
  {
  }
}

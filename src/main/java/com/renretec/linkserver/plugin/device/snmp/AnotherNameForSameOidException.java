/*
 * Checked exception whose message names the OID, the name it already has and the name that was
 * refused.
 */
package com.renretec.linkserver.plugin.device.snmp;

/**
 * Two different names given to one OID.
 */
public class AnotherNameForSameOidException extends Exception
{
  public AnotherNameForSameOidException(String oid, String newName, String oldName)
  {
    super("OID " + oid + " is named " + oldName + ", not " + newName);
  }
}

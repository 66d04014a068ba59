/*
 * Holds one SNMPv3 user read from a table record and turns it into the snmp4j USM user that the
 * trap receiver registers. FORMAT describes the record's five fields, and createFrom reads a
 * record of that format. toUsmUser maps the integer protocol codes to snmp4j protocol OIDs, and
 * addTo puts the result into a USM. Instances are immutable, and an unknown or missing protocol
 * code ends up as no protocol.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * An SNMPv3 user (security name, authentication and privacy protocols and pass phrases), as the
 * trap receiver knows it from the "snmpUsers" table of the driver's global settings.
 */
public class SnmpUser
{
  public static final String VF_NAME = "name";
  public static final String VF_AUTH_PROTOCOL = "authProtocol";
  public static final String VF_AUTH_PASSWORD = "authPassword";
  public static final String VF_PRIV_PROTOCOL = "privProtocol";
  public static final String VF_PRIV_PASSWORD = "privPassword";
  
  /**
   * Built once in the static block and shared; the protocol fields store integer codes whose
   * choices come from SnmpConstants, and the password fields carry the password editor hint.
   */
  public static final TableFormat FORMAT = new TableFormat();
  static
  {
    FORMAT.addField(FieldFormat.create("<" + VF_NAME + "><S><D=" + Cres.get().getString("username") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_AUTH_PROTOCOL + "><I><A=0><D=" + Lres.get().getString("authProtocol") + ">").setSelectionValues(SnmpConstants.AUTH_PROTOCOLS));
    FORMAT.addField(FieldFormat.create("<" + VF_AUTH_PASSWORD + "><S><E=password><D=" + Lres.get().getString("authPassword") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_PRIV_PROTOCOL + "><I><A=0><D=" + Lres.get().getString("privProtocol") + ">").setSelectionValues(SnmpConstants.PRIV_PROTOCOLS));
    FORMAT.addField(FieldFormat.create("<" + VF_PRIV_PASSWORD + "><S><E=password><D=" + Lres.get().getString("privPassword") + ">"));
  }
  
  private final String name;
  private final int authProtocol;
  private final String authPassword;
  private final int privProtocol;
  private final String privPassword;
  
  public SnmpUser(String name, int authProtocol, String authPassword, int privProtocol, String privPassword)
  {
    this.name = name;
    this.authProtocol = authProtocol;
    this.authPassword = authPassword;
    this.privProtocol = privProtocol;
    this.privPassword = privPassword;
  }
  
  public static SnmpUser createFrom(DataRecord userRecord)
  {
    return new SnmpUser(userRecord.getString(VF_NAME), intOf(userRecord, VF_AUTH_PROTOCOL), userRecord.getString(VF_AUTH_PASSWORD), intOf(userRecord, VF_PRIV_PROTOCOL),
        userRecord.getString(VF_PRIV_PASSWORD));
  }
  
  /**
   * Reads an integer field, giving 0 when the record's format lacks the field or the value is
   * null, so a record without the protocol columns still loads.
   */
  private static int intOf(DataRecord record, String field)
  {
    Integer value = record.getFormat().hasField(field) ? record.getInt(field) : null;
    return value == null ? 0 : value;
  }
  
  /**
   * Any code other than the MD5 and SHA constants yields null, meaning no authentication.
   */
  public static OID authProtocolOid(int code)
  {
    return code == SnmpConstants.AUTH_MD5 ? AuthMD5.ID : code == SnmpConstants.AUTH_SHA ? AuthSHA.ID : null;
  }
  
  /**
   * Any code other than the DES and AES128 constants yields null, meaning no privacy.
   */
  public static OID privProtocolOid(int code)
  {
    return code == SnmpConstants.PRIV_DES ? PrivDES.ID : code == SnmpConstants.PRIV_AES128 ? PrivAES128.ID : null;
  }
  
  public UsmUser toUsmUser()
  {
    OID auth = authProtocolOid(authProtocol);
    // Privacy is looked up only when authentication resolved, so an unknown auth code gives a user
    // with neither protocol, never privacy without authentication.
    OID priv = auth == null ? null : privProtocolOid(privProtocol);
    // Pass phrases are passed only for protocols that resolved; for a null protocol the pass
    // phrase is null too.
    return new UsmUser(new OctetString(name), auth, auth == null ? null : new OctetString(authPassword), priv, priv == null ? null : new OctetString(privPassword));
  }
  
  /**
   * Adds the user to the USM for any engine, so traps of every agent using it are accepted.
   */
  public void addTo(USM usm)
  {
    usm.addUser(new OctetString(name), toUsmUser());
  }
  
  public String getName()
  {
    return name;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}

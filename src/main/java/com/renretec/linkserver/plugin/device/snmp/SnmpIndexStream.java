/*
 * Decodes the index part of a row OID into snmp4j variables, one index value at a time. position
 * counts the sub-identifiers consumed so far, so values must be read in the table's index order
 * and each read starts where the last ended.
 */
package com.renretec.linkserver.plugin.device.snmp;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * The index part of a table row OID (e.g. "3" of ifDescr.3, or "4.10.0.0.1.2" for a row indexed
 * by an address and a number), read index object by index object: each read decodes the next
 * index value into a variable and advances past it.
 */
public class SnmpIndexStream
{
  private final OID index;
  private int position;
  
  public SnmpIndexStream(String indexString)
  {
    // A null or empty string gives an empty OID, so every read returns null.
    this.index = indexString == null || indexString.isEmpty() ? new OID() : new OID(indexString);
  }
  
  /**
   * Decodes the next index value into the variable. Integers take one sub-identifier, IP
   * addresses four; strings and OIDs take the given fixed length, or else a length
   * sub-identifier and that many more.
   * 
   * @return the sub-identifiers read, or null when the variable is null or the index is too short
   */
  public OID readNextAndPutIntoConstrainedBy(Variable variable, Integer length)
  {
    if (variable == null)
    {
      return null;
    }
    int count;
    boolean implied;
    if (variable instanceof IpAddress)
    {
      count = 4;
      implied = true;
    }
    else if (variable instanceof OctetString || variable instanceof OID)
    {
      // The fromSubIndex implied flag is true only with a fixed length. Without one the value
      // carries a leading length sub-identifier, which is included in the sub-identifiers read.
      implied = length != null;
      // For example, index 4.10.0.0.1.2 read into an OctetString with no fixed length has length
      // 4, so 5 sub-identifiers (4.10.0.0.1) are read and 2 is left.
      count = length != null ? length : (position < index.size() ? index.get(position) + 1 : -1);
    }
    else
    {
      count = 1;
      implied = true;
    }
    // An index too short, or no length sub-identifier left, returns null and leaves position
    // unchanged.
    if (count < 0 || position + count > index.size())
    {
      return null;
    }
    int[] subids = new int[count];
    for (int i = 0; i < count; i++)
    {
      subids[i] = index.get(position + i);
    }
    OID read = new OID(subids);
    variable.fromSubIndex(read, implied);
    position += count;
    return read;
  }
  
  /**
   * The whole row index, as dotted numbers.
   */
  public String valueAsString()
  {
    return index.toDottedString();
  }
  
  @Override
  public String toString()
  {
    return valueAsString() + " at " + position;
  }
}

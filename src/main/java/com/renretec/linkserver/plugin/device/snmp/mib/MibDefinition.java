/*
 * Wraps one loaded mibble module: at construction it collects the OIDs of the module's scalar and
 * table symbols, sorts them and keeps them for getRootOids, while containsTangibleOid asks the
 * module for the symbol at or above an OID and checks that the OID goes past it.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import java.util.LinkedList;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;

import org.snmp4j.smi.OID;

/**
 * A MIB module as a group of device data: its scalars and tables (the roots a poll of the group
 * walks, in OID order) and the test of whether a received OID is an instance of one of its
 * objects.
 */
public class MibDefinition
{
  private final Mib mib;
  private final List<OID> rootOids = new LinkedList<OID>();
  
  public MibDefinition(Mib mib)
  {
    this.mib = mib;
    List<OID> roots = new LinkedList<OID>();
    for (MibSymbol each : mib.getAllSymbols())
    {
      // Symbols without a value, and anything that is neither a scalar nor a table, such as
      // columns or plain object identifiers, are left out.
      if (each instanceof MibValueSymbol && isRoot((MibValueSymbol) each))
      {
        roots.add(new OID(((MibValueSymbol) each).getValue().toString()));
      }
    }
    // Sorted as snmp4j OIDs, arc by arc, so 1.3.6.1.2.1.2 comes before 1.3.6.1.2.1.10 although it
    // sorts after it as text.
    java.util.Collections.sort(roots);
    rootOids.addAll(roots);
  }
  
  private static boolean isRoot(MibValueSymbol symbol)
  {
    return symbol.getValue() != null && (symbol.isScalar() || symbol.isTable());
  }
  
  public String getName()
  {
    return mib.getName();
  }
  
  public Mib getMib()
  {
    return mib;
  }
  
  /**
   * The OIDs of the module's scalars and tables, in OID order.
   */
  public List<OID> getRootOids()
  {
    return rootOids;
  }
  
  /**
   * Whether the OID is an instance of a scalar or a table column of this module (the object's
   * OID followed by an instance suffix).
   */
  public boolean containsTangibleOid(String oidString)
  {
    MibValueSymbol symbol = mib.getSymbolByOid(oidString);
    if (symbol == null || symbol.getValue() == null || !(symbol.isScalar() || symbol.isTableColumn()))
    {
      return false;
    }
    // Only an OID longer than the object's own counts: the column OID itself gives false, the
    // column OID plus ".1" gives true.
    return oidString.length() > symbol.getValue().toString().length();
  }
  
  @Override
  public String toString()
  {
    return getName();
  }
}

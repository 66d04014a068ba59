/*
 * Loads two MIB modules into the shared MIBDirectory, then checks lookup by OID, navigation of
 * table structure, and which OIDs an IF-MIB definition counts as instances.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.linkserver.plugin.device.snmp.MibValueSymbolFacade;

import java.util.Arrays;

import net.percederberg.mibble.MibValueSymbol;

import org.junit.Assert;
import org.junit.Test;

/**
 * The MIB directory on the MIB modules shipped with the server (parsed by the MIB parser
 * stand-in): symbols by OID, table structure and the instances a MIB group holds.
 */
public class TestMibDirectory extends Assert
{
  private static MIBDirectory load()
  {
    // The directory is shared, so it is reset first; each test then starts without modules loaded
    // by an earlier one.
    MIBDirectory.reset();
    MIBDirectory directory = MIBDirectory.getMibDirectory();
    // loadMibsFromFiles returns the names of the modules it loaded. A bare module name and a
    // ".mib" file name both resolve, while a name that does not resolve is left out.
    assertEquals(Arrays.asList("SNMPv2-MIB", "IF-MIB"), directory.loadMibsFromFiles(Arrays.asList("SNMPv2-MIB", "IF-MIB.mib", "NO-SUCH-MIB")));
    return directory;
  }
  
  @Test
  public void testSymbolsByOid()
  {
    MIBDirectory directory = load();
    assertEquals("ifDescr", directory.findSymbolByOid("1.3.6.1.2.1.2.2.1.2.3").getName());
    // findSymbolByOid accepts an instance OID below a symbol, but findEqualSymbolByOid needs an
    // exact match, so the same OID gives null here.
    assertNull(directory.findEqualSymbolByOid("1.3.6.1.2.1.2.2.1.2.3"));
    assertEquals("sysUpTime.0", directory.getVariableNameExact("1.3.6.1.2.1.1.3.0"));
    // An OID with no known symbol comes back unchanged.
    assertEquals("1.2.3.4", directory.getShortVariableNameRough("1.2.3.4"));
  }
  
  @Test
  public void testTableStructure()
  {
    MIBDirectory directory = load();
    MibValueSymbol ifXTable = (MibValueSymbol) directory.findSymbolByName("ifXTable");
    assertTrue(ifXTable.isTable());
    MibValueSymbolFacade augmented = new MibValueSymbolFacade(ifXTable).getAugmentedSymbol();
    assertEquals("ifTable", augmented.getName());
    assertEquals("1.3.6.1.2.1.2.2.1.1", augmented.getEntriesSymbol().getIndices().get(0).getValue().toString());
    assertEquals("DisplayString", new MibValueSymbolFacade((MibValueSymbol) directory.findSymbolByName("ifDescr")).getSyntax().getReferenceSymbol().getName());
    assertNull(new MibValueSymbolFacade((MibValueSymbol) directory.findSymbolByName("system")).getSyntax());
  }
  
  @Test
  public void testTangibleOidsOfGroup()
  {
    MibDefinition ifMib = load().getMibDefinition("IF-MIB");
    assertTrue(ifMib.containsTangibleOid("1.3.6.1.2.1.2.2.1.2.3"));
    assertTrue(ifMib.containsTangibleOid("1.3.6.1.2.1.2.1.0"));
    // The column OID without an instance suffix does not count as an instance.
    assertFalse(ifMib.containsTangibleOid("1.3.6.1.2.1.2.2.1.2"));
    // This OID lies outside the 1.3.6.1.2.1.2 subtree that the two accepted OIDs share.
    assertFalse(ifMib.containsTangibleOid("1.3.6.1.2.1.1.1.0"));
  }
}

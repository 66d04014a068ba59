/*
 * Keeps one shared registry of MIB modules on top of a single mibble loader, whose search folders
 * are fixed when the directory is built. loadMibsFromFiles and loadFrom feed module names or file
 * paths into the loader, and each batch ends by wrapping every new module in a MibDefinition. The
 * symbol look-ups scan every module the loader holds, so imported modules are searched as well as
 * requested ones. loadMibsFromFiles, unloadAll and the look-ups synchronize on the directory
 * instance.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;

/**
 * The MIB modules the server knows, shared by all SNMP devices: loaded by name from the MIB
 * folders (the "mibs" folder of the server home, the folders of the system property
 * "snmp.mibs.dir", the system's /usr/share/snmp/mibs and the modules shipped with the server), and
 * the look-ups of MIB symbols by name and OID.
 */
public class MIBDirectory
{
  /**
   * Holds folders separated by File.pathSeparator; blank entries and surrounding spaces are
   * dropped, so "a: :b" adds only a and b.
   */
  public static final String MIBS_DIR_PROPERTY = "snmp.mibs.dir";
  
  private static final String SHIPPED_MIBS = "mibs";
  private static final String SYSTEM_MIBS = "/usr/share/snmp/mibs";
  
  private static MIBDirectory instance;
  
  private net.percederberg.mibble.MibLoader loader;
  
  /**
   * One MibDefinition per loaded module name, in the order modules were first seen;
   * refreshDefinitions only adds entries, so an existing definition object is kept across later
   * loads, and only unloadAll empties it.
   */
  private final Map<String, MibDefinition> definitions = new LinkedHashMap<String, MibDefinition>();
  
  public static synchronized MIBDirectory getMibDirectory()
  {
    if (instance == null)
    {
      instance = new MIBDirectory();
    }
    return instance;
  }
  
  /**
   * Drops the directory: the next use starts with no module loaded.
   */
  public static synchronized void reset()
  {
    instance = null;
  }
  
  private MIBDirectory()
  {
    loader = createLoader();
  }
  
  /**
   * Registers the search folders in this order: those of the system property, the home folder's
   * mibs, the mibs resource folder and the system folder.
   */
  private static net.percederberg.mibble.MibLoader createLoader()
  {
    net.percederberg.mibble.MibLoader loader = new net.percederberg.mibble.MibLoader();
    String property = System.getProperty(MIBS_DIR_PROPERTY);
    if (property != null)
    {
      for (String each : property.split(File.pathSeparator))
      {
        if (!each.trim().isEmpty())
        {
          loader.addDir(new File(each.trim()));
        }
      }
    }
    try
    {
      // A missing runtime config or home folder, or a RuntimeException while reading them, only
      // leaves that folder out; the loader is still returned.
      if (Server.getRuntimeConfig() != null && Server.getRuntimeConfig().getHomeDirectory() != null)
      {
        loader.addDir(new File(Server.getRuntimeConfig().getHomeDirectory(), SHIPPED_MIBS));
      }
    }
    catch (RuntimeException ex)
    {
      SnmpLog.generic().debug("No server home for MIB files", ex);
    }
    loader.addResourceDir(SHIPPED_MIBS);
    loader.addDir(new File(SYSTEM_MIBS));
    return loader;
  }
  
  /**
   * Loads the modules (by module name, with or without a file extension, or by file path) and
   * those they import. A module that cannot be loaded is logged and skipped.
   * 
   * @return the names of the modules loaded
   */
  public synchronized List<String> loadMibsFromFiles(List<String> names)
  {
    List<String> loaded = new LinkedList<String>();
    for (String each : names)
    {
      try
      {
        File file = new File(each);
        // A string naming an existing file is loaded from that file; anything else, such as
        // "IF-MIB", is a module name the loader resolves through its folders.
        Mib mib = file.isFile() ? loader.load(file) : loader.load(each);
        // The recorded name is the module's own name, which can differ from the string given when
        // a path was passed.
        loaded.add(mib.getName());
      }
      catch (Exception ex)
      {
        // Only the message is logged and the loop goes on, so one bad name does not stop the
        // others; it is also left out of the returned list.
        SnmpLog.generic().warn("Unable to load MIB " + each + ": " + ex.getMessage());
      }
    }
    // Run once after the whole batch; it scans every module in the loader, so modules pulled in by
    // imports also get definitions.
    refreshDefinitions();
    return loaded;
  }
  
  /**
   * Loads the modules named in a "mibDirectory" table (see {@link MibImport}).
   */
  public void loadFrom(DataTable mibDirectoryTable)
  {
    if (mibDirectoryTable == null || !mibDirectoryTable.getFormat().hasField(MibImport.VF_NAME))
    {
      return;
    }
    List<String> names = new LinkedList<String>();
    for (DataRecord each : mibDirectoryTable)
    {
      String name = MibImport.readFrom(each).getName();
      // Blank names and names of modules the loader already holds are skipped, so a table read
      // again after a load only loads what is new.
      if (name != null && !name.trim().isEmpty() && loader.getMib(name.trim()) == null)
      {
        names.add(name.trim());
      }
    }
    if (!names.isEmpty())
    {
      loadMibsFromFiles(names);
    }
  }
  
  private void refreshDefinitions()
  {
    for (Mib each : loader.getAllMibs())
    {
      if (!definitions.containsKey(each.getName()))
      {
        definitions.put(each.getName(), new MibDefinition(each));
      }
    }
  }
  
  public synchronized void unloadAll()
  {
    loader.unloadAll();
    definitions.clear();
  }
  
  public synchronized Collection<MibDefinition> getMibDefinitions()
  {
    return new ArrayList<MibDefinition>(definitions.values());
  }
  
  public synchronized MibDefinition getMibDefinition(String name)
  {
    return definitions.get(name);
  }
  
  /**
   * The symbol of that name in the loaded modules (a value symbol rather than a type of the same
   * name), or null.
   */
  public synchronized MibSymbol findSymbolByName(String name)
  {
    // Scans modules in loader order: the first value symbol is returned at once, otherwise the
    // first symbol of any kind is kept; e.g. a type in one module and a value of the same name in
    // a later one yields the value.
    MibSymbol found = null;
    for (Mib each : loader.getAllMibs())
    {
      MibSymbol symbol = each.getSymbol(name);
      if (symbol instanceof MibValueSymbol)
      {
        return symbol;
      }
      if (symbol != null && found == null)
      {
        found = symbol;
      }
    }
    return found;
  }
  
  /**
   * The symbol at that OID or at its nearest enclosing OID, or null.
   */
  public synchronized MibValueSymbol findSymbolByOid(String oid)
  {
    MibValueSymbol best = null;
    for (Mib each : loader.getAllMibs())
    {
      MibValueSymbol symbol = each.getSymbolByOid(oid);
      // The nearest match is the one with the longest OID string; e.g. "1.3.6.1.2.1.2" loses to
      // "1.3.6.1.2.1.2.2". On equal lengths the module met first is kept.
      if (symbol != null && (best == null || symbol.getValue().toString().length() > best.getValue().toString().length()))
      {
        best = symbol;
      }
    }
    return best;
  }
  
  /**
   * The symbol at exactly that OID, or null.
   */
  public synchronized MibValueSymbol findEqualSymbolByOid(String oid)
  {
    for (Mib each : loader.getAllMibs())
    {
      // Unlike findSymbolByOid this asks each module for an exact value match, and the first
      // module in loader order that has one wins.
      MibValueSymbol symbol = each.getSymbolByValue(oid);
      if (symbol != null)
      {
        return symbol;
      }
    }
    return null;
  }
  
  /**
   * The name of the OID: its symbol's name, or the nearest symbol's name followed by the rest of
   * the OID (e.g. "sysUpTime.0"); null when no symbol encloses it.
   */
  public String getVariableNameExact(String oid)
  {
    MibValueSymbol symbol = findSymbolByOid(oid);
    if (symbol == null)
    {
      return null;
    }
    String symbolOid = symbol.getValue().toString();
    // The symbol's OID string is treated as a prefix: the characters past its length are appended
    // as they are, leading dot included; when the symbol's OID is at least as long as the given
    // one, the bare name is returned.
    return symbolOid.length() >= oid.length() ? symbol.getName() : symbol.getName() + oid.substring(symbolOid.length());
  }
  
  /**
   * Like {@link #getVariableNameExact(String)}, but the OID itself when no symbol encloses it.
   */
  public String getShortVariableNameRough(String oid)
  {
    String name = getVariableNameExact(oid);
    return name != null ? name : oid;
  }
  
  /**
   * The label of the symbol shown to users: its name (the DESCRIPTION text is the help, see
   * {@link #getObjectDescription(MibValueSymbol)}).
   */
  public String extractDescription(MibValueSymbol symbol)
  {
    if (symbol == null)
    {
      return null;
    }
    return symbol.getName();
  }
  
  /**
   * The DESCRIPTION of an object type, or null.
   */
  public static String getObjectDescription(MibValueSymbol symbol)
  {
    // Symbols whose type is not an SNMP OBJECT-TYPE, such as plain object identifiers, give null.
    return symbol != null && symbol.getType() instanceof SnmpObjectType ? ((SnmpObjectType) symbol.getType()).getDescription() : null;
  }
}

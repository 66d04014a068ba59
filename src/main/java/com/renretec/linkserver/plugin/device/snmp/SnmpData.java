/*
 * Files the variable bindings of an SNMP read by OID. Each binding becomes an entity, and one that
 * the MIB places in a table column also becomes a cell of a table entity, which is created when
 * first needed. Lookups, removal and the definition builders all work on the two maps below; the
 * methods that change those maps are synchronized on this object. Definitions for the device are
 * built from the top-level entities, after filling in missing index columns from each row's index.
 * obtainEntityByStoredEntity fills gaps by walking the device through the proxy.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpIndex;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP data of a device as read in one go (a walk, a poll of MIB groups, a request): the scalar
 * instances and the tables, each table holding its cells, all reachable by OID. Also the response
 * tables of SNMP requests: one record a variable, with its name and value; a failed request
 * answers with a single record naming the error.
 */
public class SnmpData
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_VALUE = "value";
  public static final String FIELD_ERROR = "error";
  
  /**
   * Shared by every response; its field captions come from the Cres bundle when the class is
   * loaded.
   */
  public static final TableFormat FOFT_SNMP_RESPONSE = new TableFormat();
  static
  {
    FOFT_SNMP_RESPONSE.addField(FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Cres.get().getString("name") + ">"));
    FOFT_SNMP_RESPONSE.addField(FieldFormat.create("<" + FIELD_VALUE + "><S><F=N><D=" + Cres.get().getString("value") + ">"));
    FOFT_SNMP_RESPONSE.addField(FieldFormat.create("<" + FIELD_ERROR + "><S><F=N><D=" + Cres.get().getString("error") + ">"));
  }
  
  /**
   * A response holding the error message as its only record.
   */
  public static DataTable errorResponse(String message)
  {
    DataTable response = new DataTable(FOFT_SNMP_RESPONSE);
    // The name field holds the localized word for "error", while the value and error fields both
    // hold the message.
    response.addRecord().setValue(FIELD_NAME, Cres.get().getString("error")).setValue(FIELD_VALUE, message).setValue(FIELD_ERROR, message);
    return response;
  }
  
  /**
   * Every entity by OID: scalar instances, tables and table cells.
   */
  private final Map<String, SnmpEntity> entitiesByOid = new LinkedHashMap<String, SnmpEntity>();
  
  /**
   * Scalar instances and tables, in the order first seen.
   */
  private final Map<String, SnmpEntity> topEntities = new LinkedHashMap<String, SnmpEntity>();
  
  /**
   * Stores a received variable: a new value for a known OID, else a new entity, filed as a cell
   * of its table when the MIB makes it a column instance.
   */
  public synchronized SnmpEntity add(VariableBinding binding)
  {
    // The key is the OID's string form, so a repeated OID only updates the value of the entity
    // already filed, including a table cell, and never adds a second entity.
    String oid = binding.getOid().toString();
    SnmpEntity existing = entitiesByOid.get(oid);
    if (existing != null)
    {
      existing.setVariable(binding.getVariable());
      return existing;
    }
    SnmpEntity entity = new SnmpEntity(binding);
    entitiesByOid.put(oid, entity);
    // A binding becomes a cell only when its MIB symbol is a table column; a binding without a
    // symbol always stays top-level.
    MibValueSymbolFacade table = entity.getSymbolFacade() != null && entity.getSymbolFacade().getSymbol().isTableColumn() ? entity.getParentTableSymbol() : null;
    if (table == null)
    {
      topEntities.put(oid, entity);
      return entity;
    }
    entity.setEntryIndexUsing(entity.getSymbol());
    SnmpEntity tableEntity = topEntities.get(table.getOidString());
    // The table entity is filed under the table's OID in both maps, so later cells of the same
    // table join it and atOid finds it. It also records the OID of the table it augments, if there
    // is one.
    if (tableEntity == null)
    {
      tableEntity = new SnmpEntity(table);
      tableEntity.setAugmentOidString(table.getAugmentedSymbol() == null ? null : table.getAugmentedSymbol().getOidString());
      topEntities.put(tableEntity.getOid(), tableEntity);
      entitiesByOid.put(tableEntity.getOid(), tableEntity);
    }
    tableEntity.addCell(entity);
    return entity;
  }
  
  public synchronized SnmpEntity atOid(String oid)
  {
    return oid == null ? null : entitiesByOid.get(oid);
  }
  
  /**
   * The value last received at that OID, or null.
   */
  public synchronized Variable variableAtOid(String oid)
  {
    SnmpEntity entity = atOid(oid);
    return entity == null ? null : entity.getVariable();
  }
  
  /**
   * Forgets the entity at that OID; a table left without cells is forgotten too.
   */
  public synchronized void removeOid(String oid)
  {
    // The entity leaves both maps first, so the scan below already leaves it out.
    SnmpEntity removed = entitiesByOid.remove(oid);
    topEntities.remove(oid);
    if (removed == null || removed.getParent() == null)
    {
      return;
    }
    // The table is not edited in place. A new table entity is built from the cells still filed by
    // OID and replaces the old one in both maps, or the table disappears if no cells remain. Cells
    // added by completeIndexCells are never filed in entitiesByOid, so a rebuild drops them.
    SnmpEntity table = removed.getParent();
    List<SnmpEntity> remaining = new LinkedList<SnmpEntity>();
    for (SnmpEntity each : table.getCells())
    {
      if (entitiesByOid.containsKey(each.getOid()))
      {
        remaining.add(each);
      }
    }
    topEntities.remove(table.getOid());
    entitiesByOid.remove(table.getOid());
    if (!remaining.isEmpty())
    {
      SnmpEntity rebuilt = new SnmpEntity(table.getSymbolFacade());
      rebuilt.setAugmentOidString(table.getAugmentOidString());
      rebuilt.addCells(remaining);
      topEntities.put(rebuilt.getOid(), rebuilt);
      entitiesByOid.put(rebuilt.getOid(), rebuilt);
    }
  }
  
  /**
   * The scalar instances and the tables.
   */
  public synchronized Collection<SnmpEntity> getEntities()
  {
    // Returns a copy, so callers can iterate while other threads add bindings.
    return new ArrayList<SnmpEntity>(topEntities.values());
  }
  
  public synchronized boolean isEmpty()
  {
    return entitiesByOid.isEmpty();
  }
  
  public synchronized void clear()
  {
    entitiesByOid.clear();
    topEntities.clear();
  }
  
  /**
   * A definition for each readable scalar and each table the MIBs know, named after its MIB
   * symbol.
   */
  public List<VariableDefinition> buildVariableDefinitions(DeviceContext deviceContext, String serviceVariableName) throws ContextException
  {
    List<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
    Set<String> names = new HashSet<String>();
    for (SnmpEntity each : getEntities())
    {
      MibValueSymbol symbol = each.getSymbol();
      // Skips entities the MIB does not know, anything that is neither a scalar nor a table, and
      // symbols that SnmpVariableUtils finds unreadable.
      if (symbol == null || !(symbol.isScalar() || symbol.isTable()) || !SnmpVariableUtils.canReadVariable(symbol))
      {
        continue;
      }
      if (symbol.isTable())
      {
        // Index cells are completed even for a table whose name then turns out to be a duplicate.
        completeIndexCells(each);
      }
      // Entities that share a symbol name give one definition, from the first of them in
      // topEntities order.
      if (!names.add(symbol.getName()))
      {
        continue;
      }
      definitions.add(each.buildSnmpVariableDefinition(deviceContext, serviceVariableName));
    }
    return definitions;
  }
  
  /**
   * Adds to a table the cells of its index columns that an agent does not send (indexes that
   * are not accessible), decoded from each row's index.
   */
  void completeIndexCells(SnmpEntity table)
  {
    MibValueSymbolFacade entry = table.getSymbolFacade().getEntriesSymbol();
    if (entry == null || !table.hasCells())
    {
      return;
    }
    List<MibValueSymbolFacade> indexColumns = new LinkedList<MibValueSymbolFacade>();
    for (SnmpIndex each : entry.getIndices())
    {
      // If any index column cannot be found in the MIB directory, the whole table is left
      // unchanged.
      MibValueSymbol column = each.getValue() == null ? null : MIBDirectory.getMibDirectory().findEqualSymbolByOid(each.getValue().toString());
      if (column == null)
      {
        return;
      }
      indexColumns.add(new MibValueSymbolFacade(column));
    }
    // The TreeSet keeps each row index once, however many cells share it, and visits the rows in
    // string order.
    Set<String> rows = new java.util.TreeSet<String>();
    for (SnmpEntity cell : table.getCells())
    {
      if (cell.getEntryIndex() != null)
      {
        rows.add(cell.getEntryIndex());
      }
    }
    for (String row : rows)
    {
      // One stream per row: it is passed to each index column in turn, in the order the entry
      // lists its indices.
      SnmpIndexStream stream = new SnmpIndexStream(row);
      for (MibValueSymbolFacade column : indexColumns)
      {
        SnmpEntity cell = SnmpEntity.createIndexCell(column, table, stream);
        // A cell without a decoded value, or one whose OID the table already holds, is not added.
        if (cell != null && cell.getVariable() != null && !hasCell(table, cell.getOid()))
        {
          table.addCell(cell);
        }
      }
    }
  }
  
  /**
   * Linear scan of the table's cells, run once for every row and index column.
   */
  private static boolean hasCell(SnmpEntity table, String oid)
  {
    for (SnmpEntity each : table.getCells())
    {
      if (each.getOid().equals(oid))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The definitions the device context holds for the variables listed in its "existingVars".
   */
  public List<VariableDefinition> getVariableDefinitionsFrom(DeviceContext deviceContext)
  {
    List<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
    try
    {
      // Each record's name is looked up as a variable definition, and names the context does not
      // define are skipped; if the variable cannot be read, the list stays empty and a warning is
      // logged.
      DataTable existing = deviceContext.getVariable("existingVars", deviceContext.getContextManager().getCallerController());
      for (DataRecord each : existing)
      {
        VariableDefinition vd = deviceContext.getVariableDefinition(each.getString(AggreGatedSnmpEntity.VF_NAME));
        if (vd != null)
        {
          definitions.add(vd);
        }
      }
    }
    catch (ContextException ex)
    {
      SnmpLog.generic().warn("Unable to read existing variables of " + deviceContext, ex);
    }
    return definitions;
  }
  
  /**
   * The entity of a stored variable, read from the device if this data does not hold it yet: a
   * table is walked column by column, a scalar gets an entity at its instance OID (its value is
   * read by the caller).
   */
  public SnmpEntity obtainEntityByStoredEntity(AggreGatedSnmpEntity stored, SnmpDeviceProxy proxy, DeviceContext deviceContext, String serviceVariableName)
      throws DisconnectionException, IOException, IncorrectResponseException
  {
    SnmpEntity entity = atOid(stored.getOid());
    if (stored.isTable())
    {
      // A table is walked only when this data holds no entity for it, or one without cells; if the
      // walk files nothing under the table's OID, null is returned.
      if (entity == null || !entity.hasCells())
      {
        if (proxy == null)
        {
          throw new DisconnectionException("Proxy is null while reading " + stored);
        }
        List<OID> columns = stored.getColumnOids();
        proxy.walkColumns(columns, this);
        entity = atOid(stored.getOid());
      }
      // Index cells are completed only for a real table, whether it was just walked or already
      // held.
      if (entity != null && entity.isRealTable())
      {
        completeIndexCells(entity);
      }
      return entity;
    }
    if (entity != null)
    {
      return entity;
    }
    String oid = stored.getOid();
    MibValueSymbol symbol = MIBDirectory.getMibDirectory().findEqualSymbolByOid(oid);
    if (symbol != null && symbol.isScalar())
    {
      oid = oid + ".0";
      entity = atOid(oid);
      if (entity != null)
      {
        return entity;
      }
    }
    // Otherwise the stored OID is kept as it is. The new entity has no value yet and is filed
    // top-level in both maps while the lock is held.
    entity = new SnmpEntity(oid);
    synchronized (this)
    {
      entitiesByOid.put(oid, entity);
      topEntities.put(oid, entity);
    }
    return entity;
  }
  
  @Override
  public String toString()
  {
    // Reads the map size without taking the lock.
    return "SNMP data of " + entitiesByOid.size() + " OIDs";
  }
}

/*
 * Indexes the old records by object path, then walks the new ones: a missing or unknown path means
 * a creation, a known path a field-by-field comparison, and old paths never matched become
 * deletions. Every result goes into the one ChangeSet held here, so several calls add to the same
 * set until resetChanges replaces it.
 */
package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.WmiService;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares two values of a WMI class variable (one record per instance, keyed by the object path)
 * and gathers what must be done on the host to turn the first into the second: instances to
 * create (records without a known path), to delete (paths gone) and to modify (writable fields
 * changed). Changes add up over calls until {@link #resetChanges()}.
 */
public class ChangeFinder
{
  private ChangeSet changes = new ChangeSet();
  
  public void resetChanges()
  {
    changes = new ChangeSet();
  }
  
  public ChangeSet getChanges()
  {
    return changes;
  }
  
  public ChangeSet findChangesFromTo(DataTable oldTable, DataTable newTable)
  {
    Map<String, DataRecord> oldByPath = new LinkedHashMap<>();
    // Taken from the first old path and used for every created record, so created records get the
    // class of the existing ones; only with no old paths is the new record's own path tried.
    String className = null;
    
    if (oldTable != null)
    {
      for (DataRecord each : oldTable)
      {
        String path = pathOf(each);
        if (path == null)
          continue;
        oldByPath.put(path, each);
        if (className == null)
          className = ChangeSet.classNameOf(path);
      }
    }
    
    List<String> kept = new LinkedList<>();
    
    if (newTable != null)
    {
      for (DataRecord each : newTable)
      {
        String path = pathOf(each);
        DataRecord old = path != null ? oldByPath.get(path) : null;
        
        if (old == null)
        {
          // A new record without a path gets a null class when the old table had no path either,
          // and apply then fails on that record.
          changes.addCreated(className != null ? className : ChangeSet.classNameOf(path), each);
          continue;
        }
        
        kept.add(path);
        
        List<String> changedFields = new LinkedList<>();
        for (FieldFormat ff : newTable.getFormat())
        {
          String name = ff.getName();
          // Only fields that exist in both tables, are writable and are not the path are compared.
          if (name.equals(WmiService.FIELD_PATH) || ff.isReadonly() || !old.getFormat().hasField(name))
            continue;
          if (!Objects.equals(old.getValue(name), each.getValue(name)))
            changedFields.add(name);
        }
        
        if (!changedFields.isEmpty())
          changes.addModified(path, each, changedFields);
      }
    }
    
    // Old paths not seen among the new records become deletions, in the old table's order.
    for (String each : oldByPath.keySet())
    {
      if (!kept.contains(each))
        changes.addDeleted(each);
    }
    
    return changes;
  }
  
  private static String pathOf(DataRecord record)
  {
    // A missing path field and an empty path both count as no path.
    if (!record.getFormat().hasField(WmiService.FIELD_PATH))
      return null;
    String path = record.getString(WmiService.FIELD_PATH);
    return path == null || path.isEmpty() ? null : path;
  }
}

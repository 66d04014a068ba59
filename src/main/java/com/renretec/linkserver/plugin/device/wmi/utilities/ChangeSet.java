/*
 * Collects deletions by path, modifications as a record plus its changed field names by path, and
 * creations as records with their class names; apply then carries them out through a proxy.
 * Deletions run first, then each modified object gets only its changed properties and is stored,
 * then each new instance is spawned from its class and stored. A failure stops apply, and the
 * changes already made stay in place on the host.
 */
package com.renretec.linkserver.plugin.device.wmi.utilities;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Changes to make to the instances of a WMI class: applied in the order deletions, modifications,
 * creations.
 */
public class ChangeSet
{
  private final List<String> deleted = new LinkedList<>();
  
  /**
   * modified and modifiedFields share their keys. addModified writes both, and a second call for
   * the same path replaces the first.
   */
  private final Map<String, DataRecord> modified = new LinkedHashMap<>();
  private final Map<String, List<String>> modifiedFields = new LinkedHashMap<>();
  
  /**
   * created and createdClasses are parallel lists: the class at index i belongs to the record at
   * index i.
   */
  private final List<DataRecord> created = new LinkedList<>();
  private final List<String> createdClasses = new LinkedList<>();
  
  public void addDeleted(String path)
  {
    deleted.add(path);
  }
  
  public void addModified(String path, DataRecord newRecord, List<String> changedFields)
  {
    modified.put(path, newRecord);
    modifiedFields.put(path, changedFields);
  }
  
  /**
   * A new instance of the class (null if unknown) with the values of the record.
   */
  public void addCreated(String className, DataRecord newRecord)
  {
    created.add(newRecord);
    createdClasses.add(className);
  }
  
  public List<String> getDeleted()
  {
    return Collections.unmodifiableList(deleted);
  }
  
  /**
   * The changed field names by object path.
   */
  public Map<String, List<String>> getModified()
  {
    return Collections.unmodifiableMap(modifiedFields);
  }
  
  public List<DataRecord> getCreated()
  {
    return Collections.unmodifiableList(created);
  }
  
  public boolean isEmpty()
  {
    return deleted.isEmpty() && modified.isEmpty() && created.isEmpty();
  }
  
  public void apply(WmiProxy proxy) throws WmiException
  {
    for (String each : deleted)
      objectAt(proxy, each).delete();
    
    for (Map.Entry<String, DataRecord> each : modified.entrySet())
    {
      SWbemObject object = objectAt(proxy, each.getKey());
      DataRecord record = each.getValue();
      for (String field : modifiedFields.get(each.getKey()))
        object.setPropertyValue(field, WmiVariant.fromFieldValue(record.getValue(field), record.getFormat(field)));
      object.store();
    }
    
    for (int i = 0; i < created.size(); i++)
    {
      DataRecord record = created.get(i);
      String className = createdClasses.get(i);
      // A record of unknown class stops apply here, after all deletions, modifications and earlier
      // creations are done.
      if (className == null)
        throw new WmiException("Unable to create a new object: its class is not known");
      
      SWbemObject instance = proxy.requestClass(className).spawnInstance();
      for (FieldFormat ff : record.getFormat())
      {
        Object value = record.getValue(ff.getName());
        // Null values, read-only fields and the path are not set on the new instance.
        if (ff.getName().equals(WmiService.FIELD_PATH) || ff.isReadonly() || value == null)
          continue;
        instance.setPropertyValue(ff.getName(), WmiVariant.fromFieldValue(value, ff));
      }
      instance.store();
    }
  }
  
  private static SWbemObject objectAt(WmiProxy proxy, String path) throws WmiException
  {
    return new SWbemObject(proxy.getObject(path).getValue());
  }
  
  /**
   * The class named in an object path: "\\HOST\root\cimv2:Win32_Service.Name=\"x\"" and
   * "Win32_Service.Name=\"x\"" give Win32_Service, "Win32_WMISetting=@" gives Win32_WMISetting.
   * Null for a null path.
   */
  public static String classNameOf(String path)
  {
    if (path == null)
      return null;
    
    String rest = path;
    // a server part may hold dots (\\10.0.0.1\...): it ends before the namespace's colon
    if (rest.startsWith("\\\\") || rest.startsWith("//"))
    {
      // From "\\SRV\root\default:Win32_Foo.Key=1", everything up to the first colon is cut,
      // leaving "Win32_Foo.Key=1".
      int colon = rest.indexOf(':');
      if (colon >= 0)
        rest = rest.substring(colon + 1);
    }
    
    // The class name ends at the first dot or the first equals sign, whichever comes first, or
    // else at the end of the text: both "A=@" and "A.K=1" end at index 1.
    int end = rest.length();
    int dot = rest.indexOf('.');
    int equals = rest.indexOf('=');
    if (dot >= 0)
      end = dot;
    if (equals >= 0 && equals < end)
      end = equals;
    
    // a namespace (root\cimv2:) ends with a colon before the class name
    int colon = rest.lastIndexOf(':', end);
    // With no colon, lastIndexOf gives -1, so the name starts at 0. In
    // "root\cimv2:Win32_Service.Name" the colon is at index 10, so the name starts at 11.
    return rest.substring(colon + 1, end);
  }
}

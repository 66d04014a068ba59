/*
 * Base of all WMI wrappers: it holds the variant a call returned and forwards get, put and
 * callMethodA to an IDispatch narrowed from it on first use. Building a wrapper therefore costs no
 * DCOM call, and a null variant only fails once it is used. On top of that it reads the object's
 * path and properties and turns them into the platform's tables. buildTableFormat makes one field
 * per property, and addTo fills a record by reading each property named by a field. asDataTable
 * joins the two on the same object, so field names match property names.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIVariant;

/**
 * A WMI scripting object (SWbemObject, SWbemServices, a collection...) held as the variant that a
 * call returned. Its properties and methods are reached through its automation interface, which
 * is asked for on first use.
 */
public class WmiObject
{
  protected final WmiVariant value;
  
  /**
   * Null until getDispatch first runs; only set under this object's lock.
   */
  private WmiIDispatch dispatch;
  
  public WmiObject(WmiVariant aValue)
  {
    value = aValue;
  }
  
  public WmiVariant getValue()
  {
    return value;
  }
  
  public boolean isNull()
  {
    // A wrapper with no variant and one holding a null variant are both null.
    return value == null || value.isNull();
  }
  
  public IJIComObject asComObject() throws WmiException
  {
    if (isNull())
      throw new WmiException("WMI object is null");
    return value.asComObject();
  }
  
  /**
   * Synchronized so that concurrent first uses narrow only one dispatch.
   */
  protected synchronized WmiIDispatch getDispatch() throws WmiException
  {
    if (dispatch == null)
      dispatch = new WmiIDispatch(asComObject());
    return dispatch;
  }
  
  public WmiVariant get(String propertyName) throws WmiException
  {
    return getDispatch().get(propertyName);
  }
  
  public void put(String propertyName, JIVariant aValue) throws WmiException
  {
    getDispatch().put(propertyName, aValue);
  }
  
  public WmiVariant[] callMethodA(String methodName, Object[] parameters) throws WmiException
  {
    return getDispatch().callMethodA(methodName, parameters);
  }
  
  /**
   * The properties (Properties_) of the object, or null if the object is null: a method without
   * in or out parameters has null parameter objects.
   */
  public SWbemSet<SWbemProperty> getProperties() throws WmiException
  {
    if (isNull())
      return null;
    return new SWbemPropertySet(get("Properties_"));
  }
  
  /**
   * The properties sorted by their ID qualifier (the position of a method parameter); those
   * without one (ReturnValue) come last.
   */
  public List<SWbemProperty> propertiesOrderedByIdQualifier() throws WmiException
  {
    SWbemSet<SWbemProperty> properties = getProperties();
    if (properties == null)
      return Collections.emptyList();
    
    final List<SWbemProperty> list = new ArrayList<>(properties.asList());
    final List<Integer> ids = new ArrayList<>();
    for (SWbemProperty each : list)
    {
      Object id = each.getQualifierValue("ID");
      // An ID that is missing or not a number is stored as null, which sorts last.
      ids.add(id instanceof Number ? ((Number) id).intValue() : null);
    }
    
    // Indexes are sorted rather than the properties, so each comparison reads the IDs gathered
    // above instead of asking the host again.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < list.size(); i++)
      order.add(i);
    
    // List.sort is stable, so properties with equal or missing IDs keep the order Properties_ gave
    // them; example: IDs 1, null, 0 give the 0 property, then the 1 property, then the one without
    // an ID.
    order.sort(new Comparator<Integer>()
    {
      @Override
      public int compare(Integer first, Integer second)
      {
        Integer a = ids.get(first);
        Integer b = ids.get(second);
        // Null against a non-null ID returns 1, which pushes null to the end.
        if (a == null)
          return b == null ? 0 : 1;
        if (b == null)
          return -1;
        return a.compareTo(b);
      }
    });
    
    List<SWbemProperty> sorted = new ArrayList<>();
    for (Integer each : order)
      sorted.add(list.get(each));
    return sorted;
  }
  
  public SWbemObjectPath getPath() throws WmiException
  {
    return new SWbemObjectPath(get("Path_"));
  }
  
  public String getPathString() throws WmiException
  {
    return getPath().getPathProperty();
  }
  
  /**
   * The path, or a placeholder text if it cannot be read: for log messages.
   */
  public String getPathStringSafely()
  {
    try
    {
      return getPathString();
    }
    catch (Exception ex)
    {
      // Falls back to toString, which makes no DCOM call, so it still works when the path cannot
      // be read.
      return "<unknown path of " + this + ">";
    }
  }
  
  public String getClassName() throws WmiException
  {
    return getPath().getClassProperty();
  }
  
  /**
   * The value of a property read by name, converted to a plain Java value (see
   * {@link WmiVariant#toJava()}); embedded objects are returned as their MOF text.
   */
  public Object getPropertyValue(String propertyName) throws WmiException
  {
    Object result = get(propertyName).toJava();
    // An embedded object does not fit a field, so a second wrapper around the same COM object
    // turns it into its text.
    if (result instanceof IJIComObject)
      return new WmiObject(new WmiVariant(new JIVariant((IJIComObject) result))).getObjectText();
    return result;
  }
  
  public String getObjectText() throws WmiException
  {
    WmiVariant[] results = callMethodA("GetObjectText_", new Object[] { JIVariant.OPTIONAL_PARAM() });
    // No result gives null rather than an exception.
    if (results == null || results.length == 0)
      return null;
    Object text = results[0].toJava();
    return text == null ? null : text.toString();
  }
  
  /**
   * One field per property of the object (see {@link SWbemProperty#createFieldFormat()}). The
   * proxy is the connection the object came from.
   */
  public TableFormat buildTableFormat(WmiProxy proxy) throws WmiException
  {
    // A null object yields an empty format, not null.
    TableFormat format = new TableFormat();
    SWbemSet<SWbemProperty> properties = getProperties();
    if (properties == null)
      return format;
    
    for (SWbemProperty each : properties.asList())
      format.addField(each.createFieldFormat());
    
    return format;
  }
  
  /**
   * Adds a record holding this object's values to the table: the path field gets the object's
   * path, every other field the value of the property of its name. A property that cannot be read
   * leaves its field at the default, unless the connection was lost.
   */
  public void addTo(DataTable table) throws WmiException
  {
    // The record is added before any property is read, so a lost connection thrown below leaves a
    // partly filled record in the table.
    DataRecord record = table.addRecord();
    
    for (FieldFormat each : table.getFormat())
    {
      String name = each.getName();
      try
      {
        Object fieldValue;
        // The path field is filled from Path_, not from a property of that name.
        if (name.equals(WmiService.FIELD_PATH))
          fieldValue = getPathString();
        else
          fieldValue = WmiVariant.toFieldValue(getPropertyValue(name), each);
        
        // A null value is written only into nullable fields; other fields keep their default.
        if (fieldValue != null || each.isNullable())
          record.setValue(name, fieldValue, false);
      }
      catch (WmiException ex)
      {
        // An I/O cause means the connection is gone, so the whole read stops instead of logging
        // field after field.
        if (ex.isCausedByIOException())
          throw ex;
        Logger.getLogger("ag.device.wmi").debug("Unable to read property " + name + " of " + getPathStringSafely(), ex);
      }
      catch (RuntimeException ex)
      {
        Logger.getLogger("ag.device.wmi").debug("Unable to convert property " + name + " of " + getPathStringSafely(), ex);
      }
    }
  }
  
  public DataTable asDataTable(WmiProxy proxy) throws WmiException
  {
    // Format and record come from the same object, so every field name matches one of its
    // properties.
    DataTable table = new DataTable(buildTableFormat(proxy));
    addTo(table);
    return table;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "(" + value + ")";
  }
}

/*
 * Describes one database table of stored events and how it is kept as a data record of FORMAT.
 * Each storage names its table, the context and event it collects (null meaning all), the
 * persistence bindings that become extra columns, and ten flags for the optional columns. The
 * static block builds the record formats and registers BindingConverter, so the bindings list can
 * move between a bean and a nested table. New dedicated storages get a table name derived from the
 * event and context names, cut to length and made unique; identity rests on the table name alone.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.event.PersistenceBinding;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;

import java.util.List;

/**
 * A database table holding events: the events of one context (context set) or of all contexts
 * (context null), of one event (event set) or of all events of the context (event null). The
 * persist flags tell which columns the table has, and the bindings add one "key_" column each.
 * Storages are stored as a table of FORMAT; two storages are equal when their tables are.
 */
public class EventStorage extends AggreGateBean
{
  /**
   * One record per persistence binding.
   */
  public static final TableFormat BINDING_FORMAT = new TableFormat();

  /**
   * Record format of a storage, one field per bean property: the table, context and event names,
   * the bindings as a nested table of BINDING_FORMAT, then one boolean per persist flag.
   */
  public static final TableFormat FORMAT = new TableFormat();

  /**
   * Runs once when the class loads, before any storage is built, since every constructor passes
   * FORMAT to the bean superclass.
   */
  static
  {
    BINDING_FORMAT.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    BINDING_FORMAT.addField("<type><S><D=" + Cres.get().getString("type") + ">");
    BINDING_FORMAT.addField("<index><S><F=N><D=" + Cres.get().getString("index") + ">");
    BINDING_FORMAT.addField("<expression><S><F=N><D=" + Cres.get().getString("expression") + ">");

    FORMAT.addField("<table><S><D=" + Cres.get().getString("table") + ">");
    FORMAT.addField("<context><S><F=N><D=" + Cres.get().getString("context") + ">");
    FORMAT.addField("<event><S><F=N><D=" + Cres.get().getString("event") + ">");
    // The bindings field defaults to an empty table of BINDING_FORMAT, so a record without
    // bindings still holds a table of the right format.
    FieldFormat ff = FieldFormat.create("<bindings><T><D=" + Lsres.get().getString("daoBindings") + ">");
    ff.setDefault(new DataTable(BINDING_FORMAT));
    FORMAT.addField(ff);
    FORMAT.addField("<persistContext><B><A=1><D=" + Lsres.get().getString("daoPersistContext") + ">");
    FORMAT.addField("<persistName><B><A=1><D=" + Lsres.get().getString("daoPersistName") + ">");
    FORMAT.addField("<persistExpirationtime><B><A=1><D=" + Lsres.get().getString("daoPersistExpirationtime") + ">");
    FORMAT.addField("<persistLevel><B><A=1><D=" + Lsres.get().getString("daoPersistLevel") + ">");
    FORMAT.addField("<persistPermissions><B><A=1><D=" + Lsres.get().getString("daoPersistPermissions") + ">");
    FORMAT.addField("<persistCount><B><A=1><D=" + Lsres.get().getString("daoPersistCount") + ">");
    FORMAT.addField("<persistAcknowledgements><B><A=1><D=" + Lsres.get().getString("daoPersistAcknowledgements") + ">");
    FORMAT.addField("<persistEnrichments><B><A=1><D=" + Lsres.get().getString("daoPersistEnrichments") + ">");
    FORMAT.addField("<persistFormat><B><A=1><D=" + Lsres.get().getString("daoPersistFormat") + ">");
    FORMAT.addField("<persistData><B><A=1><D=" + Lsres.get().getString("daoPersistData") + ">");

    // Bindings have no bean constructor, so the list of them converts through this converter.
    DataTableConversion.registerFormatConverter(new BindingConverter());
  }

  /**
   * Start of every table name generated by the definition constructor.
   */
  private static final String TABLE_NAME_PREFIX = "evt_";

  /**
   * Room left at the end of a table name for the number that makes it unique.
   */
  private static final int UNIQUE_SUFFIX_LENGTH = 3;

  // No field initializers: the record constructor fills the fields before they would run.
  private String table;
  private String context;
  private String event;
  /**
   * Null rather than empty when there are no bindings; see setBindings.
   */
  private List<PersistenceBinding> bindings;
  /**
   * Each flag tells whether the table has the matching event column; the no-argument constructor
   * sets all of them.
   */
  private boolean persistContext;
  private boolean persistName;
  private boolean persistExpirationtime;
  private boolean persistLevel;
  private boolean persistPermissions;
  private boolean persistCount;
  private boolean persistAcknowledgements;
  private boolean persistEnrichments;
  private boolean persistFormat;
  private boolean persistData;

  /**
   * A storage with every column and no bindings.
   */
  public EventStorage()
  {
    // Every constructor except the record one starts here, so by default a storage has every
    // column.
    super(FORMAT);
    persistContext = true;
    persistName = true;
    persistExpirationtime = true;
    persistLevel = true;
    persistPermissions = true;
    persistCount = true;
    persistAcknowledgements = true;
    persistEnrichments = true;
    persistFormat = true;
    persistData = true;
  }

  public EventStorage(String table, String context, String event)
  {
    this();
    this.table = table;
    this.context = context;
    this.event = event;
  }

  /**
   * Fields, including all persist flags, come only from the record; the defaults of the
   * no-argument constructor do not apply here.
   */
  public EventStorage(DataRecord data)
  {
    super(FORMAT, data);
  }

  /**
   * A new dedicated storage for the event of the definition, in a table of its own whose name is
   * made from the event name (and the context name for a per-context storage), at most
   * DaoFactory.MAX_TABLE_NAME_LENGTH characters long and not used by another storage. A null
   * context makes a storage shared by all contexts.
   */
  public EventStorage(Context context, EventDefinition def, UniqueNameMaker nameMaker)
  {
    // Starts from all columns on; only the context and name flags are then taken from the
    // persistence options, and the other eight stay set.
    this();
    this.context = context != null ? context.getPath() : null;
    this.event = def.getName();
    // Goes through setBindings so an empty binding list of the options is stored as null.
    setBindings(def.getPersistenceOptions().getPersistenceBindings());
    this.persistContext = def.getPersistenceOptions().isPersistContext();
    this.persistName = def.getPersistenceOptions().isPersistName();

    // For an event "Alarm" in a context named "dev1" this gives "evt_Alarm_dev1"; with a null
    // context it is just "evt_Alarm". The context path is stored in the field, but only the short
    // context name goes into the table name.
    String base = TABLE_NAME_PREFIX + def.getName() + (context != null ? "_" + context.getName() : "");
    // Lower-cases and turns every character outside a-z, 0-9 and underscore into an underscore, so
    // "evt_My-Event.x" becomes "evt_my_event_x".
    base = base.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    // The base is cut to UNIQUE_SUFFIX_LENGTH characters below the limit before it is made unique,
    // so the number the name maker may append still fits.
    if (base.length() > DaoFactory.MAX_TABLE_NAME_LENGTH - UNIQUE_SUFFIX_LENGTH)
    {
      base = base.substring(0, DaoFactory.MAX_TABLE_NAME_LENGTH - UNIQUE_SUFFIX_LENGTH);
    }
    // The name maker decides the final, unused name; this constructor relies on it for uniqueness
    // across storages.
    this.table = nameMaker.makeUniqueName(base);
  }

  public String getTable()
  {
    return table;
  }

  public void setTable(String table)
  {
    this.table = table;
  }

  public String getContext()
  {
    return context;
  }

  public void setContext(String context)
  {
    this.context = context;
  }

  public String getEvent()
  {
    return event;
  }

  public void setEvent(String event)
  {
    this.event = event;
  }

  /**
   * Null when the storage has no bindings.
   */
  public List<PersistenceBinding> getBindings()
  {
    return bindings;
  }

  /**
   * An empty list is kept as null, the way event persistence options tell that there are no
   * bindings, so a storage read back from its table compares equal to the options' bindings.
   */
  public void setBindings(List<PersistenceBinding> bindings)
  {
    this.bindings = bindings != null && !bindings.isEmpty() ? bindings : null;
  }

  public boolean isPersistContext()
  {
    return persistContext;
  }

  public void setPersistContext(boolean persistContext)
  {
    this.persistContext = persistContext;
  }

  public boolean isPersistName()
  {
    return persistName;
  }

  public void setPersistName(boolean persistName)
  {
    this.persistName = persistName;
  }

  public boolean isPersistExpirationtime()
  {
    return persistExpirationtime;
  }

  public void setPersistExpirationtime(boolean persistExpirationtime)
  {
    this.persistExpirationtime = persistExpirationtime;
  }

  public boolean isPersistLevel()
  {
    return persistLevel;
  }

  public void setPersistLevel(boolean persistLevel)
  {
    this.persistLevel = persistLevel;
  }

  public boolean isPersistPermissions()
  {
    return persistPermissions;
  }

  public void setPersistPermissions(boolean persistPermissions)
  {
    this.persistPermissions = persistPermissions;
  }

  public boolean isPersistCount()
  {
    return persistCount;
  }

  public void setPersistCount(boolean persistCount)
  {
    this.persistCount = persistCount;
  }

  public boolean isPersistAcknowledgements()
  {
    return persistAcknowledgements;
  }

  public void setPersistAcknowledgements(boolean persistAcknowledgements)
  {
    this.persistAcknowledgements = persistAcknowledgements;
  }

  public boolean isPersistEnrichments()
  {
    return persistEnrichments;
  }

  public void setPersistEnrichments(boolean persistEnrichments)
  {
    this.persistEnrichments = persistEnrichments;
  }

  public boolean isPersistFormat()
  {
    return persistFormat;
  }

  public void setPersistFormat(boolean persistFormat)
  {
    this.persistFormat = persistFormat;
  }

  public boolean isPersistData()
  {
    return persistData;
  }

  public void setPersistData(boolean persistData)
  {
    this.persistData = persistData;
  }

  /**
   * Context, event, bindings and flags are ignored, so two storages on the same table are equal
   * even if their settings differ.
   */
  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof EventStorage && Util.equals(table, ((EventStorage) obj).table);
  }

  @Override
  public int hashCode()
  {
    // Hashes the table name alone, matching equals; a storage without a table hashes to 0.
    return table != null ? table.hashCode() : 0;
  }

  @Override
  public String toString()
  {
    // Shows "all" where context or event is null, e.g. "evt_alarm (context: all, event: Alarm)".
    return table + " (context: " + (context != null ? context : "all") + ", event: " + (event != null ? event : "all") + ")";
  }

  /**
   * Maps each PersistenceBinding to a BINDING_FORMAT record and back; once registered in the
   * static block it handles the bindings field.
   */
  private static class BindingConverter implements FormatConverter
  {
    @Override
    public Class<?> getValueClass()
    {
      return PersistenceBinding.class;
    }

    @Override
    public TableFormat getFormat()
    {
      return BINDING_FORMAT;
    }

    @Override
    public DataRecord convertToRecord(Object value) throws DataTableException
    {
      // Only PersistenceBinding values reach here, the class this converter declares.
      PersistenceBinding binding = (PersistenceBinding) value;
      DataRecord rec = new DataRecord(BINDING_FORMAT);
      rec.setValue("name", binding.getName());
      rec.setValue("type", binding.getType());
      rec.setValue("index", binding.getIndex());
      // The expression is kept as its source text, or null when the binding has no compiled
      // expression.
      rec.setValue("expression", binding.getCompiledExpression() != null ? binding.getCompiledExpression().getText() : null);
      return rec;
    }

    @Override
    public Object convertToBean(DataRecord record) throws DataTableException
    {
      // Rebuilds the binding from the four strings of the record; the expression text is passed
      // back to the constructor unchanged.
      return new PersistenceBinding(record.getString("name"), record.getString("type"), record.getString("index"), record.getString("expression"));
    }
  }
}

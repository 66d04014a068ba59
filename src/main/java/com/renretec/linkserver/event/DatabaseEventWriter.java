/*
 * Stores matching events in a database table per writer. The constructor builds a Hibernate entity
 * mapping from the writer's fixed data format and registers it with the server DAO factory. Each
 * write then saves the event under an entity name equal to the writer name, and
 * CustomEventTuplizer supplies the values of the prefixed data columns from the event's record.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.config.EventWriterConfiguration;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.MappingHelper;
import com.renretec.linkserver.dao.PropertyMapping;

import java.util.Collections;

import org.hibernate.EntityMode;
import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.persister.entity.SingleTableEntityPersister;

public class DatabaseEventWriter extends AbstractEventWriter
{
  /**
   * Data columns and their properties share this prefix, and CustomEventTuplizer strips
   * PROPERTY_NAME_PREFIX to find the data field.
   */
  public static final String COLUMN_NAME_PREFIX = "ev_";
  public static final String PROPERTY_NAME_PREFIX = "ev_";

  public DatabaseEventWriter(EventWriterConfiguration configuration) throws ContextException
  {
    super(configuration);

    // A null format cannot be turned into fixed columns, so the writer refuses to be built.
    if(configuration.getFormat() == null)
    {
      throw new ContextException("Unable to use database event writer for events with dynamic format");
    }
    
    TableFormat rf = new TableFormat(configuration.getFormat(), new ClassicEncodingSettings(false));
    try
    {      
      PersistentClass pc = createEventMapping(configuration.getName(), rf);
      // A DaoException from building or registering the mapping becomes a ContextException, so the
      // writer is not created.
      Server.getDaoFactory().addMapping(pc, true);
    }
    catch(DaoException ex)
    {
      throw new ContextException(ex);
    }
  }
  
  @Override
  public synchronized void write(Event ev) throws EventHandlingException
  {
    try
    {
      // The event is saved as a one-element list under the configuration name, which is the entity
      // name used when the mapping was built.
      Server.getDaoFactory().getEventDao().save(getConfiguration().getName(), Collections.singletonList(ev));
    }
    catch(DaoException ex)
    {
      throw new EventHandlingException(ex);
    }    
  }

  @Override
  public void terminate()
  {
  }  
  
  public PersistentClass createEventMapping(String entityName, TableFormat rf) throws DaoException
  {
    if(rf == null)
      throw new DaoException("Cannot create mapping for event with dynamic format");
    
    // Only a format with exactly one record fits one row. For example, min 0 or max 2 is rejected.
    if(rf.getMinRecords() != 1 || rf.getMaxRecords() != 1)
      throw new DaoException("Cannot create mapping for event those data may contain more or less than one record");
    
    Mappings mappings = Server.getDaoFactory().getConfiguration().createMappings();

    // The table name is the same as the entity name, that is, the writer configuration name.
    Table table = mappings.addTable(null, null, entityName, null, false);

    RootClass pClass = new RootClass();
    pClass.setTable(table);
    pClass.setClassName(Event.class.getCanonicalName());
    pClass.setEntityName(entityName);
    pClass.setJpaEntityName(entityName);
    pClass.setEntityPersisterClass(SingleTableEntityPersister.class);
    // With this tuplizer, prefixed properties are read from the event data instead of Event bean
    // accessors.
    pClass.addTuplizer(EntityMode.POJO, CustomEventTuplizer.class.getCanonicalName());

    // create mappings for predefined properties
    PropertyMapping id = MappingHelper.createPropertyMapping(mappings, table, "ag_id", "id", "long");
    pClass.setIdentifierProperty(id.getProperty());

    PropertyMapping timestamp = MappingHelper.createPropertyMapping(mappings, table, "ag_datetime", "creationtime", "timestamp");
    pClass.addProperty(timestamp.getProperty());

    PropertyMapping context = MappingHelper.createPropertyMapping(mappings, table, "ag_context", "context", "string");
    pClass.addProperty(context.getProperty());

    PropertyMapping name = MappingHelper.createPropertyMapping(mappings, table, "ag_event", "name", "string");
    pClass.addProperty(name.getProperty());

    PropertyMapping level = MappingHelper.createPropertyMapping(mappings, table, "ag_level", "level", "integer");
    pClass.addProperty(level.getProperty());
    
    // convert particular fields into a properties and attach to entity
    for (FieldFormat ff : rf)
    {
      // A field with no Hibernate type is logged and skipped, so it gets no column.
      String hibernateType = MappingHelper.getHibernateTypeName(ff);

      if (hibernateType == null)
      {
        Log.DATABASE.warn("No hibernate type was created for " + ff.encode());
        continue;
      }

      String columnName = COLUMN_NAME_PREFIX + ff.getName();
      String propertyName = PROPERTY_NAME_PREFIX + ff.getName();
      PropertyMapping mapping = MappingHelper.createPropertyMapping(mappings, table, columnName, propertyName, hibernateType, null, null, ff);
      pClass.addProperty(mapping.getProperty());

    }
    
    // The primary key and the identifier value both use the id column typed long, so the table key
    // is the event id.
    PrimaryKey pk = new PrimaryKey();
    pk.setName("id");
    pk.addColumn(id.getColumn());
    pk.setTable(table);
    table.setPrimaryKey(pk);

    SimpleValue sv = new SimpleValue(mappings, table);
    sv.addColumn(id.getColumn());
    sv.setTypeName("long");
    sv.setTable(table);
    table.setIdentifierValue(sv);
    pClass.setIdentifier(sv);    
    
    return pClass;
  }
}

/*
 * Hibernate POJO tuplizer for event entities mapped by DatabaseEventWriter. Properties whose name
 * starts with that writer's property prefix are read from the event's data record by field name
 * instead of through bean accessors, and values set on them are ignored. All other properties use
 * the default POJO getter and setter.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.data.Event;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.property.Getter;
import org.hibernate.property.Setter;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.PojoEntityTuplizer;

public class CustomEventTuplizer extends PojoEntityTuplizer
{
  /**
   * One stateless instance is shared by every prefixed property.
   */
  private static final DoNothingSetter doNothingSetter = new DoNothingSetter();

  public CustomEventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity)
  {
    super(entityMetamodel, mappedEntity);
  }
  
  @Override
  protected Getter buildPropertyGetter(Property mappedProperty, PersistentClass mappedEntity)
  {
    if(mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX))
    {
      // For example, the property "ev_temp" gives a getter for the data field "temp".
      String fieldName = mappedProperty.getName().substring(DatabaseEventWriter.PROPERTY_NAME_PREFIX.length());
      return new CustomGetter(fieldName);
    }

    return super.buildPropertyGetter(mappedProperty, mappedEntity);
  }
  
  @Override
  protected Setter buildPropertySetter(Property mappedProperty, PersistentClass mappedEntity)
  {
    if(mappedProperty.getName().startsWith(DatabaseEventWriter.PROPERTY_NAME_PREFIX))
    {
      return doNothingSetter;
    }

    return super.buildPropertySetter(mappedProperty, mappedEntity);  
  }

  private static class CustomGetter implements Getter
  {
    private final String fieldName;

    public CustomGetter(String fieldName)
    {
      this.fieldName = fieldName;
    }

    @Override
    public Object get(Object owner) throws HibernateException
    {
      Event ev = (Event) owner;
      // The value is looked up by the stripped field name in the record returned by the event
      // data's rec().
      return ev.getData().rec().getValue(fieldName);
    }

    @Override
    public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException
    {
      // Inserts use the same lookup, so mergeMap and session take no part.
      return get(owner);
    }

    @Override
    public Method getMethod()
    {
      // No reflective method backs this getter, so the method, its name and the member are all
      // reported as null.
      return null;
    }

    @Override
    public String getMethodName()
    {
      return null;
    }

    @Override
    public Class getReturnType()
    {
      return String.class;
    }

    @Override
    public Member getMember()
    {
      return null;
    }

    
  }

  private static class DoNothingSetter implements Setter
  {

    @Override
    public Method getMethod()
    {
      return null;
    }

    @Override
    public String getMethodName()
    {
      return null;
    }

    /**
     * Values loaded from the database for prefixed properties are dropped, so they never reach the
     * event's data.
     */
    @Override
    public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException
    {
    }

  }

}

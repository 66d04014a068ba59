/*
 * Hibernate entity tuplizer for PersistentEvent entities that sends any mapped property whose name
 * starts with "key_" to the event's key fields instead of a bean accessor. Hibernate calls
 * buildPropertyGetter and buildPropertySetter once per mapped property while it builds the
 * tuplizer. For key properties these return a CustomGetter or CustomSetter that holds the rest of
 * the name and calls getKey or setKey on the entity. Every other property gets the standard POJO
 * accessor from PojoEntityTuplizer.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.data.PersistentEvent;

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

public class EventTuplizer extends PojoEntityTuplizer {
    
    public EventTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
        super(entityMetamodel, mappedEntity);
    }
    
    // Properties prefixed with "key_" are read from the event's key fields
    @Override
    protected Getter buildPropertyGetter(Property property, PersistentClass mappedEntity) {
        if (property.getName().startsWith("key_")) {
            // The prefix is four characters long, so a property named "key_serial" gives the field
            // name "serial", and a property named exactly "key_" gives an empty field name.
            String fieldName = property.getName().substring("key_".length());
            return new CustomGetter(fieldName);
        } else {
            return super.buildPropertyGetter(property, mappedEntity);
        }
    }
    
    // Properties prefixed with "key_" are written to the event's key fields
    @Override
    protected Setter buildPropertySetter(Property property, PersistentClass mappedEntity) {
        if (property.getName().startsWith("key_")) {
            String fieldName = property.getName().substring("key_".length());
            return new CustomSetter(fieldName);
        } else {
            return super.buildPropertySetter(property, mappedEntity);
        }
    }
    
    /**
     * Getter with no Java member behind it: every value comes from PersistentEvent.getKey, so the
     * owner must be a PersistentEvent or the cast throws ClassCastException.
     */
    private static class CustomGetter implements Getter {
        
        private final String fieldName;
        
        public CustomGetter(final String fieldName) {
            this.fieldName = fieldName;
        }
        
        @SuppressWarnings("unchecked")
        public Object get(Object owner) throws HibernateException {
            PersistentEvent pdt = (PersistentEvent) owner;
            return pdt.getKey(fieldName);
        }
        
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Object getForInsert(Object owner, Map mergeMap, SessionImplementor session) throws HibernateException {
            return get(owner);
        }
        
        /**
         * A key field has no reflective method or member, so getMethod, getMethodName and
         * getMember all return null.
         */
        public Method getMethod() {
            return null;
        }
        
        public String getMethodName() {
            return null;
        }
        
        /**
         * Reports String as the property type whatever getKey actually returns for this field.
         */
        public Class getReturnType() {
            return String.class;
        }
        
        public Member getMember() {
            return null;
        }
        
    }
    
    /**
     * Setter counterpart of CustomGetter; it writes under the same stripped field name, so a value
     * written and read through this tuplizer goes through one key.
     */
    private static class CustomSetter implements Setter {
        
        private final String fieldName;
        
        public CustomSetter(final String fieldName) {
            this.fieldName = fieldName;
        }
        
        public Method getMethod() {
            return null;
        }
        
        public String getMethodName() {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        public void set(Object target, Object value, SessionFactoryImplementor factory) throws HibernateException {
            // The factory argument is not used; the target must be a PersistentEvent or the cast
            // throws.
            PersistentEvent pdt = (PersistentEvent) target;
            pdt.setKey(fieldName, value);
        }
        
    }
    
}

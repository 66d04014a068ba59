/*
 * Converts between beans and table records by matching JavaBeans properties, found through
 * Introspector, to fields of the same name. Going out, beanToRecord reads each getter and
 * toFieldValue turns nested values of table fields into tables, with toRecord choosing between
 * AggreGateBean, a registered converter and recursive reflection. Coming in, beanFromRecord
 * creates the bean and populateBeanFromRecord calls each setter with a value from toPropertyValue.
 * That method sends simple values to convert and rebuilds tables as beans or collections through
 * fromRecord. Two static maps are shared by every call: converters by class and introspected
 * properties by class.
 */
package com.renretec.aggregate.common.datatable;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;

/**
 * Converts beans to tables and back. A bean property matches the field of the same name; fields
 * without a property are left alone. Nested table fields map to properties holding tables, beans
 * derived from AggreGateBean, beans of a class with a registered format converter, other beans
 * (converted property by property) or lists of these. Read-only fields are skipped unless
 * setReadOnlyFields is set.
 */
public class DataTableConversion
{
	/**
	 * Keyed by exact class and looked up with getClass(), so a subclass of a registered class does
	 * not use its converter. Registering a second converter for the same class replaces the first.
	 */
	private static final Map<Class<?>, FormatConverter> CONVERTERS = new ConcurrentHashMap<Class<?>, FormatConverter>();
	
	/**
	 * Filled lazily by getProperties and never cleared, so every bean class converted stays
	 * referenced here.
	 */
	private static final Map<Class<?>, Map<String, PropertyDescriptor>> PROPERTIES = new ConcurrentHashMap<Class<?>, Map<String, PropertyDescriptor>>();
	
	/**
	 * Makes properties, and list elements, of the converter's class convert with it.
	 */
	public static void registerFormatConverter(FormatConverter converter)
	{
		CONVERTERS.put(converter.getValueClass(), converter);
	}
	
	public static DataTable beanToTable(Object bean, TableFormat format) throws DataTableException
	{
		// The short form includes read-only fields.
		return beanToTable(bean, format, true);
	}
	
	/**
	 * One-record table of the format holding the bean's properties.
	 */
	public static DataTable beanToTable(Object bean, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		// Errors are not ignored here: the first property that fails throws.
		return beanToRecord(bean, format, setReadOnlyFields, false).wrap();
	}
	
	/**
	 * Table of the format with one record per bean, in order.
	 */
	public static DataTable beansToTable(Collection<?> beans, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		DataTable table = new DataTable(format);
		
		for (Object bean : beans)
		{
			// Each bean is converted without ignoring errors, so one failing bean aborts the whole
			// table.
			table.addRecord(beanToRecord(bean, format, setReadOnlyFields, false));
		}
		
		return table;
	}
	
	/**
	 * Record of the format holding the bean's properties. With ignoreErrors a property that cannot
	 * be read or converted is logged and its field keeps the default; otherwise it throws.
	 */
	public static DataRecord beanToRecord(Object bean, TableFormat format, boolean setReadOnlyFields, boolean ignoreErrors) throws DataTableException
	{
		DataRecord rec = new DataRecord(format);
		
		Map<String, PropertyDescriptor> properties = getProperties(bean.getClass());
		
		for (FieldFormat ff : format)
		{
			// Skipped fields keep the defaults that the new DataRecord holds.
			if (ff.isReadonly() && !setReadOnlyFields)
			{
				continue;
			}
			
			PropertyDescriptor pd = properties.get(ff.getName());
			
			// Fields with no matching property and write-only properties are skipped without
			// notice.
			if (pd == null || pd.getReadMethod() == null)
			{
				continue;
			}
			
			try
			{
				Object value = pd.getReadMethod().invoke(bean);
				
				// A null property leaves a non-nullable field at its default.
				if (value == null && !ff.isNullable())
				{
					continue;
				}
				
				// For fields that are not table fields, toFieldValue returns the value unchanged.
				rec.setValue(ff.getName(), toFieldValue(ff, value));
			}
			catch (Exception ex)
			{
				String message = "Error converting property '" + ff.getName() + "' of " + bean.getClass().getName() + ": " + describe(ex);
				
				if (!ignoreErrors)
				{
					throw new DataTableException(message, ex);
				}
				
				// When errors are ignored, the loop goes on and the failed field keeps its
				// default.
				Log.DATATABLE.warn(message, ex);
			}
		}
		
		return rec;
	}
	
	/**
	 * Bean built from the first record of the table, or null if the table has no records.
	 */
	public static <T> T beanFromTable(DataTable table, Class<T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		return table.getRecordCount() > 0 ? beanFromRecord(table.rec(), beanClass, format, setReadOnlyFields) : null;
	}
	
	/**
	 * Beans built from the records of the table, in order. A null format means the table's own.
	 */
	public static <T> List<T> beansFromTable(DataTable table, Class<T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		List<T> beans = new ArrayList<T>();
		
		// A null table gives an empty list, while a record that fails throws and no partial list
		// is returned.
		if (table == null)
		{
			return beans;
		}
		
		for (DataRecord rec : table)
		{
			beans.add(beanFromRecord(rec, beanClass, format, setReadOnlyFields));
		}
		
		return beans;
	}
	
	/**
	 * Bean created with the class's no-argument constructor and filled from the record. A null
	 * format means the record's own.
	 */
	public static <T> T beanFromRecord(DataRecord rec, Class<T> beanClass, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		T bean;
		
		try
		{
			// getDeclaredConstructor together with setAccessible also reaches a private
			// no-argument constructor. A class without one fails and is wrapped below.
			Constructor<T> constructor = beanClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			bean = constructor.newInstance();
		}
		catch (Exception ex)
		{
			throw new DataTableException("Cannot create bean of " + beanClass.getName() + ": " + describe(ex), ex);
		}
		
		populateBeanFromRecord(bean, rec, format, setReadOnlyFields);
		
		return bean;
	}
	
	/**
	 * Writes the record's values into the bean's properties. A null format means the record's
	 * own; fields the record lacks are skipped.
	 */
	public static void populateBeanFromRecord(Object bean, DataRecord rec, TableFormat format, boolean setReadOnlyFields) throws DataTableException
	{
		Map<String, PropertyDescriptor> properties = getProperties(bean.getClass());
		
		// The chosen format decides which fields are visited, and hasField drops those the record
		// does not carry.
		for (FieldFormat ff : format != null ? format : rec.getFormat())
		{
			if ((ff.isReadonly() && !setReadOnlyFields) || !rec.hasField(ff.getName()))
			{
				continue;
			}
			
			PropertyDescriptor pd = properties.get(ff.getName());
			
			if (pd == null || pd.getWriteMethod() == null)
			{
				continue;
			}
			
			Method setter = pd.getWriteMethod();
			
			try
			{
				// The setter's generic parameter type is passed along so that a List or Set
				// property can learn its element class.
				Object value = toPropertyValue(rec.getValue(ff.getName()), setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0], setReadOnlyFields);
				
				// Null is not passed to a primitive setter, since reflection would reject it, so
				// the bean keeps its own initial value.
				if (value == null && setter.getParameterTypes()[0].isPrimitive())
				{
					continue;
				}
				
				setter.invoke(bean, value);
			}
			catch (DataTableException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				throw new DataTableException("Error setting property '" + ff.getName() + "' of " + bean.getClass().getName() + ": " + describe(ex), ex);
			}
		}
	}
	
	/**
	 * The value converted to the class of the field.
	 */
	public static Object convertValueToField(FieldFormat ff, Object value)
	{
		return ff.convertValue(value);
	}
	
	private static Object toFieldValue(FieldFormat ff, Object value) throws DataTableException
	{
		// Nulls, values of non-table fields and values that are already tables pass through
		// unchanged.
		if (value == null || ff.getType() != FieldFormat.TABLE_FIELD || value instanceof DataTable)
		{
			return value;
		}
		
		if (value instanceof AggreGateBean)
		{
			return ((AggreGateBean) value).toDataTable();
		}
		
		// Nested beans use the format of the field's default table. Without one, only
		// AggreGateBeans and beans with a registered converter can be converted.
		TableFormat defaultFormat = ff.getDefaultValue() != null ? ((DataTable) ff.getDefaultValue()).getFormat() : null;
		
		if (value instanceof Collection)
		{
			DataTable table = null;
			
			for (Object element : (Collection<?>) value)
			{
				DataRecord rec = toRecord(element, defaultFormat);
				
				// The table is created at the first element so that, without a default format, it
				// takes the first converted record's format. An empty collection gives an empty
				// table of the default format.
				if (table == null)
				{
					table = new DataTable(defaultFormat != null ? defaultFormat : rec.getFormat());
				}
				
				table.addRecord(rec);
			}
			
			return table != null ? table : new DataTable(defaultFormat);
		}
		
		return toRecord(value, defaultFormat).wrap();
	}
	
	private static DataRecord toRecord(Object bean, TableFormat format) throws DataTableException
	{
		// Checks run in order: AggreGateBean's own conversion first, then a converter registered
		// for the exact class, then reflection.
		if (bean instanceof AggreGateBean)
		{
			return ((AggreGateBean) bean).toDataRecord();
		}
		
		FormatConverter converter = CONVERTERS.get(bean.getClass());
		
		if (converter != null)
		{
			return converter.convertToRecord(bean);
		}
		
		if (format == null)
		{
			throw new DataTableException("No format known to convert " + bean.getClass().getName());
		}
		
		// Nested beans always include read-only fields and never ignore errors, whatever the outer
		// call used.
		return beanToRecord(bean, format, true, false);
	}
	
	private static Object toPropertyValue(Object value, Class<?> propertyClass, Type genericType, boolean setReadOnlyFields) throws DataTableException
	{
		if (value == null)
		{
			return null;
		}
		
		// Values other than tables, and tables going to a property that accepts a DataTable, go
		// through convert, and convert returns a DataTable unchanged in that case.
		if (!(value instanceof DataTable) || propertyClass.isInstance(value))
		{
			return convert(value, propertyClass);
		}
		
		DataTable table = (DataTable) value;
		
		if (Collection.class.isAssignableFrom(propertyClass))
		{
			// The element class comes from the first type argument: List<Foo> gives Foo, and
			// List<Map<K,V>> gives Map. A raw List, a wildcard or a type variable gives null and
			// throws.
			Class<?> elementClass = genericType instanceof ParameterizedType ? rawClass(((ParameterizedType) genericType).getActualTypeArguments()[0]) : null;
			
			if (elementClass == null)
			{
				throw new DataTableException("Element class of a " + propertyClass.getName() + " property is not known");
			}
			
			// Set properties get a LinkedHashSet that keeps record order, and every other
			// Collection property gets an ArrayList.
			Collection<Object> collection = Set.class.isAssignableFrom(propertyClass) ? new LinkedHashSet<Object>() : new ArrayList<Object>();
			
			for (DataRecord rec : table)
			{
				collection.add(fromRecord(rec, elementClass, setReadOnlyFields));
			}
			
			return collection;
		}
		
		// A single-bean property takes the first record, and an empty table yields null.
		return table.getRecordCount() > 0 ? fromRecord(table.rec(), propertyClass, setReadOnlyFields) : null;
	}
	
	private static Object fromRecord(DataRecord rec, Class<?> beanClass, boolean setReadOnlyFields) throws DataTableException
	{
		if (AggreGateBean.class.isAssignableFrom(beanClass))
		{
			try
			{
				// An AggreGateBean subclass must have a constructor taking a DataRecord.
				// InvocationTargetException is unwrapped so that the constructor's own exception
				// becomes the cause.
				Constructor<?> constructor = beanClass.getDeclaredConstructor(DataRecord.class);
				constructor.setAccessible(true);
				return constructor.newInstance(rec);
			}
			catch (InvocationTargetException ex)
			{
				throw new DataTableException("Cannot create bean of " + beanClass.getName() + ": " + describe(ex.getCause()), ex.getCause());
			}
			catch (Exception ex)
			{
				throw new DataTableException("Cannot create bean of " + beanClass.getName() + ": " + describe(ex), ex);
			}
		}
		
		FormatConverter converter = CONVERTERS.get(beanClass);
		
		if (converter != null)
		{
			return converter.convertToBean(rec);
		}
		
		// The fallback fills the bean from the record's own format.
		return beanFromRecord(rec, beanClass, rec.getFormat(), setReadOnlyFields);
	}
	
	private static Class<?> rawClass(Type type)
	{
		if (type instanceof Class)
		{
			return (Class<?>) type;
		}
		
		if (type instanceof ParameterizedType)
		{
			return rawClass(((ParameterizedType) type).getRawType());
		}
		
		return null;
	}
	
	/**
	 * Converts a simple value to a property class: numbers between number classes and primitives,
	 * anything to text, numbers to dates, text to enum constants.
	 */
	private static Object convert(Object value, Class<?> target)
	{
		// Boxing lets primitive targets match boxed values, so an Integer going to an int setter
		// is returned as it is.
		Class<?> boxed = box(target);
		
		if (boxed.isInstance(value))
		{
			return value;
		}
		
		// Numbers are narrowed or widened through Number's methods. For example, a Long of 300
		// becomes byte 44, and a number going to a Date property is read as epoch milliseconds.
		if (value instanceof Number)
		{
			Number number = (Number) value;
			
			if (boxed == Integer.class)
			{
				return number.intValue();
			}
			if (boxed == Long.class)
			{
				return number.longValue();
			}
			if (boxed == Float.class)
			{
				return number.floatValue();
			}
			if (boxed == Double.class)
			{
				return number.doubleValue();
			}
			if (boxed == Short.class)
			{
				return number.shortValue();
			}
			if (boxed == Byte.class)
			{
				return number.byteValue();
			}
			if (boxed == Date.class)
			{
				return new Date(number.longValue());
			}
		}
		
		// Any value that reaches a String target becomes its toString, so Boolean true becomes
		// "true".
		if (boxed == String.class)
		{
			return value.toString();
		}
		
		// Text must match the enum constant's exact name, and Enum.valueOf throws
		// IllegalArgumentException for any other text.
		if (boxed.isEnum() && value instanceof String)
		{
			return enumValue(boxed, (String) value);
		}
		
		// Combinations not handled above fail here. For example, Integer 1 going to a boolean
		// property throws, and populateBeanFromRecord wraps the error in a DataTableException.
		throw new IllegalArgumentException("Value of class " + value.getClass().getName() + " cannot be converted to " + target.getName());
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object enumValue(Class<?> enumClass, String name)
	{
		return Enum.valueOf((Class<? extends Enum>) enumClass, name);
	}
	
	private static Class<?> box(Class<?> type)
	{
		if (!type.isPrimitive())
		{
			return type;
		}
		if (type == int.class)
		{
			return Integer.class;
		}
		if (type == long.class)
		{
			return Long.class;
		}
		if (type == boolean.class)
		{
			return Boolean.class;
		}
		if (type == float.class)
		{
			return Float.class;
		}
		if (type == double.class)
		{
			return Double.class;
		}
		if (type == short.class)
		{
			return Short.class;
		}
		if (type == byte.class)
		{
			return Byte.class;
		}
		// Once the other seven primitives are excluded, char is the one left for a setter
		// parameter.
		return Character.class;
	}
	
	private static Map<String, PropertyDescriptor> getProperties(Class<?> beanClass) throws DataTableException
	{
		Map<String, PropertyDescriptor> properties = PROPERTIES.get(beanClass);
		
		// Two threads may both introspect the same class. Each builds its own map from the same
		// class, and the last put wins.
		if (properties == null)
		{
			try
			{
				properties = new HashMap<String, PropertyDescriptor>();
				
				// getBeanInfo also reports inherited properties, including "class" from Object.
				for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors())
				{
					properties.put(pd.getName(), pd);
				}
				
				PROPERTIES.put(beanClass, properties);
			}
			catch (IntrospectionException ex)
			{
				throw new DataTableException("Cannot read properties of " + beanClass.getName() + ": " + ex.getMessage(), ex);
			}
		}
		
		return properties;
	}
	
	private static String describe(Throwable ex)
	{
		// Reflection wraps the real error in InvocationTargetException, so the cause is reported
		// instead, and toString is used when the message is null.
		Throwable cause = ex instanceof InvocationTargetException && ex.getCause() != null ? ex.getCause() : ex;
		return cause.getMessage() != null ? cause.getMessage() : cause.toString();
	}
}

/*
 * Keeps a record's values in a map keyed by field name, while the TableFormat decides which names
 * exist, their order and their classes. Every setter looks up the field, converts the value with
 * FieldFormat.convertValue and, unless told not to, runs the field validators. The getters read
 * the map, fill in defaults for fields that joined the format later, and then check or narrow the
 * stored class. A DataTable sets the table back-reference when it adds the record and clears it on
 * removal; cloneFormatFromTable reads that reference.
 */
package com.renretec.aggregate.common.datatable;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.ValidationException;

/**
 * One record of a table: a value for each field of its format, read and written by field name or
 * position. Values are converted to the class of their field when set. A new record holds the
 * default values of its fields. The add methods fill the fields one after another, in field order.
 */
public class DataRecord implements Cloneable
{
	private TableFormat format;
	
	/**
	 * Values keyed by field name. A field missing here, one added to the format after this record
	 * was built, gets its default on its first read.
	 */
	private Map<String, Object> values = new HashMap<String, Object>();
	
	/**
	 * Position of the next field for the add methods. It only ever grows, so setting a value by
	 * name does not move it.
	 */
	private int addIndex;
	
	/**
	 * The table holding the record: set by DataTable.addRecord and cleared to null when the table
	 * removes the record. Only cloneFormatFromTable reads it.
	 */
	private DataTable table;
	
	public DataRecord(TableFormat format)
	{
		// A null format becomes an empty one, so the loop below and later lookups never meet null.
		this.format = format != null ? format : new TableFormat();
		
		for (FieldFormat ff : this.format)
		{
			values.put(ff.getName(), ff.getDefaultValueCopy());
		}
	}
	
	/**
	 * Record whose first fields hold the given values, in field order.
	 */
	public DataRecord(TableFormat format, Object... values)
	{
		this(format);
		
		// Values fill fields 0, 1, 2 and so on in turn. More values than fields throws
		// IllegalStateException from addValue; with a two-field format, the values ("a", 1, true)
		// fail on true.
		for (Object value : values)
		{
			addValue(value);
		}
	}
	
	void setFormat(TableFormat format)
	{
		this.format = format;
	}
	
	/**
	 * Moves the record to another format, keeping the values of fields of the same name when they
	 * convert to the new field's class.
	 */
	void changeFormat(TableFormat newFormat)
	{
		Map<String, Object> newValues = new HashMap<String, Object>();
		
		for (FieldFormat ff : newFormat)
		{
			Object value = ff.getDefaultValueCopy();
			
			// Only fields present by name in the old format carry over. If an old value fails to
			// convert, such as text "abc" going into an integer field, the new field keeps its
			// default. Values of fields the new format drops are discarded.
			if (format.hasField(ff.getName()))
			{
				try
				{
					value = ff.convertValue(getValue(ff.getName()));
				}
				catch (IllegalArgumentException ex)
				{
					// The default stays
				}
			}
			
			newValues.put(ff.getName(), value);
		}
		
		// The format and the map are swapped together at the end, so an exception thrown earlier
		// leaves the record as it was.
		format = newFormat;
		values = newValues;
	}
	
	void setTable(DataTable table)
	{
		this.table = table;
	}
	
	/**
	 * Gives the record its own copy of the format of the table it was added to, so later changes
	 * to either format do not touch the other.
	 */
	public DataRecord cloneFormatFromTable()
	{
		if (table != null)
		{
			// Without a table, the record keeps its current format.
			format = table.getFormat().clone();
		}
		return this;
	}
	
	public TableFormat getFormat()
	{
		return format;
	}
	
	/**
	 * Format of the named field, or null.
	 */
	public FieldFormat getFormat(String name)
	{
		return format.getField(name);
	}
	
	public FieldFormat getFormat(int index)
	{
		return format.getField(index);
	}
	
	public int getFieldCount()
	{
		return format.getFieldCount();
	}
	
	public boolean hasField(String name)
	{
		return format.hasField(name);
	}
	
	private FieldFormat field(String name)
	{
		FieldFormat ff = format.getField(name);
		
		if (ff == null)
		{
			throw new IllegalArgumentException("Field '" + name + "' not found in the record's format: " + format);
		}
		
		return ff;
	}
	
	/**
	 * Sets the value of a field, converted to the field's class and checked by the field's
	 * validators. An unknown field, a value that does not convert or an invalid value throws
	 * IllegalArgumentException.
	 */
	public DataRecord setValue(String name, Object value)
	{
		return setValue(name, value, true);
	}
	
	/**
	 * Sets the value of a field, converted to the field's class; the field's validators check it
	 * only if validate is set.
	 */
	@SuppressWarnings("unchecked")
	public DataRecord setValue(String name, Object value, boolean validate)
	{
		// An unknown name throws here, before anything is stored.
		FieldFormat ff = field(name);
		
		Object converted = ff.convertValue(value);
		
		// A null result skips the validators, so nulls are always accepted here;
		// DataTable.validate is where nullability is checked.
		if (validate && converted != null)
		{
			for (FieldValidator validator : (List<FieldValidator>) ff.getValidators())
			{
				try
				{
					validator.validate(converted);
				}
				catch (ValidationException ex)
				{
					throw new IllegalArgumentException(ex.getMessage(), ex);
				}
			}
		}
		
		values.put(ff.getName(), converted);
		
		return this;
	}
	
	/**
	 * Sets a value, first taking a table's single value for a non-table field and parsing text for
	 * a non-text field.
	 */
	public DataRecord setValueSmart(String name, Object value)
	{
		FieldFormat ff = field(name);
		
		// A table given for a non-table field is replaced by the first field of its first record,
		// or by null if it has no records. For example, a one-record table holding 5, set into an
		// integer field, stores 5.
		if (value instanceof DataTable && ff.getType() != FieldFormat.TABLE_FIELD)
		{
			value = ((DataTable) value).get();
		}
		
		// Text for a non-string field is parsed by the field, so "42" for an integer field becomes
		// 42 before conversion. This step also applies to text taken out of a table by the step
		// above.
		if (value instanceof String && ff.getType() != FieldFormat.STRING_FIELD)
		{
			value = ff.valueFromString((String) value);
		}
		
		return setValue(name, value);
	}
	
	public DataRecord setValue(int index, Object value)
	{
		return setValue(format.getField(index).getName(), value);
	}
	
	private DataRecord addValue(Object value)
	{
		if (addIndex >= format.getFieldCount())
		{
			throw new IllegalStateException("All " + format.getFieldCount() + " fields of the record are already filled");
		}
		
		// The position advances before setValue runs, so a value that fails conversion or
		// validation still uses up its field.
		return setValue(addIndex++, value);
	}
	
	public DataRecord addString(String value)
	{
		return addValue(value);
	}
	
	public DataRecord addInt(Integer value)
	{
		return addValue(value);
	}
	
	public DataRecord addLong(Long value)
	{
		return addValue(value);
	}
	
	public DataRecord addBoolean(Boolean value)
	{
		return addValue(value);
	}
	
	public DataRecord addFloat(Float value)
	{
		return addValue(value);
	}
	
	public DataRecord addDate(Date value)
	{
		return addValue(value);
	}
	
	public DataRecord addColor(Color value)
	{
		return addValue(value);
	}
	
	public DataRecord addDataTable(DataTable value)
	{
		return addValue(value);
	}
	
	/**
	 * Value of the named field. A field added to the format after the record was made holds its
	 * default value.
	 */
	public Object getValue(String name)
	{
		FieldFormat ff = field(name);
		
		// The default is stored, not just returned, so later reads give the same object and
		// changes made to it are kept.
		if (!values.containsKey(name))
		{
			values.put(name, ff.getDefaultValueCopy());
		}
		
		return values.get(name);
	}
	
	public Object getValue(int index)
	{
		return getValue(format.getField(index).getName());
	}
	
	/**
	 * Text form of the value as given by its field format, or null.
	 */
	@SuppressWarnings("unchecked")
	public String getValueAsString(String name)
	{
		return field(name).valueToString(getValue(name));
	}
	
	public String getValueAsString(int index)
	{
		return getValueAsString(format.getField(index).getName());
	}
	
	public String getString(String name)
	{
		Object value = getValue(name);
		// Text values come back as they are; any other value goes through the field's text form.
		return value == null || value instanceof String ? (String) value : getValueAsString(name);
	}
	
	public String getString(int index)
	{
		return getString(format.getField(index).getName());
	}
	
	public Integer getInt(String name)
	{
		Number value = getNumber(name);
		// Other number classes are narrowed with intValue, so a Float 2.7 gives 2.
		return value == null || value instanceof Integer ? (Integer) value : Integer.valueOf(value.intValue());
	}
	
	public Integer getInt(int index)
	{
		return getInt(format.getField(index).getName());
	}
	
	public Long getLong(String name)
	{
		Number value = getNumber(name);
		return value == null || value instanceof Long ? (Long) value : Long.valueOf(value.longValue());
	}
	
	public Float getFloat(String name)
	{
		Number value = getNumber(name);
		return value == null || value instanceof Float ? (Float) value : Float.valueOf(value.floatValue());
	}
	
	public Float getFloat(int index)
	{
		return getFloat(format.getField(index).getName());
	}
	
	private Number getNumber(String name)
	{
		Object value = getValue(name);
		
		// Only the stored class counts: text such as "5" is not parsed and throws
		// IllegalStateException.
		if (value != null && !(value instanceof Number))
		{
			throw new IllegalStateException("Field '" + name + "' holds no number: " + value);
		}
		
		return (Number) value;
	}
	
	public Boolean getBoolean(String name)
	{
		return (Boolean) typed(name, Boolean.class);
	}
	
	public Date getDate(String name)
	{
		return (Date) typed(name, Date.class);
	}
	
	public DataTable getDataTable(String name)
	{
		return (DataTable) typed(name, DataTable.class);
	}
	
	public DataTable getDataTable(int index)
	{
		return getDataTable(format.getField(index).getName());
	}
	
	public Data getData(String name)
	{
		return (Data) typed(name, Data.class);
	}
	
	public Data getData(int index)
	{
		return getData(format.getField(index).getName());
	}
	
	public Color getColor(String name)
	{
		return (Color) typed(name, Color.class);
	}
	
	private Object typed(String name, Class<?> valueClass)
	{
		Object value = getValue(name);
		
		// The check uses isInstance, so subclasses pass; null always passes and is returned as
		// null.
		if (value != null && !valueClass.isInstance(value))
		{
			throw new IllegalStateException("Field '" + name + "' holds no " + valueClass.getSimpleName() + ": " + value);
		}
		
		return value;
	}
	
	/**
	 * One-record table holding this record.
	 */
	public DataTable wrap()
	{
		return new DataTable(this);
	}
	
	/**
	 * Copy with the same format and copies of the values; it belongs to no table.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DataRecord clone()
	{
		try
		{
			// super.clone copies the format reference and the add position. The table and the
			// value map are then replaced, so the copy belongs to no table and has its own values.
			DataRecord clone = (DataRecord) super.clone();
			
			clone.table = null;
			clone.values = new HashMap<String, Object>(values.size());
			
			for (Map.Entry<String, Object> entry : values.entrySet())
			{
				FieldFormat ff = format.getField(entry.getKey());
				// A value whose name is not in the format is kept as it is, without copyValue.
				clone.values.put(entry.getKey(), ff != null ? ff.copyValue(entry.getValue()) : entry.getValue());
			}
			
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Records are equal when their formats are equal and every field holds an equal value.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof DataRecord))
		{
			return false;
		}
		
		DataRecord other = (DataRecord) obj;
		
		// Formats are compared first, so records of different formats are never equal, even when
		// they hold the same values.
		if (!format.equals(other.format))
		{
			return false;
		}
		
		for (FieldFormat ff : format)
		{
			// getValue fills in missing defaults on both sides, so a field added later compares as
			// its default value.
			Object value = getValue(ff.getName());
			Object otherValue = other.getValue(ff.getName());
			
			if (value == null ? otherValue != null : !value.equals(otherValue))
			{
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int hash = 0;
		
		for (FieldFormat ff : format)
		{
			Object value = getValue(ff.getName());
			// Only the values feed the hash, in field order. Equal records have equal values, so
			// they hash alike, and changing a value changes the hash.
			hash = hash * 31 + (value != null ? value.hashCode() : 0);
		}
		
		return hash;
	}
	
	/**
	 * Fields and values as "name=value" pairs.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (FieldFormat ff : format)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			// Each value appears in its field's text form, for example "id=1, name=abc".
			sb.append(ff.getName()).append('=').append(getValueAsString(ff.getName()));
		}
		
		return sb.toString();
	}
}

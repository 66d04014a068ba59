package com.renretec.aggregate.common.datatable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.encoding.Element;
import com.renretec.aggregate.common.datatable.encoding.FormatCache;
import com.renretec.aggregate.common.datatable.validator.FieldValidator;
import com.renretec.aggregate.common.datatable.validator.TableValidator;
import com.renretec.aggregate.common.datatable.validator.ValidationException;

/**
 * A table of records sharing one format. Encoded, a table is its format followed by its records:
 * "<F=format><R=record>...", each record holding one element per field in field order (a nested
 * table as its own encoding, null as the escape followed by '0'). With a format cache in the
 * encoding settings the format element starts with the format's cache ID, and holds only that ID
 * when the settings tell the receiver knows the format.
 */
public class DataTable implements Iterable<DataRecord>, Cloneable
{
	private static final String ELEMENT_FORMAT = "F";
	private static final String ELEMENT_RECORD = "R";
	
	private static final ClassicEncodingSettings VISIBLE = new ClassicEncodingSettings(true);
	
	private TableFormat format;
	
	private List<DataRecord> records = new ArrayList<DataRecord>();
	
	/**
	 * Table with an empty format that allows any number of records.
	 */
	public DataTable()
	{
		this((TableFormat) null);
	}
	
	public DataTable(TableFormat format)
	{
		this.format = format != null ? format : new TableFormat();
	}
	
	/**
	 * Table that, if asked, starts with the minimum number of records of its format, all holding
	 * default values.
	 */
	public DataTable(TableFormat format, boolean createEmptyRecords)
	{
		this(format);
		
		if (createEmptyRecords)
		{
			fixRecords();
		}
	}
	
	/**
	 * Table that starts with the given number of records holding default values.
	 */
	public DataTable(TableFormat format, int emptyRecords)
	{
		this(format);
		
		for (int i = 0; i < emptyRecords; i++)
		{
			addRecord();
		}
	}
	
	/**
	 * Table with one record whose first fields hold the given values.
	 */
	public DataTable(TableFormat format, Object... firstRecordValues)
	{
		this(format);
		addRecord(firstRecordValues);
	}
	
	/**
	 * Table of the record's format holding only that record.
	 */
	public DataTable(DataRecord record)
	{
		this(record.getFormat());
		addRecord(record);
	}
	
	/**
	 * Decodes a table, format included, written by encode().
	 */
	public DataTable(String encoded) throws DataTableException
	{
		this(encoded, VISIBLE);
	}
	
	/**
	 * Decodes a table, format included, written by encode(settings).
	 */
	public DataTable(String encoded, ClassicEncodingSettings settings) throws DataTableException
	{
		decode(null, encoded, settings);
	}
	
	/**
	 * Decodes the records of a table of a known format. A format written in the data is ignored.
	 */
	public DataTable(TableFormat format, String encoded, ClassicEncodingSettings settings) throws DataTableException
	{
		decode(format, encoded, settings);
	}
	
	private void decode(TableFormat knownFormat, String encoded, ClassicEncodingSettings settings) throws DataTableException
	{
		try
		{
			format = knownFormat;
			
			List<Element> elements = Element.parse(encoded, settings);
			
			for (Element el : elements)
			{
				String name = el.getName();
				
				if (ELEMENT_FORMAT.equals(name))
				{
					if (knownFormat == null)
					{
						format = decodeFormat(el.getValueRaw(), settings);
					}
				}
				else if (ELEMENT_RECORD.equals(name))
				{
					if (format == null)
					{
						format = new TableFormat();
					}
					
					decodeRecord(el.getValueRaw(), settings);
				}
				else
				{
					throw new DataTableException("Unknown element '" + el.getRaw() + "' in encoded table");
				}
			}
			
			if (format == null)
			{
				format = new TableFormat();
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new DataTableException("Error decoding table: " + ex.getMessage(), ex);
		}
	}
	
	private static TableFormat decodeFormat(String raw, ClassicEncodingSettings settings)
	{
		int idEnd = 0;
		while (idEnd < raw.length() && Character.isDigit(raw.charAt(idEnd)))
		{
			idEnd++;
		}
		
		FormatCache cache = settings.getFormatCache();
		
		if (idEnd > 0 && idEnd == raw.length())
		{
			TableFormat cached = cache != null ? cache.get(Integer.valueOf(raw)) : null;
			
			if (cached == null)
			{
				throw new IllegalArgumentException("Unknown format ID: " + raw);
			}
			
			return cached;
		}
		
		TableFormat decoded = new TableFormat(raw.substring(idEnd), settings);
		
		if (cache != null && idEnd > 0)
		{
			// A format sent with its ID: later tables may carry the ID alone.
			cache.put(Integer.valueOf(raw.substring(0, idEnd)), decoded);
			return decoded;
		}
		
		return cache != null ? cache.getCachedVersion(decoded) : decoded;
	}
	
	private void decodeRecord(String raw, ClassicEncodingSettings settings)
	{
		List<Element> values = Element.parse(raw, settings);
		
		if (values.size() > format.getFieldCount())
		{
			throw new IllegalArgumentException("Record has " + values.size() + " values but the format has " + format.getFieldCount() + " fields");
		}
		
		DataRecord rec = addRecord();
		
		for (int i = 0; i < values.size(); i++)
		{
			rec.setValue(format.getField(i).getName(), format.getField(i).decodeValue(values.get(i).getRaw(), settings), false);
		}
	}
	
	/**
	 * Encodes the table with visible separators; new DataTable(String) reads it back.
	 */
	public String encode()
	{
		return encode(VISIBLE);
	}
	
	public String encode(ClassicEncodingSettings settings)
	{
		StringBuilder sb = new StringBuilder();
		
		String encodedFormat = format.encode(settings);
		
		FormatCache cache = settings.getFormatCache();
		if (cache != null && format.getFieldCount() > 0)
		{
			Integer id = cache.getId(format);
			if (id == null)
			{
				id = cache.add(format);
			}
			
			Map<Integer, Boolean> known = settings.getKnownTableFormatIds();
			
			if (known != null && Boolean.TRUE.equals(known.get(id)))
			{
				encodedFormat = String.valueOf(id);
			}
			else
			{
				encodedFormat = id + encodedFormat;
				
				if (known != null && !known.containsKey(id))
				{
					known.put(id, false);
				}
			}
		}
		
		Element.append(sb, ELEMENT_FORMAT, encodedFormat, settings);
		
		for (DataRecord rec : records)
		{
			StringBuilder values = new StringBuilder();
			
			for (FieldFormat ff : format)
			{
				Element.append(values, ff.encodeValue(rec.getValue(ff.getName()), settings), settings);
			}
			
			Element.append(sb, ELEMENT_RECORD, values.toString(), settings);
		}
		
		return sb.toString();
	}
	
	public TableFormat getFormat()
	{
		return format;
	}
	
	/**
	 * Replaces the format. Records keep their values for fields of the same name, converted to the
	 * new field classes; other fields get their defaults.
	 */
	public void setFormat(TableFormat format)
	{
		this.format = format != null ? format : new TableFormat();
		
		for (DataRecord rec : records)
		{
			rec.changeFormat(this.format);
		}
	}
	
	/**
	 * Format of the named field, or null.
	 */
	public FieldFormat getFormat(String field)
	{
		return format.getField(field);
	}
	
	public int getFieldCount()
	{
		return format.getFieldCount();
	}
	
	public int getRecordCount()
	{
		return records.size();
	}
	
	public DataRecord getRecord(int index)
	{
		return records.get(index);
	}
	
	/**
	 * The first record, or null if there are none.
	 */
	public DataRecord rec()
	{
		return records.isEmpty() ? null : records.get(0);
	}
	
	/**
	 * Value of the first field of the first record, or null if there are no records.
	 */
	public Object get()
	{
		DataRecord rec = rec();
		return rec != null ? rec.getValue(0) : null;
	}
	
	/**
	 * The records in order, as a read-only list.
	 */
	public List<DataRecord> getRecords()
	{
		return Collections.unmodifiableList(records);
	}
	
	/**
	 * Iterates over the records in order; remove() takes the current record out of the table.
	 */
	@Override
	public Iterator<DataRecord> iterator()
	{
		final Iterator<DataRecord> iterator = records.iterator();
		
		return new Iterator<DataRecord>()
		{
			private DataRecord current;
			
			@Override
			public boolean hasNext()
			{
				return iterator.hasNext();
			}
			
			@Override
			public DataRecord next()
			{
				current = iterator.next();
				return current;
			}
			
			@Override
			public void remove()
			{
				iterator.remove();
				current.setTable(null);
			}
		};
	}
	
	/**
	 * Appends a record holding default values and returns it.
	 */
	public DataRecord addRecord()
	{
		DataRecord rec = new DataRecord(format);
		addRecord(rec);
		return rec;
	}
	
	/**
	 * Appends a record whose first fields hold the given values, in field order.
	 */
	public DataRecord addRecord(Object... values)
	{
		DataRecord rec = new DataRecord(format, values);
		addRecord(rec);
		return rec;
	}
	
	public DataTable addRecord(DataRecord rec)
	{
		return addRecord(records.size(), rec);
	}
	
	public DataTable addRecord(int index, DataRecord rec)
	{
		records.add(index, rec);
		rec.setTable(this);
		return this;
	}
	
	public DataRecord removeRecord(int index)
	{
		DataRecord rec = records.remove(index);
		rec.setTable(null);
		return rec;
	}
	
	/**
	 * Removes every record equal to the given one.
	 */
	public void removeRecords(DataRecord rec)
	{
		Iterator<DataRecord> iterator = records.iterator();
		
		while (iterator.hasNext())
		{
			DataRecord cur = iterator.next();
			
			if (cur.equals(rec))
			{
				iterator.remove();
				cur.setTable(null);
			}
		}
	}
	
	/**
	 * Moves a record of the table to the given position.
	 */
	public void reorderRecord(DataRecord rec, int index)
	{
		int oldIndex = records.indexOf(rec);
		
		if (oldIndex == -1)
		{
			throw new IllegalArgumentException("Record not found in table: " + rec);
		}
		
		records.remove(oldIndex);
		records.add(Math.min(Math.max(index, 0), records.size()), rec);
	}
	
	/**
	 * Appends copies of the records of another table, matching fields by name.
	 */
	public void append(DataTable other)
	{
		for (DataRecord source : other)
		{
			DataRecord rec = addRecord();
			
			for (FieldFormat ff : format)
			{
				if (source.hasField(ff.getName()))
				{
					rec.setValue(ff.getName(), ff.copyValue(ff.convertValue(source.getValue(ff.getName()))), false);
				}
			}
		}
	}
	
	/**
	 * Adds default records up to the minimum and removes the last records above the maximum of
	 * the format.
	 */
	public void fixRecords()
	{
		while (records.size() < format.getMinRecords())
		{
			addRecord();
		}
		
		while (records.size() > format.getMaxRecords())
		{
			removeRecord(records.size() - 1);
		}
	}
	
	/**
	 * The first record whose field holds the given value (compared after conversion to the field's
	 * class), or null.
	 */
	public DataRecord select(String field, Object value)
	{
		return select(new DataTableQuery(new QueryCondition(field, value)));
	}
	
	/**
	 * The first record that meets every condition of the query, or null.
	 */
	public DataRecord select(DataTableQuery query)
	{
		for (DataRecord rec : records)
		{
			if (query.matches(rec))
			{
				return rec;
			}
		}
		
		return null;
	}
	
	/**
	 * Sorts the records by the values of a field. Nulls come first in ascending order; values that
	 * are not comparable are compared by their text form.
	 */
	public void sort(final String field, boolean ascending)
	{
		Comparator<DataRecord> comparator = new Comparator<DataRecord>()
		{
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(DataRecord first, DataRecord second)
			{
				Object v1 = first.getValue(field);
				Object v2 = second.getValue(field);
				
				if (v1 == null || v2 == null)
				{
					return v1 == null ? (v2 == null ? 0 : -1) : 1;
				}
				
				if (v1 instanceof Comparable && v1.getClass().isInstance(v2))
				{
					return ((Comparable) v1).compareTo(v2);
				}
				
				return first.getValueAsString(field).compareTo(second.getValueAsString(field));
			}
		};
		
		Collections.sort(records, ascending ? comparator : Collections.reverseOrder(comparator));
	}
	
	/**
	 * Checks the table against its format: the number of records, non-nullable fields, field
	 * validators and table validators. The first broken rule throws ValidationException.
	 */
	@SuppressWarnings("unchecked")
	public void validate() throws ValidationException
	{
		if (records.size() < format.getMinRecords() || records.size() > format.getMaxRecords())
		{
			throw new ValidationException(MessageFormat.format(Cres.get().getString("dtRecordCountOutOfRange"), records.size(), format.getMinRecords(), format.getMaxRecords()));
		}
		
		for (DataRecord rec : records)
		{
			for (FieldFormat ff : format)
			{
				Object value = rec.getValue(ff.getName());
				
				if (value == null)
				{
					if (!ff.isNullable())
					{
						throw new ValidationException(MessageFormat.format(Cres.get().getString("dtNullValue"), ff.getDescription() != null ? ff.getDescription() : ff.getName()));
					}
					continue;
				}
				
				for (FieldValidator validator : (List<FieldValidator>) ff.getValidators())
				{
					validator.validate(value);
				}
			}
		}
		
		for (TableValidator validator : format.getTableValidators())
		{
			validator.validate(this);
		}
	}
	
	/**
	 * Copy with copies of the records. A mutable format is copied too; an immutable one is shared.
	 */
	@Override
	public DataTable clone()
	{
		try
		{
			DataTable clone = (DataTable) super.clone();
			
			clone.format = format.isImmutable() ? format : format.clone();
			clone.records = new ArrayList<DataRecord>(records.size());
			
			for (DataRecord rec : records)
			{
				DataRecord copy = rec.clone();
				if (rec.getFormat() == format)
				{
					copy.setFormat(clone.format);
				}
				clone.addRecord(copy);
			}
			
			return clone;
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Tables are equal when their formats and their records, in order, are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (!(obj instanceof DataTable))
		{
			return false;
		}
		
		DataTable other = (DataTable) obj;
		
		return format.equals(other.format) && records.equals(other.records);
	}
	
	@Override
	public int hashCode()
	{
		return records.hashCode();
	}
	
	/**
	 * The records as text, one "name=value, ..." group per record in braces.
	 */
	public String dataAsString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (DataRecord rec : records)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append('{').append(rec.toString()).append('}');
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString()
	{
		return dataAsString();
	}
}

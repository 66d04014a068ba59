/*
 * Converts nested tables for a table field. Records, beans and text are turned into tables, and a
 * table is written as its own encoding. Reading builds a new table from that text. Null is marked
 * by whatever the superclass writes for null, and decodeValue checks for that exact string before
 * parsing.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;

/**
 * Format of a nested table field ('T'). A value is encoded as the nested table's own encoding.
 * Records are wrapped into one-record tables and beans converted with toDataTable. The default of
 * a non-nullable field is an empty table.
 */
public class DataTableFieldFormat extends FieldFormat<DataTable>
{
	private static final String EXPAND_INLINE = "1";
	private static final String DO_NOT_EXPAND_INLINE = "0";
	
	public DataTableFieldFormat(String name)
	{
		super(name);
	}
	
	/**
	 * Options of the nested table editor: whether the nested table is shown expanded inside the
	 * cell ("1") or opened on demand ("0").
	 */
	public static String encodeEditorOptions(boolean expandInline)
	{
		// The result is a bare flag, not an element string.
		return expandInline ? EXPAND_INLINE : DO_NOT_EXPAND_INLINE;
	}
	
	@Override
	public char getType()
	{
		return TABLE_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return DataTable.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Data Table";
	}
	
	@Override
	protected DataTable getNotNullDefault()
	{
		// Each call builds a new empty table, so non-nullable fields never share one default
		// instance.
		return new DataTable();
	}
	
	@Override
	protected DataTable convertNotNullValue(Object value)
	{
		if (value instanceof DataRecord)
		{
			return ((DataRecord) value).wrap();
		}
		
		if (value instanceof AggreGateBean)
		{
			return ((AggreGateBean) value).toDataTable();
		}
		
		if (value instanceof String)
		{
			return valueFromString((String) value);
		}
		
		// Any other class is rejected, not converted through toString.
		throw new IllegalArgumentException("Value of class " + value.getClass().getName() + " cannot be put into table field '" + getName() + "'");
	}
	
	@Override
	protected DataTable copyValue(DataTable value)
	{
		// The result is a clone, a different instance from the one passed in; null stays null.
		return value != null ? value.clone() : null;
	}
	
	@Override
	protected String notNullValueToString(DataTable value)
	{
		// This uses the encoding with default settings, whereas encodeValue below uses the
		// caller's settings.
		return value.encode();
	}
	
	@Override
	public DataTable valueFromString(String value)
	{
		try
		{
			return new DataTable(value);
		}
		catch (DataTableException ex)
		{
			// DataTableException is rethrown as IllegalArgumentException, the failure type the
			// other field formats use, with the original kept as the cause.
			throw new IllegalArgumentException("Illegal value of field '" + getName() + "': " + ex.getMessage(), ex);
		}
	}
	
	@Override
	public String encodeValue(Object value, ClassicEncodingSettings settings)
	{
		DataTable table = convertValue(value);
		// Null is handed to the superclass, so the marker matches the string that decodeValue
		// compares against.
		return table != null ? table.encode(settings) : super.encodeValue(null, settings);
	}
	
	@Override
	public DataTable decodeValue(String raw, ClassicEncodingSettings settings)
	{
		if (raw.equals(super.encodeValue(null, settings)))
		{
			return null;
		}
		
		try
		{
			return new DataTable(raw, settings);
		}
		catch (DataTableException ex)
		{
			throw new IllegalArgumentException("Illegal value of field '" + getName() + "': " + ex.getMessage(), ex);
		}
	}
}

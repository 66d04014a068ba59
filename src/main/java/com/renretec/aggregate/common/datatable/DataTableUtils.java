package com.renretec.aggregate.common.datatable;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import com.renretec.aggregate.common.data.Data;

/**
 * Helpers for working with tables.
 */
public class DataTableUtils
{
	/**
	 * Key that tells a record apart from the others of its table: the text form of the key field,
	 * or, with no key field, the record's position.
	 */
	public static String createRecordKeyString(DataRecord rec, int index, String keyField)
	{
		if (keyField != null && rec.hasField(keyField))
		{
			String key = rec.getValueAsString(keyField);
			return key != null ? key : "";
		}
		
		return String.valueOf(index);
	}
	
	/**
	 * Position of the first record whose key field holds the key value (compared as text), or
	 * null if not found or if records are not looked up by key.
	 */
	public static Integer findRowNumber(DataTable table, boolean useKey, String keyField, String keyValue)
	{
		if (!useKey || table == null || keyField == null || !table.getFormat().hasField(keyField))
		{
			return null;
		}
		
		for (int i = 0; i < table.getRecordCount(); i++)
		{
			String value = table.getRecord(i).getValueAsString(keyField);
			
			if (value == null ? keyValue == null : value.equals(keyValue))
			{
				return i;
			}
		}
		
		return null;
	}
	
	/**
	 * One-record table with a field per map entry, in map order, typed after the class of its value
	 * (a null value gives a nullable text field).
	 */
	public static DataTable wrapToTable(Map<String, Object> values)
	{
		TableFormat format = new TableFormat(1, 1);
		
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			FieldFormat ff = FieldFormat.create(entry.getKey(), typeOf(entry.getValue()));
			
			if (entry.getValue() == null)
			{
				ff.setNullable(true);
			}
			
			format.addField(ff);
		}
		
		DataTable table = new DataTable(format);
		DataRecord rec = table.addRecord();
		
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			rec.setValue(entry.getKey(), entry.getValue());
		}
		
		return table;
	}
	
	private static char typeOf(Object value)
	{
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			return FieldFormat.INTEGER_FIELD;
		}
		if (value instanceof Long)
		{
			return FieldFormat.LONG_FIELD;
		}
		if (value instanceof Float)
		{
			return FieldFormat.FLOAT_FIELD;
		}
		if (value instanceof Double)
		{
			return FieldFormat.DOUBLE_FIELD;
		}
		if (value instanceof Boolean)
		{
			return FieldFormat.BOOLEAN_FIELD;
		}
		if (value instanceof Date)
		{
			return FieldFormat.DATE_FIELD;
		}
		if (value instanceof DataTable)
		{
			return FieldFormat.TABLE_FIELD;
		}
		if (value instanceof Color)
		{
			return FieldFormat.COLOR_FIELD;
		}
		if (value instanceof Data || value instanceof byte[])
		{
			return FieldFormat.DATA_FIELD;
		}
		return FieldFormat.STRING_FIELD;
	}
	
	/**
	 * Charset of stored text: UTF-8 if the bytes are valid UTF-8, ISO-8859-1 otherwise.
	 */
	public static Charset detectCharset(byte[] bytes)
	{
		if (bytes == null)
		{
			return StandardCharsets.UTF_8;
		}
		
		try
		{
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		}
		catch (CharacterCodingException ex)
		{
			return StandardCharsets.ISO_8859_1;
		}
	}
}

/*
 * Static helpers around tables with no state of their own: record keys and row lookup by key,
 * wrapping a map into a one-record table, applying a format's value bindings through an Evaluator,
 * and detecting the charset of stored text. processBindings borrows the evaluator's default
 * resolver and always restores its default table and row, so the caller's evaluator is handed back
 * as it was found.
 */
package com.renretec.aggregate.common.datatable;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Reference;

/**
 * Helpers for working with tables.
 */
public class DataTableUtils
{
	private static final String BINDING_SCHEMA_TABLE = "table";
	
	/**
	 * Key that tells a record apart from the others of its table: the text form of the key field,
	 * or, with no key field, the record's position.
	 */
	public static String createRecordKeyString(DataRecord rec, int index, String keyField)
	{
		if (keyField != null && rec.hasField(keyField))
		{
			String key = rec.getValueAsString(keyField);
			// A null key value becomes the empty string, so the result is never null.
			return key != null ? key : "";
		}
		
		// With no key field, or a key field the record lacks, the position is the key: record 3
		// gets "3".
		return String.valueOf(index);
	}
	
	/**
	 * Position of the first record whose key field holds the key value (compared as text), or
	 * null if not found or if records are not looked up by key.
	 */
	public static Integer findRowNumber(DataTable table, boolean useKey, String keyField, String keyValue)
	{
		// Only lookup by key; unlike createRecordKeyString there is no fallback to position.
		if (!useKey || table == null || keyField == null || !table.getFormat().hasField(keyField))
		{
			return null;
		}
		
		for (int i = 0; i < table.getRecordCount(); i++)
		{
			String value = table.getRecord(i).getValueAsString(keyField);
			
			// The match is null-aware: a null keyValue finds the first record whose key text is
			// null.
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
			
			// typeOf gives a string field for null, and the field is made nullable so that it
			// admits the null value set below.
			if (entry.getValue() == null)
			{
				ff.setNullable(true);
			}
			
			format.addField(ff);
		}
		
		DataTable table = new DataTable(format);
		DataRecord rec = table.addRecord();
		
		// Values are set in a second pass because the table and its record can only be created
		// once the format holds every field.
		for (Map.Entry<String, Object> entry : values.entrySet())
		{
			rec.setValue(entry.getKey(), entry.getValue());
		}
		
		return table;
	}
	
	/**
	 * Maps a value's class to a type letter. Short and Byte become integer fields, and anything
	 * else, null included, becomes a string field; for example a Character gives 'S'.
	 */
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
	 * Applies the value bindings of the table's format, with the table as the evaluator's default
	 * table: a binding to a field ("field") sets that field in each record to its expression
	 * evaluated with the record as the default row, and a binding to the whole table ("table/")
	 * copies the records of the resulting table into it. Bindings to properties ("field#enabled",
	 * "var$#hidden", "field#choices"...) concern table editors only and are skipped here. A failing
	 * binding is logged and skipped.
	 */
	public static void processBindings(DataTable table, Evaluator evaluator)
	{
		List<Binding> bindings;
		
		try
		{
			// Reading the bindings can fail on malformed text; then no binding is applied and the
			// table is left untouched.
			bindings = table.getFormat().getBindings();
		}
		catch (IllegalArgumentException ex)
		{
			Log.DATATABLE.warn("Malformed binding in table format: " + ex.getMessage(), ex);
			return;
		}
		
		DefaultReferenceResolver resolver = evaluator.getDefaultResolver();
		// The current table and row are saved so that the finally block can restore them, even
		// when something escapes the catch below.
		DataTable oldTable = resolver.getDefaultTable();
		Integer oldRow = resolver.getDefaultRow();
		
		resolver.setDefaultTable(table);
		
		try
		{
			for (Binding binding : bindings)
			{
				Reference target = binding.getReference();
				
				// Bindings aimed at a property, another context or an entity are not applied to
				// the table here.
				if (target.getProperty() != null || target.getContext() != null || target.getEntity() != null)
				{
					continue;
				}
				
				try
				{
					// Field binding: the expression is evaluated once per record, with that record
					// as the default row, and the result is stored through setValueSmart; 3
					// records mean 3 evaluations.
					if (target.getSchema() == null && target.getField() != null)
					{
						for (int i = 0; i < table.getRecordCount(); i++)
						{
							resolver.setDefaultRow(i);
							table.getRecord(i).setValueSmart(target.getField(), evaluator.evaluate(binding.getExpression()));
						}
					}
					else if (BINDING_SCHEMA_TABLE.equals(target.getSchema()) && target.getField() == null)
					{
						// Whole-table binding: the row is cleared so the expression sees the table
						// without a current record. A non-null result is replicated into the
						// table, read-only and non-replicated fields included, with records added
						// or removed to match.
						resolver.setDefaultRow(null);
						DataTable value = evaluator.evaluateToDataTable(binding.getExpression());
						if (value != null)
						{
							DataTableReplication.copy(value, table, true, true);
						}
					}
				}
				catch (Exception ex)
				{
					// One failing binding does not stop the others. Bindings run in list order, so
					// later ones see the values written by earlier ones.
					Log.DATATABLE.warn("Error processing binding '" + binding + "': " + ex.getMessage(), ex);
				}
			}
		}
		finally
		{
			resolver.setDefaultTable(oldTable);
			resolver.setDefaultRow(oldRow);
		}
	}
	
	/**
	 * Charset of stored text: UTF-8 if the bytes are valid UTF-8, ISO-8859-1 otherwise.
	 */
	public static Charset detectCharset(byte[] bytes)
	{
		// Null input reports UTF-8 without decoding anything.
		if (bytes == null)
		{
			return StandardCharsets.UTF_8;
		}
		
		try
		{
			// The strict decoder reports malformed or unmappable input instead of replacing it, so
			// any failure means the bytes are not UTF-8. ISO-8859-1 maps every byte, so it is
			// always a usable answer, and pure ASCII passes as UTF-8.
			StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes));
			return StandardCharsets.UTF_8;
		}
		catch (CharacterCodingException ex)
		{
			return StandardCharsets.ISO_8859_1;
		}
	}
}

/*
 * Converts long integers for a table field from numbers, dates, booleans and text, and writes them
 * as decimal text. The static helper builds the option string of the period editor.
 */
package com.renretec.aggregate.common.datatable.field;

import java.util.Date;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a long integer field ('L'). Numbers of other classes and dates (as milliseconds) are
 * converted, text is parsed. Long fields holding periods use the "period" editor.
 */
public class LongFieldFormat extends FieldFormat<Long>
{
	public LongFieldFormat(String name)
	{
		super(name);
	}
	
	/**
	 * Options of the period editor: the smallest and the largest time unit offered, as unit indexes
	 * separated by a space (for example "0 4").
	 */
	public static String encodePeriodEditorOptions(int minUnit, int maxUnit)
	{
		// Units 0 and 4 give "0 4". The indexes are written as given, and their order is not
		// checked.
		return minUnit + " " + maxUnit;
	}
	
	@Override
	public char getType()
	{
		return LONG_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Long.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Long";
	}
	
	@Override
	protected Long getNotNullDefault()
	{
		return 0L;
	}
	
	@Override
	protected Long convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			return Long.valueOf(((Number) value).longValue());
		}
		
		if (value instanceof Date)
		{
			// A date becomes its epoch milliseconds, the same number DateFieldFormat accepts back.
			return Long.valueOf(((Date) value).getTime());
		}
		
		if (value instanceof Boolean)
		{
			// Booleans map straight to 1 or 0 here, without going through the text parser.
			return ((Boolean) value).booleanValue() ? 1L : 0L;
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Long value)
	{
		return value.toString();
	}
	
	@Override
	public Long valueFromString(String value)
	{
		try
		{
			// The text is trimmed and must be a decimal whole number within long range. Otherwise
			// the failure names the field.
			return Long.valueOf(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'", ex);
		}
	}
}

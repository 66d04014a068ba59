/*
 * Converts integers for a table field. Numbers go through intValue, booleans become 1 or 0, and
 * other values are parsed from their trimmed decimal text.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of an integer field ('I'). Numbers of other classes are converted, text is parsed.
 */
public class IntFieldFormat extends FieldFormat<Integer>
{
	public IntFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return INTEGER_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Integer.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Integer";
	}
	
	@Override
	protected Integer getNotNullDefault()
	{
		return 0;
	}
	
	@Override
	protected Integer convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			// intValue drops the fraction, so 3.9 gives 3 and -3.9 gives -3.
			return Integer.valueOf(((Number) value).intValue());
		}
		
		if (value instanceof Boolean)
		{
			return valueFromString(((Boolean) value).booleanValue() ? "1" : "0");
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Integer value)
	{
		return value.toString();
	}
	
	@Override
	public Integer valueFromString(String value)
	{
		try
		{
			// After trimming, the text must be a whole decimal number within int range. "42 "
			// parses, but "4.2" and "3000000000" throw.
			return Integer.valueOf(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'", ex);
		}
	}
}

/*
 * Converts doubles for a table field. Numbers go through doubleValue, booleans become 1 or 0, and
 * anything else is parsed from its trimmed text with Double.valueOf.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a double field ('E'). Numbers of other classes are converted, text is parsed.
 */
public class DoubleFieldFormat extends FieldFormat<Double>
{
	public DoubleFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return DOUBLE_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Double.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Double";
	}
	
	@Override
	protected Double getNotNullDefault()
	{
		return 0d;
	}
	
	@Override
	protected Double convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			return Double.valueOf(((Number) value).doubleValue());
		}
		
		if (value instanceof Boolean)
		{
			// A boolean goes through the text parser as "1" or "0", so true gives 1.0 and false
			// gives 0.0.
			return valueFromString(((Boolean) value).booleanValue() ? "1" : "0");
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Double value)
	{
		return value.toString();
	}
	
	@Override
	public Double valueFromString(String value)
	{
		try
		{
			// Double.valueOf also accepts forms such as "NaN", "Infinity" and "1e3". A failure
			// becomes an IllegalArgumentException that names the field.
			return Double.valueOf(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'", ex);
		}
	}
}

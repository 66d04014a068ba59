/*
 * Converts floats for a table field. Numbers go through floatValue, booleans become 1 or 0, and
 * other values are parsed from their trimmed text.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a float field ('F'). Numbers of other classes are converted, text is parsed.
 */
public class FloatFieldFormat extends FieldFormat<Float>
{
	public FloatFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return FLOAT_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Float.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Float";
	}
	
	@Override
	protected Float getNotNullDefault()
	{
		return 0f;
	}
	
	@Override
	protected Float convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			// floatValue rounds to the nearest float. A double such as 0.1 is kept only to float
			// precision, and values beyond the float range become infinity.
			return Float.valueOf(((Number) value).floatValue());
		}
		
		if (value instanceof Boolean)
		{
			return valueFromString(((Boolean) value).booleanValue() ? "1" : "0");
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Float value)
	{
		return value.toString();
	}
	
	@Override
	public Float valueFromString(String value)
	{
		try
		{
			// Trimming lets " 2.5 " parse. A parse failure is reported as an
			// IllegalArgumentException with the field name.
			return Float.valueOf(value.trim());
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'", ex);
		}
	}
}

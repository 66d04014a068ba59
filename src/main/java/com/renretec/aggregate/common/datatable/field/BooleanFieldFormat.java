/*
 * Turns booleans to and from text for a table field. Values are converted by their class, text is
 * parsed ignoring case and surrounding spaces, and values are written back as "true" or "false".
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a boolean field ('B'). Text "1"/"0" and "true"/"false" are accepted; numbers are true
 * when not zero.
 */
public class BooleanFieldFormat extends FieldFormat<Boolean>
{
	public BooleanFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return BOOLEAN_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Boolean.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Boolean";
	}
	
	@Override
	protected Boolean getNotNullDefault()
	{
		return Boolean.FALSE;
	}
	
	@Override
	protected Boolean convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			// Any non-zero number is true, so 0.5 and -1 both give true and only zero gives false.
			return ((Number) value).doubleValue() != 0;
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected String notNullValueToString(Boolean value)
	{
		return value.toString();
	}
	
	@Override
	public Boolean valueFromString(String value)
	{
		String text = value.trim();
		
		// Matching is exact apart from trimming and case: "TRUE" and " 0 " are accepted, but "01"
		// and "yes" are not.
		if ("1".equals(text) || "true".equalsIgnoreCase(text))
		{
			return Boolean.TRUE;
		}
		
		if ("0".equals(text) || "false".equalsIgnoreCase(text))
		{
			return Boolean.FALSE;
		}
		
		throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'");
	}
}

/*
 * Checks one record against a field-equals-value condition: matches requires the field, converts
 * the stored value through that record's field format, then compares it with the record's value. A
 * null converted value matches only a null record value.
 */
package com.renretec.aggregate.common.datatable;

/**
 * Condition of a table query: the field must hold a value equal to the given one, after the value
 * is converted to the class of the field.
 */
public class QueryCondition
{
	private final String field;
	private final Object value;
	
	public QueryCondition(String field, Object value)
	{
		this.field = field;
		this.value = value;
	}
	
	/**
	 * False for records without the field and for values that do not convert to its class.
	 */
	boolean matches(DataRecord rec)
	{
		if (!rec.hasField(field))
		{
			return false;
		}
		
		Object expected;
		
		try
		{
			// The conversion is redone on every call, so one condition can be tested against
			// records whose formats for the field differ.
			expected = rec.getFormat(field).convertValue(value);
		}
		catch (IllegalArgumentException ex)
		{
			return false;
		}
		
		Object actual = rec.getValue(field);
		
		return expected == null ? actual == null : expected.equals(actual);
	}
}

/*
 * Checks that a field value lies within inclusive bounds. validate picks a measured quantity by
 * the value's class and passes it to within. within compares through BigDecimal, so integer and
 * floating values can be compared with each other. Values of other classes, and null, pass without
 * a check.
 */
package com.renretec.aggregate.common.datatable.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Keeps a value between a minimum and a maximum, both inclusive. Numbers are compared by value,
 * text by its length, data blocks by their size in bytes and tables by their record count.
 */
public class LimitsValidator implements FieldValidator
{
	private final Number min;
	private final Number max;
	
	public LimitsValidator(Number min, Number max)
	{
		this.min = min;
		this.max = max;
	}
	
	public Number getMin()
	{
		return min;
	}
	
	public Number getMax()
	{
		return max;
	}
	
	@Override
	public void validate(Object value) throws ValidationException
	{
		if (value instanceof String)
		{
			int length = ((String) value).length();
			if (!within(length))
			{
				throw new ValidationException(MessageFormat.format(Cres.get().getString("dtLengthOutOfRange"), length, min, max));
			}
		}
		else if (value instanceof DataTable)
		{
			int count = ((DataTable) value).getRecordCount();
			if (!within(count))
			{
				throw new ValidationException(MessageFormat.format(Cres.get().getString("dtValueOutOfRange"), count, min, max));
			}
		}
		else if (value instanceof Data)
		{
			byte[] data = ((Data) value).getData();
			// A block that has no byte array is not checked.
			if (data != null && !within(data.length))
			{
				throw new ValidationException(MessageFormat.format(Cres.get().getString("dtLengthOutOfRange"), data.length, min, max));
			}
		}
		else if (value instanceof Number)
		{
			if (!within((Number) value))
			{
				throw new ValidationException(MessageFormat.format(Cres.get().getString("dtValueOutOfRange"), value, min, max));
			}
		}
	}
	
	private boolean within(Number value)
	{
		// Both bounds are inclusive. With min 1 and max 10, a five-character string passes and an
		// empty one fails.
		BigDecimal decimal = toDecimal(value);
		return decimal.compareTo(toDecimal(min)) >= 0 && decimal.compareTo(toDecimal(max)) <= 0;
	}
	
	private static BigDecimal toDecimal(Number number)
	{
		// Floating values go through new BigDecimal(double), which keeps the exact binary value.
		// All other numbers are taken by longValue.
		if (number instanceof Double || number instanceof Float)
		{
			return new BigDecimal(number.doubleValue());
		}
		return BigDecimal.valueOf(number.longValue());
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof LimitsValidator))
		{
			return false;
		}
		LimitsValidator other = (LimitsValidator) obj;
		// Bounds are compared numerically, so limits given as Integer 5 and Long 5 count as equal.
		return toDecimal(min).compareTo(toDecimal(other.min)) == 0 && toDecimal(max).compareTo(toDecimal(other.max)) == 0;
	}
	
	@Override
	public int hashCode()
	{
		// Equal limits have equal double values, so numerically equal bounds of different classes
		// also share a hash code.
		return Double.hashCode(min.doubleValue()) * 31 + Double.hashCode(max.doubleValue());
	}
	
	@Override
	public String toString()
	{
		return "LimitsValidator [" + min + " .. " + max + "]";
	}
}

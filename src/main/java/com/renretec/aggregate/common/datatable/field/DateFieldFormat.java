/*
 * Converts dates for a table field between Date objects, text and epoch milliseconds. Reading
 * tries the fixed pattern first and falls back to a plain millisecond count, so both "1970-01-01
 * 00:00:00.000" and "0" give the epoch.
 */
package com.renretec.aggregate.common.datatable.field;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * Format of a date field ('D'). Dates are written in UTC as "yyyy-MM-dd HH:mm:ss.SSS"; numbers are
 * taken as milliseconds since the epoch. The default of a non-nullable date is the epoch.
 */
public class DateFieldFormat extends FieldFormat<Date>
{
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public DateFieldFormat(String name)
	{
		super(name);
	}
	
	@Override
	public char getType()
	{
		return DATE_FIELD;
	}
	
	@Override
	protected Class<?> getFieldClass()
	{
		return Date.class;
	}
	
	@Override
	public String getTypeName()
	{
		return "Date";
	}
	
	@Override
	protected Date getNotNullDefault()
	{
		return new Date(0);
	}
	
	@Override
	protected Date convertNotNullValue(Object value)
	{
		if (value instanceof Number)
		{
			return new Date(((Number) value).longValue());
		}
		
		return valueFromString(value.toString());
	}
	
	@Override
	protected Date copyValue(Date value)
	{
		// A new Date with the same time is returned because Date is mutable.
		return value != null ? new Date(value.getTime()) : null;
	}
	
	@Override
	protected String notNullValueToString(Date value)
	{
		// A new formatter is built for each call because SimpleDateFormat is not safe to share
		// between threads.
		return createFormat().format(value);
	}
	
	@Override
	public Date valueFromString(String value)
	{
		try
		{
			return createFormat().parse(value.trim());
		}
		catch (ParseException ex)
		{
			try
			{
				// This is the fallback for plain numbers, so "86400000" gives one day after the
				// epoch. If it fails too, the pattern's ParseException is kept as the cause.
				return new Date(Long.parseLong(value.trim()));
			}
			catch (NumberFormatException ex1)
			{
				throw new IllegalArgumentException("Illegal value '" + value + "' of field '" + getName() + "'", ex);
			}
		}
	}
	
	private static SimpleDateFormat createFormat()
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range parts, such as month 13, instead of rolling them
		// over.
		format.setLenient(false);
		return format;
	}
}

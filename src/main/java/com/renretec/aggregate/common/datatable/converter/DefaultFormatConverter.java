/*
 * Maps beans of one class to records of one fixed format and back by handing both directions to
 * DataTableConversion. The converter keeps only the class and format it was built with.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converts beans of a class to records of a format by matching bean properties to fields of the
 * same name, read-only fields included.
 */
public class DefaultFormatConverter implements FormatConverter
{
	private final Class<?> valueClass;
	private final TableFormat format;
	
	public DefaultFormatConverter(Class<?> valueClass, TableFormat format)
	{
		this.valueClass = valueClass;
		this.format = format;
	}
	
	@Override
	public Class<?> getValueClass()
	{
		return valueClass;
	}
	
	@Override
	public TableFormat getFormat()
	{
		return format;
	}
	
	@Override
	public DataRecord convertToRecord(Object value) throws DataTableException
	{
		// Both directions use the format given at construction; the boolean flags are passed to
		// DataTableConversion unchanged.
		return DataTableConversion.beanToRecord(value, format, true, false);
	}
	
	@Override
	public Object convertToBean(DataRecord record) throws DataTableException
	{
		// The record is turned into a bean of valueClass using the same format object as
		// convertToRecord.
		return DataTableConversion.beanFromRecord(record, valueClass, format, true);
	}
}

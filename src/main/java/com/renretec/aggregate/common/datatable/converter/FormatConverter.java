/*
 * Contract for a two-way mapping between objects of getValueClass and records of getFormat; both
 * conversions report failure as DataTableException.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converts objects of one class to records of one format and back. Registered converters are used
 * by DataTableConversion for bean properties, and list elements, of their class.
 */
public interface FormatConverter
{
	Class<?> getValueClass();
	
	TableFormat getFormat();
	
	DataRecord convertToRecord(Object value) throws DataTableException;
	
	Object convertToBean(DataRecord record) throws DataTableException;
}

/*
 * Base class that ties a bean's properties to a table format. The constructors fill the properties
 * from a record through DataTableConversion, and toDataRecord reads them back into a new record of
 * the same format. Conversion errors are rethrown as unchecked exceptions, so subclass
 * constructors and callers need no throws clauses.
 */
package com.renretec.aggregate.common.datatable;

/**
 * Base of beans that have a table format of their own. The properties of a subclass match the
 * fields of its format by name; a bean converts to a one-record table of that format and is built
 * back from such a record.
 */
public abstract class AggreGateBean
{
	/**
	 * Set once and used in both directions, so the bean is always read from and written to the
	 * same format.
	 */
	private final TableFormat format;
	
	/**
	 * Creates the bean with its properties holding the default values of the format's fields (a
	 * table field with a default table gives an empty list).
	 */
	protected AggreGateBean(TableFormat format)
	{
		this(format, new DataRecord(format));
	}
	
	/**
	 * Creates the bean with its properties read from the record, read-only fields included. A
	 * record that does not convert throws IllegalArgumentException.
	 */
	protected AggreGateBean(TableFormat format, DataRecord data)
	{
		this.format = format;
		
		try
		{
			DataTableConversion.populateBeanFromRecord(this, data, format, true);
		}
		catch (DataTableException ex)
		{
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * A record of the bean's format holding its properties. A property that does not convert
	 * throws IllegalStateException.
	 */
	public DataRecord toDataRecord()
	{
		try
		{
			return DataTableConversion.beanToRecord(this, format, true, false);
		}
		catch (DataTableException ex)
		{
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}
	
	public DataTable toDataTable()
	{
		// Each call builds a fresh record from the current property values, so later changes to
		// the bean do not reach a table returned earlier.
		return toDataRecord().wrap();
	}
}

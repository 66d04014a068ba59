/*
 * Holds a fixed type and title with a mutable parameter table, which subclasses edit in place
 * through getParameters().rec(). Subclass constructors pass the caller's table through toFormat
 * first, so the stored table always has the subclass format and at least one record before any
 * setter runs.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * A command of a given type (the client's name for what to do, e.g. "showEventLog"), with a title
 * and a table of parameters. The subclasses of action.command keep their parameters in a
 * one-record table of their own format and read and write them through that table, so what
 * getParameters returns is always the command's complete state.
 */
public class GenericActionCommand implements ActionCommand
{
	private final String type;
	
	private final String title;
	
	/**
	 * Stored as given, not copied; changes made through getParameters() change the command itself.
	 */
	private final DataTable parameters;
	
	public GenericActionCommand(String type, String title, DataTable parameters)
	{
		this.type = type;
		this.title = title;
		this.parameters = parameters;
	}
	
	public String getType()
	{
		return type;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	public DataTable getParameters()
	{
		return parameters;
	}
	
	/**
	 * A one-record table of the format holding the defaults, overwritten by the values of the
	 * same-named fields of the first record of the given table (which may have fewer or other
	 * fields, e.g. a trimmed copy of the format). Nested tables are kept as they are.
	 */
	protected static DataTable toFormat(DataTable parameters, TableFormat format)
	{
		DataTable result = new DataTable(format, true);
		
		// Guarantees a record for rec() below and for the subclass setters, even when the format's
		// defaults provide none.
		if (result.getRecordCount() == 0)
		{
			result.addRecord();
		}
		
		// With null or empty input nothing is copied, and the result keeps the default values.
		if (parameters != null && parameters.getRecordCount() > 0)
		{
			DataTableReplication.copyRecord(parameters.rec(), result.rec());
		}
		
		return result;
	}
	
	@Override
	public String toString()
	{
		// For example, type "editData" with title "Log" prints: editData 'Log': followed by the
		// table's text.
		return type + " '" + title + "': " + parameters;
	}
}

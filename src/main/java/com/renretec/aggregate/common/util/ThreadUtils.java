/*
 * Turns a stack trace into a data table with one string field, using a shared format built once
 * when the class loads.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Helpers for showing the state of threads.
 */
public class ThreadUtils
{
	private static final String FIELD_LOCATION = "location";
	
	private static final TableFormat STACK_TRACE_FORMAT = new TableFormat();
	
	static
	{
		// The field name and the format descriptor both come from FIELD_LOCATION, so the name used
		// in setValue always matches the format.
		STACK_TRACE_FORMAT.addField("<" + FIELD_LOCATION + "><S><D=" + Cres.get().getString("location") + ">");
	}
	
	/**
	 * A table with one record per stack frame, innermost first, each holding the frame as
	 * StackTraceElement.toString() writes it. A null trace gives an empty table.
	 */
	public static DataTable createStackTraceTable(StackTraceElement[] elements)
	{
		DataTable table = new DataTable(STACK_TRACE_FORMAT);
		
		if (elements != null)
		{
			for (StackTraceElement element : elements)
			{
				table.addRecord().setValue(FIELD_LOCATION, element.toString());
			}
		}
		
		return table;
	}
}

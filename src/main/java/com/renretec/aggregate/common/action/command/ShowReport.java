/*
 * Defines the two-field parameter format of the "showReport" command and fills it in one step. The
 * report bytes are wrapped in Data, and the location is given as a table, or null when none is
 * passed.
 */
package com.renretec.aggregate.common.action.command;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;

/**
 * Command "showReport": opens a window showing a generated report ("reportData", the report
 * document), at a window location.
 */
public class ShowReport extends GenericActionCommand
{
	private static final String TYPE = "showReport";
	
	private static final String CF_REPORT_DATA = "reportData";
	private static final String CF_LOCATION = "location";
	
	public static final TableFormat CFT_SHOW_REPORT = new TableFormat(1, 1);
	
	static
	{
		CFT_SHOW_REPORT.addField("<" + CF_REPORT_DATA + "><A><F=N>");
		CFT_SHOW_REPORT.addField("<" + CF_LOCATION + "><T><F=N>");
	}
	
	public ShowReport(String title, byte[] reportData, WindowLocation location)
	{
		// Values are passed in the order in which the static block adds the fields, so reordering
		// the addField calls would put the report bytes and the location into the wrong fields.
		super(TYPE, title, new DataTable(CFT_SHOW_REPORT, new Data(reportData), location != null ? location.toDataTable() : null));
	}
}

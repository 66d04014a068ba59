/*
 * Pairs each to-table conversion with a from-table one, so both ends of the initAction and
 * stepAction exchange use the same layouts. The readers return null instead of failing on a null,
 * empty or differently formatted table. ActionUtils relies on this to detect a finished action.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converts what the context functions "initAction" and "stepAction" exchange with the client into
 * tables and back:
 * <ul>
 * <li>an action ID is a one-record table with the string field "actionId" (its text form);</li>
 * <li>a command is a one-record table with "type", "title" and the "parameters" table; no command
 * (the action is finished) is null;</li>
 * <li>a response is the table the client answered with (an empty table, or none, for no data).</li>
 * </ul>
 */
public class ProtocolHandler
{
	private static final String FIELD_ACTION_ID = "actionId";
	
	private static final String FIELD_TYPE = "type";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_PARAMETERS = "parameters";
	
	/**
	 * One string field, "actionId", shared by actionIdToDataTable and actionIdFromDataTable.
	 */
	private static final TableFormat ACTION_ID_FORMAT = new TableFormat(1, 1, "<" + FIELD_ACTION_ID + "><S>");
	
	private static final TableFormat ACTION_COMMAND_FORMAT = new TableFormat(1, 1);
	
	/**
	 * The fields are added in this order because actionCommandToDataTable passes type, title and
	 * parameters by position; reordering them would put values into the wrong fields.
	 */
	static
	{
		ACTION_COMMAND_FORMAT.addField("<" + FIELD_TYPE + "><S>");
		ACTION_COMMAND_FORMAT.addField("<" + FIELD_TITLE + "><S><F=N>");
		ACTION_COMMAND_FORMAT.addField("<" + FIELD_PARAMETERS + "><T><F=N>");
	}
	
	private ProtocolHandler()
	{
	}
	
	public static DataTable actionIdToDataTable(ActionIdentifier actionId)
	{
		// A null ID still produces a record, holding a null value, which actionIdFromDataTable
		// reads back as null.
		return new DataTable(ACTION_ID_FORMAT, actionId != null ? actionId.toString() : null);
	}
	
	/**
	 * @return null when the table holds no action ID
	 */
	public static ActionIdentifier actionIdFromDataTable(DataTable table)
	{
		// Checking for the field first makes a table of another format give null, rather than
		// calling getString with a field the table lacks.
		if (table == null || table.getRecordCount() == 0 || !table.getFormat().hasField(FIELD_ACTION_ID))
		{
			return null;
		}
		
		String id = table.rec().getString(FIELD_ACTION_ID);
		
		// A present but null value also gives null, since ActionIdentifier rejects null.
		return id != null ? new ActionIdentifier(id) : null;
	}
	
	/**
	 * @return null for no command
	 */
	public static DataTable actionCommandToDataTable(GenericActionCommand command)
	{
		if (command == null)
		{
			return null;
		}
		
		// Builds one record holding type, title and the command's parameter table, in the field
		// order set up in the static block.
		return new DataTable(ACTION_COMMAND_FORMAT, command.getType(), command.getTitle(), command.getParameters());
	}
	
	/**
	 * @return null for a null or empty table (no command)
	 */
	public static GenericActionCommand actionCommandFromDataTable(DataTable table)
	{
		// A table without a "type" field is not treated as a command; title and parameters are
		// read even when they are null.
		if (table == null || table.getRecordCount() == 0 || !table.getFormat().hasField(FIELD_TYPE))
		{
			return null;
		}
		
		DataRecord rec = table.rec();
		
		return new GenericActionCommand(rec.getString(FIELD_TYPE), rec.getString(FIELD_TITLE), rec.getDataTable(FIELD_PARAMETERS));
	}
	
	/**
	 * An empty table stands for no response data.
	 */
	public static DataTable actionResponseToDataTable(GenericActionResponse response)
	{
		// Never returns null: a missing response, or one built with null parameters, becomes a new
		// empty table.
		return response != null && response.getParameters() != null ? response.getParameters() : new DataTable();
	}
	
	/**
	 * A null table, or one without fields and records, gives a response without data.
	 */
	public static GenericActionResponse actionResponseFromDataTable(DataTable table)
	{
		// Only a table with neither fields nor records counts as empty; a table with fields but no
		// records is kept as data. A response with null parameters therefore survives the round
		// trip through actionResponseToDataTable unchanged.
		boolean empty = table == null || (table.getFieldCount() == 0 && table.getRecordCount() == 0);
		
		return new GenericActionResponse(empty ? null : table);
	}
}

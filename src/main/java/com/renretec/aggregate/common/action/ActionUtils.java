/*
 * Packs the arguments of an action start or step into a table of the input format the context
 * itself declares for "initAction" or "stepAction". It then calls that function as the given
 * caller and unpacks the reply through ProtocolHandler. A caller runs initAction once, then calls
 * stepAction in a loop with the returned ID and each command's response, until it returns null.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Runs actions of a server context the way a client does, through its "initAction" and
 * "stepAction" functions, and builds action inputs.
 */
public class ActionUtils
{
	/**
	 * These names must match the function and field definitions the server context publishes,
	 * because the parameter records are filled by field name.
	 */
	private static final String F_INIT_ACTION = "initAction";
	private static final String F_STEP_ACTION = "stepAction";
	
	private static final String FIELD_ACTION_NAME = "actionName";
	private static final String FIELD_INITIAL_PARAMETERS = "initialParameters";
	private static final String FIELD_INPUT_DATA = "inputData";
	private static final String FIELD_EXECUTION_MODE = "executionMode";
	private static final String FIELD_ACTION_ID = "actionId";
	private static final String FIELD_ACTION_RESPONSE = "actionResponse";
	private static final String FIELD_ACTION_COMMAND = "actionCommand";
	
	/**
	 * Field of the drag-and-drop input holding the path of the dropped context.
	 */
	private static final String FIELD_DND_SOURCE_CONTEXT = "sourceContext";
	
	/**
	 * Format of the single-field table that createDndActionParameters builds.
	 */
	private static final TableFormat DND_ACTION_PARAMETERS_FORMAT = new TableFormat(1, 1, "<" + FIELD_DND_SOURCE_CONTEXT + "><S>");
	
	private ActionUtils()
	{
	}
	
	/**
	 * Starts the named action of the context for the caller.
	 * 
	 * @param inputData
	 *          data the action is run for (null for none)
	 * @return the ID to step the action with
	 */
	public static ActionIdentifier initAction(ServerContext con, String actionName, ServerActionInput input, DataTable inputData, ActionExecutionMode mode, CallerController caller)
			throws ContextException
	{
		// Takes the input format from the context's own function definition, so the record has the
		// fields the function expects. functionDefinition throws a ContextException when the
		// context lacks the function.
		DataTable parameters = new DataTable(functionDefinition(con, F_INIT_ACTION).getInputFormat());
		DataRecord rec = parameters.addRecord();
		rec.setValue(FIELD_ACTION_NAME, actionName);
		// A null input sends null initial parameters rather than an empty table.
		rec.setValue(FIELD_INITIAL_PARAMETERS, input != null ? input.getData() : null);
		rec.setValue(FIELD_INPUT_DATA, inputData);
		// Only the numeric code is sent; a null mode makes this line throw a NullPointerException.
		rec.setValue(FIELD_EXECUTION_MODE, mode.getCode());
		
		DataTable result = con.callFunction(F_INIT_ACTION, caller, parameters);
		
		// Null when the reply carries no action ID.
		return ProtocolHandler.actionIdFromDataTable(result);
	}
	
	/**
	 * Passes the response to the last command (null on the first step) to the action and returns
	 * its next command, or null when the action is finished.
	 */
	public static GenericActionCommand stepAction(ServerContext con, ActionIdentifier actionId, GenericActionResponse response, CallerController caller) throws ContextException
	{
		DataTable parameters = new DataTable(functionDefinition(con, F_STEP_ACTION).getInputFormat());
		DataRecord rec = parameters.addRecord();
		// Sends the text form; ActionIdentifier equality rests on that text, so an identifier
		// rebuilt from it equals the original.
		rec.setValue(FIELD_ACTION_ID, actionId.toString());
		// A null response, or one without data, is sent as an empty table.
		rec.setValue(FIELD_ACTION_RESPONSE, ProtocolHandler.actionResponseToDataTable(response));
		
		DataTable result = con.callFunction(F_STEP_ACTION, caller, parameters);
		
		// A null or record-less reply means the action has finished, so no command is built.
		if (result == null || result.getRecordCount() == 0)
		{
			return null;
		}
		
		// The command is nested as a table in the "actionCommand" field of the first record.
		// ProtocolHandler returns null when that table is null, empty or has no type field.
		return ProtocolHandler.actionCommandFromDataTable(result.rec().getDataTable(FIELD_ACTION_COMMAND));
	}
	
	/**
	 * Input of an action started as if the context had been dragged and dropped onto the action's
	 * context: one record whose "sourceContext" field holds the context's path.
	 */
	public static DataTable createDndActionParameters(Context con)
	{
		// The path is the only value, so it fills the "sourceContext" field of the table's record.
		return new DataTable(DND_ACTION_PARAMETERS_FORMAT, con.getPath());
	}
	
	private static FunctionDefinition functionDefinition(ServerContext con, String name) throws ContextException
	{
		FunctionDefinition def = con.getFunctionDefinition(name);
		
		if (def == null)
		{
			// The message is the resource text for conFuncNotAvail followed directly by the
			// function name.
			throw new ContextException(Cres.get().getString("conFuncNotAvail") + name);
		}
		
		return def;
	}
}

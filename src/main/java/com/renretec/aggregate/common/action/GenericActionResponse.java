/*
 * Wraps the client's answer table unchanged; ProtocolHandler maps an empty table to a null table
 * here, and back again.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * The client's answer to the last command of a running action: the table it produced (edited
 * properties, a selection, a dialog's result), or null when the command gives nothing back.
 */
public class GenericActionResponse
{
	/**
	 * Null means the response carries no data.
	 */
	private final DataTable parameters;
	
	public GenericActionResponse(DataTable parameters)
	{
		this.parameters = parameters;
	}
	
	public DataTable getParameters()
	{
		return parameters;
	}
	
	@Override
	public String toString()
	{
		return "response: " + parameters;
	}
}

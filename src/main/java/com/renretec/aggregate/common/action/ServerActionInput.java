/*
 * Holds an input table that is never null, built from an optional one.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Input an action is started with: a table of initial parameters (for example the context dropped
 * onto the action's context, see ActionUtils.createDndActionParameters). Without one the input is
 * an empty table, never null.
 */
public class ServerActionInput
{
	private final DataTable data;
	
	public ServerActionInput()
	{
		this(null);
	}
	
	public ServerActionInput(DataTable data)
	{
		// Replacing null with a new empty table lets getData and toString be used without null
		// checks.
		this.data = data != null ? data : new DataTable();
	}
	
	public DataTable getData()
	{
		return data;
	}
	
	@Override
	public String toString()
	{
		return data.toString();
	}
}

/*
 * Immutable record of one action run by a client, holding the time, the context mask, the action
 * name and its input table, all set once in the constructor. The getters return the stored
 * references, so changing the returned Date or table changes the item itself.
 */
package com.renretec.aggregate.common.data;

import java.util.Date;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * One action run by a client: when, on which contexts (mask), which action and with what input.
 */
public class ActionHistoryItem
{
	private final Date time;
	
	private final String mask;
	
	private final String action;
	
	private final DataTable input;
	
	public ActionHistoryItem(Date time, String mask, String action, DataTable input)
	{
		this.time = time;
		this.mask = mask;
		this.action = action;
		this.input = input;
	}
	
	public Date getTime()
	{
		return time;
	}
	
	public String getMask()
	{
		return mask;
	}
	
	public String getAction()
	{
		return action;
	}
	
	/**
	 * Input of the action, or null.
	 */
	public DataTable getInput()
	{
		return input;
	}
}

/*
 * Abstract listener that narrows the context's "updated" events down to one variable and hands
 * that variable's new value to handleUpdate in a subclass. The listener code given at construction
 * is returned unchanged by getListenerCode.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Listener of the "updated" event of a context that passes on only the updates of one variable,
 * with the variable's new value.
 */
public abstract class VariableUpdateListener extends DefaultContextEventListener
{
	private final String variable;
	
	private final Integer listenerCode;
	
	public VariableUpdateListener(String variable, Integer listenerCode)
	{
		this.variable = variable;
		this.listenerCode = listenerCode;
	}
	
	@Override
	public Integer getListenerCode()
	{
		return listenerCode;
	}
	
	/**
	 * Takes "updated" events whose "variable" field names this listener's variable and passes
	 * them on with the "value" field.
	 */
	@Override
	public void handle(Event event) throws EventHandlingException
	{
		// Drops events with another name, and "updated" events with no data or no records, so the
		// rec() calls below always have a record to read.
		if (!AbstractContext.E_UPDATED.equals(event.getName()) || event.getData() == null || event.getData().getRecordCount() == 0)
		{
			return;
		}
		
		// The variable name must not be null, since equals is called on it; an event whose
		// variable field is null then simply fails the match.
		if (!variable.equals(event.getData().rec().getString(AbstractContext.EF_UPDATED_VARIABLE)))
		{
			return;
		}
		
		handleUpdate(event, event.getData().rec().getDataTable(AbstractContext.EF_UPDATED_VALUE));
	}
	
	public abstract void handleUpdate(Event event, DataTable value) throws EventHandlingException;
}

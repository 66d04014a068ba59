package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Writes the value of a variable whose definition it is set on, instead of the context's
 * setV&lt;name&gt; method or default setter.
 */
public interface VariableSetter
{
	/**
	 * @return true when the value was handled; false lets the context store it with its default
	 *         setter
	 */
	boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException;
}

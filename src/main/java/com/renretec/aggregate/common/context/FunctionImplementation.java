package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Implements a function whose definition it is set on, instead of the context's callF&lt;name&gt;
 * method.
 */
public interface FunctionImplementation
{
	/**
	 * @return the output, or null for none
	 */
	DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException;
}

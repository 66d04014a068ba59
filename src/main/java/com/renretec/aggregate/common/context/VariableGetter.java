/*
 * Callback set on a variable definition that returns the variable's value as a table, given the
 * context, the definition, the caller and the request.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Reads the value of a variable whose definition it is set on, instead of the context's
 * getV&lt;name&gt; method or default getter.
 */
public interface VariableGetter
{
	DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException;
}

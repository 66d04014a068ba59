/*
 * The one operation a server script implements: execute receives the environment and parameters
 * from its caller and reports failure by throwing ScriptException.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;

/**
 * A server script: Java code run with an environment (the context it belongs to and the caller)
 * and a parameters table, returning a table (or null).
 */
public interface Script
{
  DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException;
}

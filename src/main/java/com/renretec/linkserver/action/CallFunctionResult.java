/*
 * Holds the two tables given at construction without changing them and exposes them through
 * getters. toString prints both.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Result of a call-function action: the input the function was called with (as typed by the user
 * when a parameters dialog was shown) and the table it returned (an empty table of the function's
 * output format when it returned none).
 */
public class CallFunctionResult implements ActionResult
{
  private final DataTable input;
  private final DataTable output;
  
  public CallFunctionResult(DataTable input, DataTable output)
  {
    this.input = input;
    this.output = output;
  }
  
  public DataTable getInput()
  {
    return input;
  }
  
  public DataTable getOutput()
  {
    return output;
  }
  
  @Override
  public String toString()
  {
    // For example, the output reads "input: " followed by the input table, then ", output: " and
    // the output table.
    return "input: " + input + ", output: " + output;
  }
}

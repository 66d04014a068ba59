/*
 * Evaluates a fixed, ordered list of expressions against one parameters record and joins the
 * nonempty results into a single command string. The constructor copies the command list, so later
 * changes to the caller's list do not affect it. The format is kept for callers and is not used by
 * parameterize.
 */
package com.renretec.linkserver.parameterization;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a record of parameters into a list of device commands. It has a parameters format and
 * command expressions, evaluated in order over the parameters record (its fields are referenced
 * as {name}); each result is one command.
 */
public class Parameterizer
{
  /**
   * Joins the commands: the two characters backslash and 'n', as CCM scripts expect.
   */
  private static final String COMMAND_DELIMITER = "\\n";
  
  private final TableFormat format;
  private final List<Expression> commands;
  
  public Parameterizer(TableFormat format, List<Expression> commands)
  {
    this.format = format;
    this.commands = new ArrayList<Expression>(commands);
  }
  
  /**
   * Format of the parameters record.
   */
  public TableFormat getFormat()
  {
    return format;
  }
  
  /**
   * The commands for the given parameters, joined by COMMAND_DELIMITER. A command evaluating to
   * null or empty text is left out.
   */
  public String parameterize(DataRecord parameters) throws ParameterizerException, SyntaxErrorException
  {
    // The evaluator runs over a wrapped clone of the record, not over the caller's record itself.
    Evaluator evaluator = new Evaluator(parameters.clone().wrap());
    
    StringBuilder sb = new StringBuilder();
    
    for (Expression command : commands)
    {
      String text;
      try
      {
        text = evaluator.evaluateToString(command);
      }
      catch (EvaluationException ex)
      {
        // The first command that fails ends the call, and the message names that command's text.
        throw new ParameterizerException("Error evaluating command '" + command.getText() + "': " + ex.getMessage(), ex);
      }
      
      if (text == null || text.length() == 0)
      {
        continue;
      }
      
      // For example, results "A", "" and "B" give A, backslash, n, B. With no commands, or only
      // empty results, the result is empty text.
      if (sb.length() > 0)
      {
        sb.append(COMMAND_DELIMITER);
      }
      sb.append(text);
    }
    
    return sb.toString();
  }
}

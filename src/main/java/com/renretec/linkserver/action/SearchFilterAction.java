/*
 * Runs once per start: it asks for the filter through the processor and then tests each visible
 * child against it. It either sends the matches as a ShowSystemTree command or shows a
 * nothing-found message. It always returns null, so it hands nothing back to a redirecting action.
 */
package com.renretec.linkserver.action;

import java.util.ArrayList;
import java.util.List;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;

/**
 * Search and filter of a container: asks for a text (found in the name or description, case
 * ignored) and a condition (an expression evaluated on each child), then shows the visible children
 * of the defining context meeting both (an empty text or condition is met by all) in a system tree.
 */
public class SearchFilterAction extends ServerAction
{
  private static final String FIELD_TEXT = "text";
  private static final String FIELD_EXPRESSION = "expression";
  
  /**
   * Built once in the static block and shared by every run, while each run makes a fresh table
   * from it.
   */
  private static final TableFormat FILTER_FORMAT = new TableFormat(1, 1);
  
  static
  {
    FILTER_FORMAT.addField("<" + FIELD_TEXT + "><S><D=" + Cres.get().getString("text") + ">");
    FILTER_FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression>");
  }
  
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    Context container = getDefiningContext();
    
    String title = getActionDefinition().getDescription() + " - " + container.getDescription();
    
    // Null means the user cancelled, which ends the action without searching.
    DataTable filter = getProcessor().editData(title, new DataTable(FILTER_FORMAT, true), "cm_system_tree", null, null);
    
    if (filter == null)
    {
      return null;
    }
    
    String text = filter.rec().getString(FIELD_TEXT);
    String expression = filter.rec().getString(FIELD_EXPRESSION);
    
    // Lowercased once here, and contains lowercases each name and description, so the comparison
    // ignores case. A null text becomes empty, which disables the text test.
    String lowerText = text != null ? text.toLowerCase() : "";
    
    List<Context> found = new ArrayList<Context>();
    
    for (Object child : container.getVisibleChildren(getCallerController()))
    {
      Context con = (Context) child;
      
      // A child passes the text test if either its name or its description contains the text. For
      // example, Pump matches a child named pump2.
      if (lowerText.length() > 0 && !contains(con.getName(), lowerText) && !contains(con.getDescription(), lowerText))
      {
        continue;
      }
      
      if (expression != null && expression.length() > 0)
      {
        try
        {
          // A new evaluator for each child makes that child the context the expression is
          // evaluated against.
          Evaluator evaluator = new Evaluator(Server.getContextManager(), con, null, getCallerController());
          
          if (!evaluator.evaluateToBoolean(new Expression(expression)))
          {
            continue;
          }
        }
        catch (SyntaxErrorException | EvaluationException ex)
        {
          // A single bad expression or a failed evaluation ends the whole search with a
          // ContextException.
          throw new ContextException(ex.getMessage(), ex);
        }
      }
      
      found.add(con);
    }
    
    if (found.isEmpty())
    {
      // Only the message is shown, and no tree is sent.
      getProcessor().showMessage(title, Lsres.get().getString("ecNothingFound"));
      return null;
    }
    
    // The array keeps the order in which getVisibleChildren returned the children.
    getProcessor().send(new ShowSystemTree(title, found.toArray(new Context[found.size()])));
    
    return null;
  }
  
  private static boolean contains(String value, String lowerText)
  {
    // A null name or description never matches.
    return value != null && value.toLowerCase().contains(lowerText);
  }
}

/*
 * Holds one connection-status rule made of a descriptive comment, an expression that decides
 * whether the rule applies, and an expression that gives the online state. FORMAT lays out these
 * three string fields as a table, and the getters and setters expose them. isEnabled and isOnline
 * parse the stored text and evaluate it with the Evaluator the caller supplies, and they wrap any
 * failure with the comment so the failing rule can be identified.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

public class ConnectionStatusExpression
{

  /**
   * The enabled field defaults to the text "true", so a rule with no enabled expression of its own
   * is treated as applying.
   */
  public static final TableFormat FORMAT = new TableFormat()
  {
    {
      addField(FieldFormat.create(VF_COMMENT, 'S', Lres.get().getString("statusExpressionComment")).setEditor("expression"));
      addField('S', VF_ENABLED_EXPRESSION, Lres.get().getString("enabledExpressionExpression"), "true");
      addField('S', VF_STATUS_EXPRESSION, Lres.get().getString("statusExpressionExpression"));
    }
  };

  /**
   * These are compile-time constants, so the FORMAT initializer above their declarations already
   * sees their values.
   */
  protected static final String VF_COMMENT = "comment";
  protected static final String VF_ENABLED_EXPRESSION = "enabledExpression";
  protected static final String VF_STATUS_EXPRESSION = "statusExpression";

  private String comment;
  private String enabledExpression;
  private String statusExpression;

  public boolean isEnabled(Evaluator evaluator) throws ConnectionStatusEvaluationException
  {
    try
    {
      Boolean result = evaluator.evaluateToBooleanOrNull(new Expression(enabledExpression));
      // A null result counts as enabled
      return result == null ? true : result;
    } catch (Exception ex)
    {
      // Any exception from parsing or evaluating is wrapped here, and the comment names the rule;
      // an unset comment shows as "null".
      throw new ConnectionStatusEvaluationException("Unable to evaluate enabled expression " + comment, 
          ex);
    }
  }

  public Boolean isOnline(Evaluator evaluator) throws ConnectionStatusEvaluationException
  {
    try
    {
      // Unlike isEnabled, a null result is passed through unchanged, leaving the caller to decide
      // what an undetermined status means.
      return evaluator.evaluateToBooleanOrNull(new Expression(statusExpression));
    } catch (Exception ex)
    {
      throw new ConnectionStatusEvaluationException("Unable to evaluate connection status expression " + comment, 
          ex);
    }
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String commentString)
  {
    this.comment = commentString;
  }

  public String getStatusExpression()
  {
    return statusExpression;
  }

  public void setStatusExpression(String expressionString)
  {
    this.statusExpression = expressionString;
  }

  public String getEnabledExpression()
  {
    return enabledExpression;
  }

  public void setEnabledExpression(String enabledExpressionString)
  {
    this.enabledExpression = enabledExpressionString;
  }
}

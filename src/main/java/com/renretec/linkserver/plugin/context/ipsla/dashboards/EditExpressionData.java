/*
 * Dashboard element that shows the table an expression yields for one user. buildActionCommand
 * asks the subclass for the expression, wraps it in describe when a format is set, and turns it
 * into an edit-data command with the element's title, icon and refresh period.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.dashboards.AbstractDataTableElementBuilder;

/**
 * Dashboard element showing the table that an expression, built per user, gives. When a format is set, the
 * columns of the table that the format names take the format's descriptions (the table is passed through
 * "describe"), so that query results show the texts of the query's result format.
 */
public abstract class EditExpressionData extends AbstractDataTableElementBuilder
{
  private final String iconId;
  
  private TableFormat format;
  
  public EditExpressionData(String title, String iconId)
  {
    super(title, iconId);
    this.iconId = iconId;
  }
  
  public void setFormat(TableFormat format)
  {
    this.format = format;
  }
  
  /**
   * The expression giving the table shown to this user, before its columns are described.
   */
  protected abstract String constructExpression(String username);
  
  /**
   * The table expression with the descriptions of the format's fields.
   */
  protected String describe(String expression)
  {
    // With no format, or a format with no fields, the expression is returned unchanged.
    if (format == null || format.getFieldCount() == 0)
    {
      return expression;
    }
    StringBuilder res = new StringBuilder("describe(").append(expression);
    for (FieldFormat ff : format.getFields())
    {
      // For fields a and b described as It's and B, the result is describe(expr, 'a', 'It\'s',
      // 'b', 'B'). Field names are not escaped; descriptions are.
      res.append(", '").append(ff.getName()).append("', '").append(quote(ff.getDescription())).append("'");
    }
    return res.append(")").toString();
  }
  
  private static String quote(String text)
  {
    // Backslashes are doubled before quotes are escaped, so the backslash a quote gains is not
    // doubled again. A null description becomes an empty string.
    return text == null ? "" : text.replace("\\", "\\\\").replace("'", "\\'");
  }
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    return new EditData(getTitle(), iconId, describe(constructExpression(username)), Long.valueOf(REFRESH_PERIOD));
  }
}

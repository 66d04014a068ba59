/*
 * The simplest data-table builder: the expression fixed at construction is returned for every
 * user, and the username is ignored.
 */
package com.renretec.linkserver.plugin.context.dashboards;

/**
 * Element builder showing a data table evaluated from an expression that is the same for every
 * user.
 */
public class DataTableElementBuilder extends AbstractDataTableElementBuilder
{
  private final String expression;
  
  public DataTableElementBuilder(String expression, String title, String iconId)
  {
    super(title, iconId);
    this.expression = expression;
  }
  
  @Override
  protected String constructExpression(String username)
  {
    return expression;
  }
}

/*
 * Base for dashboard elements that show an editable data table. Subclasses supply only the
 * expression for a given user. buildActionCommand wraps that expression in an EditData command
 * with the builder's title, its icon, and a refresh period of 60000 ms (one minute).
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;

/**
 * Element builder showing a data table evaluated from an expression built per user (refreshed
 * every minute), with an icon.
 */
public abstract class AbstractDataTableElementBuilder extends DashboardElementBuilder
{
  /**
   * Refresh period of the data, in milliseconds.
   */
  public static final long REFRESH_PERIOD = 60000L;
  
  private final String iconId;
  
  public AbstractDataTableElementBuilder(String title, String iconId)
  {
    super(title);
    this.iconId = iconId;
  }
  
  /**
   * The expression giving the table shown to this user.
   */
  protected abstract String constructExpression(String username);
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    // This never returns null, so DashboardElementBuilder.build always makes an element from these
    // builders.
    return new EditData(getTitle(), iconId, constructExpression(username), Long.valueOf(REFRESH_PERIOD));
  }
}

/*
 * Wraps one ready-made command. Its title becomes the builder's title, and the same command object
 * is returned for every user, so all elements built from it share that one instance.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.GenericActionCommand;

/**
 * Element builder for a command that is the same for every user.
 */
public class DefaultDashboardElementBuilder extends DashboardElementBuilder
{
  private final GenericActionCommand command;
  
  public DefaultDashboardElementBuilder(GenericActionCommand command)
  {
    // The command must not be null, since its title is read here.
    super(command.getTitle());
    this.command = command;
  }
  
  @Override
  protected GenericActionCommand buildActionCommand(String username)
  {
    return command;
  }
}

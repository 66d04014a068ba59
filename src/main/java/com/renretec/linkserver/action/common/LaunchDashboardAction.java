package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.context.Context;

/**
 * Server action that provides a dashboard context.
 */
public interface LaunchDashboardAction
{
  /**
   * Context of the dashboard this action provides.
   */
  public Context getDashboardContext();
}

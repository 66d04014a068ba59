package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.device.DeviceContext;

/**
 * Creates the monitoring entity of one tool for one device.
 */
public interface ToolBuilder
{
  /**
   * Returns the context that holds the new entity, or null when there was nothing to create (the entity exists
   * already).
   */
  Context create(DeviceContext aDeviceContext, CallerController aCallerController) throws MonitoringEntityCreationError;
}

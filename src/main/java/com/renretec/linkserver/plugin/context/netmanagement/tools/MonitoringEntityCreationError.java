/*
 * A checked exception thrown by ToolBuilder.create. ToolSpecificationRegistry.createEntities
 * catches it, logs it and reports its message in that tool's result row.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

/**
 * A monitoring tool could not create its entity (query, alert, variable...) for a device.
 */
public class MonitoringEntityCreationError extends Exception
{
  public MonitoringEntityCreationError(String message, Throwable cause)
  {
    super(message, cause);
  }
}

/*
 * Serves as the abstract AggreGateBean base for alert triggers. Subclasses pass in their table
 * format and, optionally, a stored record to load from, and they expose the mask, level and
 * message that alert handling reads.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Common base of the triggers that raise an alert: each watches the contexts matching its mask.
 * A non-empty trigger message replaces the alert's own message.
 */
public abstract class AlertTrigger extends AggreGateBean
{
  protected AlertTrigger(TableFormat format)
  {
    super(format);
  }
  
  protected AlertTrigger(TableFormat format, DataRecord data)
  {
    super(format, data);
  }
  
  public abstract String getMask();
  
  public abstract int getLevel();
  
  public abstract String getMessage();
}

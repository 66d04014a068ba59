/*
 * Subclasses choose the table and format. The first constructor reads the row through
 * IpSlaCachingProxy.getRecord, which throws a ContextException when the device lacks that row. The
 * second constructor wraps a record the caller already holds.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Base of the beans holding one row of an IP SLA table of a device: the row of one test, read through the
 * proxy by the test's index, or taken from a record already loaded.
 */
public abstract class IpSlaBean extends AggreGateBean
{
  protected IpSlaBean(IpSlaCachingProxy proxy, Context deviceContext, int index, String table, TableFormat format) throws ContextException
  {
    super(format, proxy.getRecord(deviceContext, table, index, format));
  }
  
  protected IpSlaBean(TableFormat format, DataRecord data)
  {
    super(format, data);
  }
}

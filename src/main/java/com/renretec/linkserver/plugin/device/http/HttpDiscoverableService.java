/*
 * Checks one host with one settings record during discovery. It sends up to triesCount HTTP
 * monitor requests, each with the given timeout, and returns the settings as the result of the
 * first request that succeeds.
 */
package com.renretec.linkserver.plugin.device.http;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.linkserver.plugin.MultiSettingsDiscoverableService;

import java.util.Collections;
import java.util.List;

/**
 * Discovers web servers: a host is found with the first set of settings whose request the server
 * answers successfully.
 */
public class HttpDiscoverableService extends MultiSettingsDiscoverableService
{
  public HttpDiscoverableService(DataTable connectionProperties)
  {
    super(connectionProperties);
  }
  
  @Override
  public List<DiscoveryResultItem> checkAndReturnConnectionPropertiesIfSuccessfulOrNullOtherwise(DiscoverableServiceDefinition definition, String address,
      long timeout, int triesCount, DataRecord connectionProperties)
  {
    // At least one attempt is always made: triesCount 3 allows three requests, and 0 or less
    // allows one.
    for (int i = 0; i < Math.max(triesCount, 1); i++)
    {
      if (HttpMonitor.create(address, connectionProperties, timeout).execute().isSuccess())
      {
        return Collections.singletonList(new DiscoveryResultItem(definition, connectionProperties));
      }
    }
    // Null tells the caller that these settings failed on every try.
    return null;
  }
}

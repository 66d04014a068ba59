/*
 * Keeps discovery providers keyed by name in a concurrent sorted map, so drivers can register
 * while others read without locking, and getProviders lists them in name order.
 */
package com.renretec.linkserver.util;

import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The server's device discovery manager, held by the server for its whole run. It keeps the
 * discovery providers that the device drivers register when they start, one by name.
 */
public class DiscoveryManager {
  private final Map<String, AbstractDiscoveryProvider> providers = new ConcurrentSkipListMap<String, AbstractDiscoveryProvider>();

  /**
   * A provider of the same name registered before (by a driver started again) is replaced.
   */
  public void addProvider(AbstractDiscoveryProvider provider) {
    providers.put(provider.getName(), provider);
  }

  public List<AbstractDiscoveryProvider> getProviders() {
    // Returns a new list on each call; changing it leaves the registry as it is.
    return new ArrayList<AbstractDiscoveryProvider>(providers.values());
  }
}

/*
 * Keeps registered executors keyed by descriptor and accepts only ThreadPoolExecutor instances, so
 * their statistics can be read later. Registration and reading both synchronize on the map.
 * Readers get a snapshot, so a caller iterating the result never sees a concurrent registration.
 * Registering the same descriptor again replaces the earlier pool but keeps the descriptor's
 * original position in the order.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Registry of the server's thread pools, listed with their statistics in the root context's
 * "pools" variable.
 */
public class ThreadPoolManager {

  /**
   * Order is the order in which descriptors were first registered; the map itself is the lock for
   * every access.
   */
  private final Map<ThreadPoolDescriptor, ThreadPoolExecutor> pools = new LinkedHashMap<ThreadPoolDescriptor, ThreadPoolExecutor>();

  /**
   * Registers a pool under its descriptor. Only a ThreadPoolExecutor reports the statistics the
   * registry is read for, so any other executor is logged and left out.
   */
  public void registerPool(ThreadPoolDescriptor descriptor, ExecutorService pool) {
    if (!(pool instanceof ThreadPoolExecutor)) {
      Log.CORE.warn("Thread pool '" + descriptor.getDescription() + "' is not a ThreadPoolExecutor and is not registered: " + pool);
      return;
    }

    synchronized (pools) {
      pools.put(descriptor, (ThreadPoolExecutor) pool);
    }
  }

  /**
   * A copy of the registered pools in registration order.
   */
  public Map<ThreadPoolDescriptor, ThreadPoolExecutor> getPools() {
    synchronized (pools) {
      // The copy is taken under the lock and then wrapped, so later registrations never show up in
      // a map already returned.
      return Collections.unmodifiableMap(new LinkedHashMap<ThreadPoolDescriptor, ThreadPoolExecutor>(pools));
    }
  }
}

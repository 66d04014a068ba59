/*
 * Base for discovery definitions of IP-host services. It keeps the provider, name, description,
 * default timeout and default retries, and passes the connection options to the parent class.
 * Subclasses, such as the anonymous one in HttpServiceDefinition, only have to supply
 * createServiceInstance; every other value here is fixed at construction.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

/**
 * A service that discovery looks for on IP hosts: its id and description, the connection options
 * to try and the timeout and number of tries a check uses unless told otherwise. Subclasses create
 * the service instances that do the checks.
 */
public abstract class DiscoverableIpServiceDefinition extends DiscoverableServiceDefinition
{
  private final DiscoveryProvider discoveryProvider;
  private final String name;
  private final String description;
  private final long defaultTimeout;
  private final int defaultRetries;
  
  /**
   * @param discoveryProvider
   *          the provider the service belongs to, or null
   * @param defaultTimeout
   *          milliseconds a check waits for the host by default
   * @param defaultRetries
   *          tries a check makes by default
   */
  public DiscoverableIpServiceDefinition(DiscoveryProvider discoveryProvider, String name, String description, DataTable connectionOptions,
      long defaultTimeout, int defaultRetries)
  {
    // The connection options are handed to the parent class, which this class does not otherwise
    // touch.
    super(connectionOptions);
    this.discoveryProvider = discoveryProvider;
    this.name = name;
    this.description = description;
    this.defaultTimeout = defaultTimeout;
    this.defaultRetries = defaultRetries;
  }
  
  public DiscoveryProvider getDiscoveryProvider()
  {
    return discoveryProvider;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public long getDefaultTimeout()
  {
    return defaultTimeout;
  }
  
  public int getDefaultRetries()
  {
    return defaultRetries;
  }
  
  @Override
  public String toString()
  {
    // Falls back on the name when there is no description. String.valueOf prints a null name as
    // "null" instead of throwing.
    return description != null ? description : String.valueOf(name);
  }
}

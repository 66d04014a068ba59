/*
 * Holds the fixed set of IP host service definitions, filled once by the static block and only
 * read after that. Callers list them with getServiceDefinitions, or look one up by the name each
 * definition reports.
 */
package com.renretec.linkserver.plugin.device.ip.services;

import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.device.http.HttpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.generic.tcp.GenericTcpServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.ping.PingServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.radius.RadiusServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The services an IP host device can run, by name, in the order the device shows them. Each
 * device gets its own service instances from these shared definitions.
 */
public final class ServiceDefinitionRepository
{
  /**
   * LinkedHashMap keeps the registration order of the static block, which getServiceDefinitions
   * returns.
   */
  private static final Map<String, ServiceDefinition<Service>> DEFINITIONS = new LinkedHashMap<String, ServiceDefinition<Service>>();
  
  static
  {
    register(new PingServiceDefinition());
    register(new GenericTcpServiceDefinition());
    register(new HttpServiceDefinition());
    register(new RadiusServiceDefinition());
    register(new SnmpServiceDefinition());
  }
  
  private ServiceDefinitionRepository()
  {
  }
  
  @SuppressWarnings("unchecked")
  private static void register(ServiceDefinition definition)
  {
    // Keyed by getName(). A second definition with an existing name replaces the first but keeps
    // the first one's place in the order.
    DEFINITIONS.put(definition.getName(), definition);
  }
  
  public static List<ServiceDefinition<Service>> getServiceDefinitions()
  {
    // An unmodifiable snapshot copy, so callers cannot change the registry through it.
    return Collections.unmodifiableList(new LinkedList<ServiceDefinition<Service>>(DEFINITIONS.values()));
  }
  
  /**
   * The definition of that name.
   * 
   * @throws IllegalArgumentException
   *           if there is none
   */
  public static ServiceDefinition<Service> getServiceDefinition(String name)
  {
    ServiceDefinition<Service> definition = DEFINITIONS.get(name);
    
    // Unknown names, including null, fail here instead of returning null.
    if (definition == null)
    {
      throw new IllegalArgumentException("Unknown IP host service: " + name);
    }
    
    return definition;
  }
}

/*
 * Provides discovery for IP hosts, taking everything service-specific from
 * ServiceDefinitionRepository. The service list and the discovery setting variables are built by
 * asking each definition in the repository and skipping any that return null. configureService
 * forwards to the definition looked up by name. createDevice reuses the parent's device creation
 * and then writes the discovered address into the new device's connectionProperties variable.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class IpHostDiscoveryProvider extends AbstractDiscoveryProvider
{
  /**
   * Both constructors only pass their arguments to AbstractDiscoveryProvider.
   */
  public IpHostDiscoveryProvider(DeviceDriver driver) {
		super(driver);
	}
  
 
  public IpHostDiscoveryProvider(String name, String description, String driver)
  {
    super(name, description, driver);
  }

  public List<DiscoverableServiceDefinition> getAvailableServices()
  {
    // A fresh list is built on each call, in repository order, holding only the definitions that
    // produced a discoverable form.
    List<DiscoverableServiceDefinition> list = new LinkedList<DiscoverableServiceDefinition>();

    for (ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions())
    {
      DiscoverableServiceDefinition sd = each.createDiscoverableServiceDefinition(this);
      
      if (sd != null)
        list.add(sd);
    }
    
    return list;
  }

  public Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions()
  {
    // Definitions without a default discovery setting variable return null and are left out.
    Collection<VariableDefinition> definitions = new LinkedList<VariableDefinition>();

    for (ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions())
    {
      VariableDefinition v = each.getDefaultDiscoverySettingsVariable();
      
      if (v != null)
        definitions.add(v);
    }
    
    return definitions;
  }
  

  public void configureService(String serviceName, boolean enable, DeviceContext deviceContext, DataTable parameters, 
      CallerController callerController) throws ContextException
  {
    // Enabling or disabling is done entirely by the named definition, with the parameters and
    // caller passed through unchanged.
    ServiceDefinitionRepository.getServiceDefinition(serviceName).setEnabledInContext(enable, deviceContext,
        parameters, callerController);
  }

  @Override
  public DeviceContext createDevice(String username, String deviceName, String descriptionString, String address, 
      CallerController caller) throws ContextException
  {
    // The parent creates the device first, because the variable write below needs the context it
    // returns.
    DeviceContext dc = super.createDevice(username, deviceName, descriptionString, address, caller);
    
    // Store the discovered address as the device's connection properties
    dc.setVariable("connectionProperties", caller, new Object[] { address });
    
    return dc;
  }
}

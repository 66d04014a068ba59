/*
 * Answers the "discover" function by scanning an address range and driving the discovery
 * providers. setupMyself registers the function, whose implementation hands its single parameter
 * record to discover. start publishes each provider's settings variables and loads its stored
 * settings before the base start runs. discover turns the first and last addresses into 32-bit
 * numbers with toNumber, walks every number between them, turns each back into dotted text with
 * toAddress and asks every service of every provider.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryResultItem;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.plugin.device.ip.DiscoverableIpServiceDefinition;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * The root's "discovery" context: the discovery settings variables of the providers registered
 * with the server's DiscoveryManager, and the "discover" function. It checks each address of an
 * IPv4 range for every service of each provider, and makes a device of the provider's driver for
 * each address where any service answered, with the services found switched on.
 */
public class DiscoveryContext extends BaseServerContext
{
  public static final String CTX_DISCOVERY = "discovery";
  
  public static final String F_DISCOVER = "discover";
  
  /**
   * Input of "discover": the first and last address of the range, the timeout and tries handed to
   * each service check, and the owner passed to deviceContextPath and createDevice.
   */
  private static final TableFormat FIFT_DISCOVER = new TableFormat(1, 1);
  /**
   * Output of "discover": one row per service found, giving the address, the service name and that
   * service's connection parameters.
   */
  private static final TableFormat FOFT_DISCOVER = new TableFormat();
  
  static
  {
    FIFT_DISCOVER.addField("<first><S><D=" + Lsres.get().getString("discFirstAddress") + ">");
    FIFT_DISCOVER.addField("<last><S><D=" + Lsres.get().getString("discLastAddress") + ">");
    FIFT_DISCOVER.addField("<timeout><L><A=1000><D=" + Cres.get().getString("timeout") + ">");
    FIFT_DISCOVER.addField("<tries><I><A=1><D=" + Lsres.get().getString("discTries") + ">");
    FIFT_DISCOVER.addField("<owner><S><D=" + Cres.get().getString("user") + ">");
    
    FOFT_DISCOVER.addField("<address><S><D=" + Cres.get().getString("address") + ">");
    FOFT_DISCOVER.addField("<service><S><D=" + Lsres.get().getString("discService") + ">");
    FOFT_DISCOVER.addField("<parameters><T><D=" + Cres.get().getString("connectionProperties") + ">");
  }
  
  public DiscoveryContext()
  {
    // Observers may see the context, while the function added in setupMyself is limited to
    // managers.
    super(CTX_DISCOVERY, ServerPermissionChecker.getObserverPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lsres.get().getString("discDiscovery"));
    
    FunctionDefinition fd = new FunctionDefinition(F_DISCOVER, FIFT_DISCOVER, FOFT_DISCOVER, Lsres.get().getString("discDiscover"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation()
    {
      // The whole range is scanned within this call, so it returns only after every address has
      // been checked.
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        return discover(parameters.rec(), caller);
      }
    });
    addFunctionDefinition(fd);
  }
  
  /**
   * Adds the discovery settings variables of the providers, which the drivers registered when the
   * root started them, and hands each provider its stored settings.
   */
  @Override
  public void start()
  {
    for (final AbstractDiscoveryProvider provider : Server.getDiscoveryManager().getProviders())
    {
      for (VariableDefinition vd : provider.getDiscoverySettingsVariableDefinitions())
      {
        // Only managers may write these. The setter passes each written value straight to the
        // provider that declared the variable, because each anonymous setter captures the final
        // loop variable of its own provider.
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setSetter(new VariableSetter()
        {
          public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value)
          {
            provider.setDiscoverySettings(def.getName(), value);
            return false;
          }
        });
        addVariableDefinition(vd);
        
        try
        {
          // The default getter finds the variable by name, so the definition must be added before
          // this read. A failed read is only logged, and that provider then gets no stored
          // settings from this loop.
          provider.setDiscoverySettings(vd.getName(), executeDefaultGetter(vd.getName(), null, false, false));
        }
        catch (ContextException ex)
        {
          Log.CONTEXT_VARIABLES.error("Error reading discovery settings '" + vd.getName() + "'", ex);
        }
      }
    }
    
    // The base start runs only once every provider variable exists.
    super.start();
  }
  
  private DataTable discover(DataRecord parameters, CallerController caller) throws ContextException
  {
    // Both ends must be IPv4 addresses or names resolving to one, otherwise toNumber throws. A
    // first above last gives an empty result without checking anything.
    long first = toNumber(parameters.getString("first"));
    long last = toNumber(parameters.getString("last"));
    long timeout = parameters.getLong("timeout");
    int tries = parameters.getInt("tries");
    String owner = parameters.getString("owner");
    
    DataTable result = new DataTable(FOFT_DISCOVER);
    
    for (long number = first; number <= last; number++)
    {
      String address = toAddress(number);
      
      for (AbstractDiscoveryProvider provider : Server.getDiscoveryManager().getProviders())
      {
        List<DiscoveryResultItem> found = new LinkedList<DiscoveryResultItem>();
        
        for (DiscoverableServiceDefinition definition : provider.getAvailableServices())
        {
          // Each check gets a fresh service instance. A null answer counts as nothing found and is
          // skipped, so only services that answered reach the result.
          List<DiscoveryResultItem> items = definition.createServiceInstance().check(definition, address, timeout, tries);
          
          if (items != null)
            found.addAll(items);
        }
        
        // A provider none of whose services answered at this address adds no device and no rows.
        if (found.isEmpty())
          continue;
        
        // Device names allow letters, digits and "_" only
        String deviceName = address.replace('.', '_');
        // A device already at the owner's path is left as it is: its services are reported but not
        // configured, and no second device is created.
        boolean exists = getContextManager().get(ContextUtils.deviceContextPath(owner, deviceName), caller) != null;
        DeviceContext device = exists ? null : provider.createDevice(owner, deviceName, address, address, caller);
        
        for (DiscoveryResultItem item : found)
        {
          // Every result item's definition must be a DiscoverableIpServiceDefinition. Any other
          // type makes this cast throw ClassCastException, which ends the whole scan.
          String service = ((DiscoverableIpServiceDefinition) item.getDefinition()).getName();
          DataTable properties = item.getParameters().wrap();
          
          if (device != null)
            provider.configureService(service, true, device, properties, caller);
          
          // Rows are reported whether or not a device was created.
          result.addRecord().addString(address).addString(service).addDataTable(properties);
        }
      }
    }
    
    return result;
  }
  
  private static long toNumber(String address) throws ContextException
  {
    try
    {
      InetAddress ia = InetAddress.getByName(address);
      
      if (ia instanceof Inet4Address)
      {
        long number = 0;
        for (byte b : ia.getAddress())
          number = (number << 8) | (b & 0xff);
        return number;
      }
    }
    catch (UnknownHostException ex)
    {
      // Reported below
    }
    
    throw new ContextException(MessageFormat.format(Lsres.get().getString("discNotIpv4Address"), address));
  }
  
  private static String toAddress(long number)
  {
    return ((number >> 24) & 0xff) + "." + ((number >> 16) & 0xff) + "." + ((number >> 8) & 0xff) + "." + (number & 0xff);
  }
}

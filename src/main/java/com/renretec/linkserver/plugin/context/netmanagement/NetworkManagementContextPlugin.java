/*
 * initialize runs first and fills shared tables: the tool registry, the topology provider table
 * and the repository builders. globalInit then builds the root "netmanagement" context, whose
 * three functions resolve a device through getDevice or scan the whole context tree through
 * discoverTopology. install is called for each server context but only changes devices, adding the
 * variable that discoverTopology later overwrites. The "tools" function returns records that a
 * client edits and sends back to "applyTools", which builds only the records marked for creation.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netmanagement.dashboard.NetworkDeviceDashboardBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.netmanagement.tools.wmi.WqlQuerySpecification;
import com.renretec.linkserver.plugin.context.netmanagement.topology.NetworkTopologyDiscovery;
import com.renretec.linkserver.plugin.context.netmanagement.topology.NetworkTopologyProvider;
import com.renretec.linkserver.plugin.device.ip.ccm.CCMNetManagementFunctions;
import com.renretec.linkserver.topology.TopologyProviderManager;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Network management: the root "netmanagement" context with the monitoring tools offered for a device and the
 * network topology discovery, whose links are kept in each device's "topology" variable and drawn by the
 * "network" topology provider.
 */
public class NetworkManagementContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.netmanagement";
  
  /**
   * Logs under the same name that ToolSpecificationRegistry uses, so both reach one log4j logger.
   */
  public static final Logger LOGGER = Logger.getLogger("ag.netmanagement");
  
  public static final String CTX_NETMANAGEMENT = "netmanagement";
  
  /**
   * The name under which initialize registers NetworkTopologyProvider with the topology provider
   * manager.
   */
  public static final String TOPOLOGY_PROVIDER = "network";
  
  /**
   * install creates this variable and discoverTopology overwrites it, so both must use this one
   * name.
   */
  public static final String V_TOPOLOGY = "topology";
  
  public static final String F_TOOLS = "tools";
  public static final String F_APPLY_TOOLS = "applyTools";
  public static final String F_DISCOVER_TOPOLOGY = "discoverTopology";
  
  /**
   * Resources created for network management (dashboards...) are placed in this group of their container.
   */
  public static final Group NETWORK_MANAGEMENT_GROUP = new Group(CTX_NETMANAGEMENT, Lres.get().getString("networkManagementGroup"), true);
  
  /**
   * Input of the "tools" function: the path of one device, which getDevice resolves.
   */
  private static final TableFormat FIFT_DEVICE = new TableFormat(1, 1, "<device><S><D=" + Cres.get().getString("device") + ">");
  
  /**
   * Input of "applyTools". Its fields are added in the static block below, which needs this
   * constant built first, so it is declared above that block.
   */
  private static final TableFormat FIFT_APPLY_TOOLS = new TableFormat(1, 1);
  
  /**
   * Output of "discoverTopology": the number of links found.
   */
  private static final TableFormat FOFT_DISCOVER_TOPOLOGY = new TableFormat(1, 1, "<links><I><D=" + Lres.get().getString("topology") + ">");
  
  static
  {
    FIFT_APPLY_TOOLS.addField(FieldFormat.create("<device><S><D=" + Cres.get().getString("device") + ">"));
    // The tools field defaults to an empty table of the registry format, so a call that leaves it
    // out creates nothing.
    FieldFormat ff = FieldFormat.create("<tools><T><D=" + Lres.get().getString("tools") + ">");
    ff.setDefault(new DataTable(ToolSpecificationRegistry.FORMAT));
    FIFT_APPLY_TOOLS.addField(ff);
  }
  
  public NetworkManagementContextPlugin()
  {
    super(Lres.get().getString("networkManagement"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    
    // Tools are keyed by their first argument, and registering the same name again replaces the
    // earlier tool. This registration order is the order in which the "tools" function lists them.
    ToolSpecificationRegistry.register(new WqlQuerySpecification("processorLoad", Lres.get().getString("wqlProcessorLoad"),
        "SELECT DeviceID, LoadPercentage FROM Win32_Processor", "Win32_"));
    ToolSpecificationRegistry.register(new WqlQuerySpecification("memoryUsage", Lres.get().getString("wqlMemory"),
        "SELECT FreePhysicalMemory, TotalVisibleMemorySize FROM Win32_OperatingSystem", "Win32_"));
    ToolSpecificationRegistry.register(new WqlQuerySpecification("logicalDisks", Lres.get().getString("wqlLogicalDisks"),
        "SELECT DeviceID, FreeSpace, Size FROM Win32_LogicalDisk WHERE DriveType = 3", "Win32_"));
    ToolSpecificationRegistry.register(new WqlQuerySpecification("services", Lres.get().getString("wqlServices"),
        "SELECT Name, State, StartMode FROM Win32_Service", "Win32_"));
    
    // The provider is registered by class rather than by instance, under TOPOLOGY_PROVIDER.
    TopologyProviderManager.registerProvider(TOPOLOGY_PROVIDER, NetworkTopologyProvider.class);
    
    RepositoryManager.get().add(new NetworkDeviceDashboardBuilder());
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException
  {
    // Observer permissions let users see the context, while every function added below requires
    // manager permissions.
    BaseServerContext context = new BaseServerContext(CTX_NETMANAGEMENT, ServerPermissionChecker.getObserverPermissions());
    context.setDescription(getDescription());
    
    FunctionDefinition fd = new FunctionDefinition(F_TOOLS, FIFT_DEVICE, ToolSpecificationRegistry.FORMAT, Lres.get().getString("tools"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        // Lists only the tools that report the device as supported; a path that is missing or does
        // not name a device fails in getDevice.
        return ToolSpecificationRegistry.getTools(getDevice(con, parameters.rec().getString("device"), caller), caller);
      }
    });
    context.addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_APPLY_TOOLS, FIFT_APPLY_TOOLS, ToolSpecificationRegistry.RESULT_FORMAT, Lres.get().getString("applyTools"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        // The tools table is normally the one the "tools" function returned, edited by the client.
        // Only records with create set are built, and each record's own parameters reach its
        // builder.
        DeviceContext device = getDevice(con, parameters.rec().getString("device"), caller);
        return ToolSpecificationRegistry.createEntities(device, parameters.rec().getDataTable("tools"), caller);
      }
    });
    context.addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_DISCOVER_TOPOLOGY, new TableFormat(), FOFT_DISCOVER_TOPOLOGY, Lres.get().getString("discoverTopology"));
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        // Runs a full discovery synchronously and returns its link count as the single value of
        // the output.
        return new DataTable(def.getOutputFormat(), new Object[] { discoverTopology(con, caller) });
      }
    });
    context.addFunctionDefinition(fd);
    
    // Further functions are added to the same context before it is attached to the root.
    CCMNetManagementFunctions.install(context);
    
    // The context is attached last, so it joins the tree with all its functions already in place.
    rootContext.addChild(context);
  }
  
  /**
   * Gives each device a "topology" variable holding the links that start at it.
   */
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // The null check makes a repeated install harmless, because an existing definition is kept
    // unchanged.
    if (context instanceof DeviceContext && context.getVariableDefinition(V_TOPOLOGY) == null)
    {
      VariableDefinition vd = new VariableDefinition(V_TOPOLOGY, Link.FORMAT, true, true, Lres.get().getString("topology"), "status");
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      context.addVariableDefinition(vd);
    }
    
    super.install(context);
  }
  
  /**
   * Finds the links between all devices and writes each device's outgoing links to its "topology" variable.
   * Returns the number of links found.
   */
  public static int discoverTopology(Context context, CallerController caller) throws ContextException
  {
    // Every node is scanned for links, but links are written only to nodes that have the topology
    // variable. The returned total still counts links whose source has no such variable.
    List<Context> nodes = NetworkTopologyDiscovery.findAllNodes(context.getContextManager(), caller);
    Collection<Link> links = NetworkTopologyDiscovery.findAllLinks(nodes, caller);
    
    // For example, with links A to B, A to C and B to C, node A gets two records, B gets one and C
    // gets an empty table, which clears any links C kept from an earlier run.
    for (Context node : nodes)
    {
      if (node.getVariableDefinition(V_TOPOLOGY, caller) == null)
        continue;
      
      List<Link> outgoing = new LinkedList<Link>();
      for (Link link : links)
      {
        // A link is matched to its source by comparing the node's path with the link source using
        // equals. Each node scans every link, so the work grows with nodes times links.
        if (node.getPath().equals(link.getSource()))
          outgoing.add(link);
      }
      
      try
      {
        // A conversion failure is rethrown and stops the loop. Nodes already handled keep their
        // new links, and the nodes after it keep their old ones.
        node.setVariable(V_TOPOLOGY, caller, DataTableConversion.beansToTable(outgoing, Link.FORMAT, true));
      }
      catch (DataTableException ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
    
    // MessageFormat formats the count with the locale's number grouping, so 1234 links print as
    // 1,234.
    LOGGER.info(MessageFormat.format(Lres.get().getString("discoverTopologyDone"), links.size()));
    
    return links.size();
  }
  
  /**
   * Resolves the path as the caller. A null path, an unknown path and a context that is not a
   * device all produce the same errNotDevice message, with the path shown as given (a null path
   * prints as "null").
   */
  private static DeviceContext getDevice(Context con, String path, CallerController caller) throws ContextException
  {
    Context device = path != null ? con.getContextManager().get(path, caller) : null;
    if (!(device instanceof DeviceContext))
    {
      throw new ContextException(MessageFormat.format(Lres.get().getString("errNotDevice"), path));
    }
    return (DeviceContext) device;
  }
}

/*
 * Registered under the "network" provider name by the plug-in; all its behaviour comes from the
 * base provider, constructed here with null.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

/**
 * The links of every type kept in the nodes' "topology" variables by the last topology discovery.
 */
public class NetworkTopologyProvider extends AbstractNetworkTopologyProvider
{
  public NetworkTopologyProvider()
  {
    super(null);
  }
}

/*
 * Abstract base that places resource builders in the network management group. Both constructors
 * forward their arguments unchanged to GroupedResourceBuilder and add
 * NetworkManagementContextPlugin.NETWORK_MANAGEMENT_GROUP, so subclasses never pass the group
 * themselves.
 */
package com.renretec.linkserver.plugin.context.netmanagement.dashboard;

import com.renretec.linkserver.context.GroupedResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.NetworkManagementContextPlugin;

public abstract class NetworkManagementGroupResourceBuilder extends GroupedResourceBuilder
{

  public NetworkManagementGroupResourceBuilder(String dashboardsContextPath, String dashboardNetworkDevice, String typeDescription, String category, String description, boolean autoCreate)
  {
    super(dashboardsContextPath, dashboardNetworkDevice, typeDescription, category, description, NetworkManagementContextPlugin.NETWORK_MANAGEMENT_GROUP, autoCreate);
  }
  
  /**
   * This variant also forwards a subcategory, in the parent's argument order.
   */
  public NetworkManagementGroupResourceBuilder(String contextPattern, String name, String typeDescription,String category, String subcategory, String description, boolean autoCreate)
  {
    super(contextPattern, name, typeDescription,category, subcategory, description, NetworkManagementContextPlugin.NETWORK_MANAGEMENT_GROUP,autoCreate);
  }
  
  

}

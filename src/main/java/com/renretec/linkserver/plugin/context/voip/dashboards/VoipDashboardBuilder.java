/*
 * Supplies the common constructor of the VoIP dashboards, passing each dashboard's group, name and
 * description to the IP SLA builder together with the fixed VoIP category and its description.
 */
package com.renretec.linkserver.plugin.context.voip.dashboards;

import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.IpSlaDashboardBuilder;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;

/**
 * Base of the VoIP dashboards: built like the IP SLA dashboards, in the VoIP group of the user's dashboards.
 */
public abstract class VoipDashboardBuilder extends IpSlaDashboardBuilder
{
  public VoipDashboardBuilder(Group group, String name, String description)
  {
    super(group, name, description, VoipHelper.VOIP_CATEGORY, VoipHelper.VOIP_DESCRIPTION);
  }
}

/*
 * Builds the top 10 dashboard from a fixed list of query names. Each name is both the query to run
 * and the resource key of the element's title.
 */
package com.renretec.linkserver.plugin.context.ipsla.dashboards;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

/**
 * The ten tests with the longest latest round-trip time, of all tests and of each kind, and the ten VoIP jitter
 * tests with the lowest voice quality.
 */
public class DashboardTop10 extends IpSlaDashboardBuilder
{
  /**
   * Order matters because element i goes to column i % 2. The nine queries alternate between the
   * columns: all, jitter, HTTP, DHCP and VoIP by MOS go on the left, and the other four go on the
   * right.
   */
  private static final String[] QUERIES = { IpSlaContextPlugin.QUERY_TOP10_ALL, IpSlaContextPlugin.QUERY_TOP10_ECHO, IpSlaContextPlugin.QUERY_TOP10_JITTER,
      IpSlaContextPlugin.QUERY_TOP10_TCP_CONNECT, IpSlaContextPlugin.QUERY_TOP10_HTTP, IpSlaContextPlugin.QUERY_TOP10_DNS, IpSlaContextPlugin.QUERY_TOP10_DHCP,
      IpSlaContextPlugin.QUERY_TOP10_FTP, IpSlaContextPlugin.QUERY_TOP10_VOIP_JITTER_BY_MOS };
  
  public DashboardTop10(Group group)
  {
    super(group, IpSlaContextPlugin.DASHBOARD_TOP10, Lres.get().getString("dashboardTop10"));
  }
  
  @Override
  protected void addElements(String username, DashboardContext dashboardContext) throws ContextException
  {
    for (int i = 0; i < QUERIES.length; i++)
    {
      add(username, dashboardContext, IpSlaHelper.createQueryElement(Lres.get().getString(QUERIES[i]), QUERIES[i]), i % 2, MEDIUM);
    }
  }
}

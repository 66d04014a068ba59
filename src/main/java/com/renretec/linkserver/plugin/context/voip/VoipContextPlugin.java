/*
 * Installs the VoIP context plugin and builds the context paths that VoIP data lives under for an
 * owner. The install method asks VoipHelper to create the VoIP queries, widgets, dashboards,
 * default statistics channels and models, in that order, and only then calls the base-class
 * install. GROUP_VOIP is the one group every created item is filed under. The public constants are
 * the names those helper-built items are registered and looked up by, so changing one renames the
 * matching repository item or channel reference.
 */
package com.renretec.linkserver.plugin.context.voip;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.group.Group;

import org.apache.log4j.Logger;

public class VoipContextPlugin extends AbstractContextPlugin implements ContextPlugin {
  private static final String LOG = "ag.context.voip";
  public static final Logger LOGGER = Logger.getLogger(LOG);

  public static final String CTX_VOIP = "voip";
  public static final String ID = "com.renretec.linkserver.plugin.context.voip";
  /**
   * The single group handed to every query, widget, dashboard and model created during install;
   * its title comes from the same "voip" resource string as the plugin name.
   */
  public static final Group GROUP_VOIP = new Group(CTX_VOIP, Lres.get().getString("voip"), true);

  public static final String DASHBOARD_SUMMARY = "voipSummary";
  public static final String DASHBOARD_PHONE = "voipPhone";
  public static final String DASHBOARD_CALL_MANAGER_OVERVIEW = "voipCallManagerOverview";

  public static final String QUERY_INCOMING_TESTS = "voipIncomingTests";
  public static final String QUERY_OUTGOING_TESTS = "voipOutgoingTests";
  public static final String QUERY_OVERVIEW = "voipOverview";
  public static final String QUERY_CALL_MANAGERS = "voipCallManagers";
  public static final String QUERY_CALL_MANAGER_STATISTICS = "voipCallManagerStats";
  public static final String QUERY_CALL_MANAGER_CONNECTED_PHONES = "voipCallManagerConnectedPhones";
  public static final String QUERY_PHONE_DETAILS = "voipPhoneDetails";
  public static final String QUERY_AVG_PARAMETERS = "voipAvgParameters";

  public static final String MODEL_CALL_MANAGER_STATISTICS = "voipCallManagerStatistics";
  public static final String VD_CALL_MANAGER_STATISTICS_PHONES = "voipCallManagerStatisticsPhones";
  public static final String VD_CALL_MANAGER_UNREGISTERED_PHONES_PERCENT = "voipUnregisteredPhonesPercent";
  public static final String VD_CALL_MANAGER_DECEASED_PHONES_PERCENT = "voipDeceasedPhonesPercent";

  public static final String MODEL_AVERAGE_PARAMETERS = "voipAverageParameters";
  public static final String VD_AVERAGE_MOS = "voipAverageMos";
  public static final String VD_AVERAGE_JITTER = "voipAverageJitter";
  public static final String VD_AVERAGE_LATENCY = "voipAverageLatency";

  public static final String WIDGET_CALL_MANAGER_STATISTICS = "voipCallManagerStatistics";
  public static final String WIDGET_CALL_MANAGER_JITTER = "voipCallManagerJitter";
  public static final String WIDGET_CALL_MANAGER_LATENCY = "voipCallManagerLatency";
  public static final String WIDGET_CALL_MANAGER_MOS = "voipCallManagerMos";
  public static final String WIDGET_CALL_MANAGER_PACKET_LOSS = "voipCallManagerPacketLoss";

  public VoipContextPlugin() {
    super(Lres.get().getString("voip"));
  }

  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Statistics channels are defined before the models, and any failure in these steps is
    // rethrown as ContextException, so a partial setup never reaches the base-class install below.
    try {
      VoipHelper.createQueries(GROUP_VOIP);
      VoipHelper.createWidgets(GROUP_VOIP);
      VoipHelper.createDashboards(GROUP_VOIP);

      VoipHelper.createDefaultStatisticsChannels();

      VoipHelper.createModels(GROUP_VOIP);
    } catch (Exception ex) {
      throw new ContextException(ex);
    }

    // Runs only when every creation step above succeeded; an exception leaves the base-class
    // install undone.
    super.install(cm);
  }

  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    super.install(context);
  }

  /**
   * Joins the owner's user context path and "voip" with ContextUtils.createName, giving the parent
   * context for that owner's VoIP devices.
   */
  public static String contextPath(String owner) {
    return ContextUtils.createName(ContextUtils.userContextPath(owner), CTX_VOIP);
  }

  /**
   * Nests the device name under the owner's VoIP context path built by the one-argument overload.
   */
  public static String contextPath(String owner, String device) {
    return ContextUtils.createName(contextPath(owner), device);
  }

  /**
   * Sibling of contextPath: same user context root, but with the child name "voip_groups" for
   * grouped devices.
   */
  public static String groupsContextPath(String owner) {
    return ContextUtils.createName(ContextUtils.userContextPath(owner), CTX_VOIP + "_groups");
  }

  public static String groupContextPath(String owner, String device) {
    return ContextUtils.createName(groupsContextPath(owner), device);
  }
}

/*
 * Builds the VoIP repository items and statistics channels that VoipContextPlugin.install calls
 * for, plus the expression strings they evaluate. The three phone channels count rows of
 * ccmeEphoneActTable per registration state. The jitter, latency, MOS and packet-loss channels
 * average fields of rttMonLatestJitterOperTable over rows whose RTT type is 9. The widgets chart
 * those channels, so the channel names they pass must match the names defined in
 * createDefaultStatisticsChannels. The two test-widget factories and getValidityExpression return
 * dashboard pieces with expressions that are checked against a device context.
 */
package com.renretec.linkserver.plugin.context.voip;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;
import com.renretec.linkserver.plugin.context.voip.dashboards.DashboardCallManagerOverview;
import com.renretec.linkserver.plugin.context.voip.dashboards.DashboardSummary;
import com.renretec.linkserver.plugin.context.voip.models.ModelVoipCallManagerStats;
import com.renretec.linkserver.plugin.context.voip.queries.Queries;
import com.renretec.linkserver.plugin.context.voip.widgets.WidgetMaximumStatisticChartBuilder;
import com.renretec.linkserver.plugin.context.voip.widgets.WidgetMinMaxAvgStatisticChartBuilder;
import com.renretec.linkserver.spc.ChannelProperties;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.rrd4j.DsType;

public class VoipHelper {
  public static final String VOIP_CATEGORY = Cres.get().getString("rcNM");
  public static final String VOIP_DESCRIPTION = Lres.get().getString("voip");

  /**
   * Registration state codes compared with ccmeEphoneRegState in getPhoneRegStateExpression; they
   * are also the keys of the label map below.
   */
  public static final int PHONE_REG_STATE_REGISTERED = 1;
  public static final int PHONE_REG_STATE_UNREGISTERED = 2;
  public static final int PHONE_REG_STATE_DECEASED = 3;

  /**
   * Builds a new LinkedHashMap on each call, so labels come back in the order registered,
   * unregistered, deceased, keyed by the boxed Integer state codes.
   */
  public static Map<Object, String> getPhonesStatsValues() {
    Map<Object, String> map = new LinkedHashMap<>();
    map.put(PHONE_REG_STATE_REGISTERED, Lres.get().getString("statRegistered"));
    map.put(PHONE_REG_STATE_UNREGISTERED, Lres.get().getString("statUnregistered"));
    map.put(PHONE_REG_STATE_DECEASED, Lres.get().getString("statDeceased"));
    return map;
  }

  /**
   * Each query gets its name constant, a localized title, the shared VoIP description, a boolean
   * flag, the group, and a format built by Queries; progress is logged through the IP SLA plugin's
   * logger.
   */
  public static void createQueries(Group group) throws ContextException, IOException {
    IpSlaContextPlugin.LOGGER.debug("Start create queries");

    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_INCOMING_TESTS, Lres.get().getString("incomingTests"), VoipHelper.VOIP_DESCRIPTION, true,
        group, Queries.createIncomingTestsFormat(), Queries.class);
    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_OUTGOING_TESTS, Lres.get().getString("outgoingTests"), VoipHelper.VOIP_DESCRIPTION, true,
        group, Queries.createOutgoingTestsFormat(), Queries.class);
    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_OVERVIEW, Lres.get().getString("overview"), VoipHelper.VOIP_DESCRIPTION, false,
        group, Queries.createOverviewFormat(), Queries.class);
    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_CALL_MANAGERS, Lres.get().getString("callManagers"), VoipHelper.VOIP_DESCRIPTION, false,
        group, Queries.createCallManagersFormat(), Queries.class);
    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_CALL_MANAGER_STATISTICS, Lres.get().getString("callManagerStats"),
        VoipHelper.VOIP_DESCRIPTION, true, group, Queries.createCallManagerStatsFormat(), Queries.class);
    IpSlaHelper.createQuery(VoipContextPlugin.QUERY_CALL_MANAGER_CONNECTED_PHONES, Lres.get().getString("callManagerConnectedPhones"),
        VoipHelper.VOIP_DESCRIPTION, true, group, Queries.createCallManagerConnectedPhonesFormat(), Queries.class);
  }

  public static void createWidgets(Group group) {
    VoipContextPlugin.LOGGER.debug("Start create widgets");
    // One chart over the three maximum-only phone-state channels, all read from the
    // ccmeEphoneActTable variable.
    RepositoryManager.get().add(new WidgetMaximumStatisticChartBuilder(
        group,
        VoipContextPlugin.WIDGET_CALL_MANAGER_STATISTICS,
        Lres.get().getString("widgetCallManagerStatsChart"),
        "ccmeEphoneActTable", "voipStateRegistered", "voipStateUnregistered", "voipStateDeceased"));

    // The remaining widgets each chart one averaged channel from rttMonLatestJitterOperTable; the
    // names must match those in createDefaultStatisticsChannels.
    RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(
        group,
        VoipContextPlugin.WIDGET_CALL_MANAGER_JITTER,
        Lres.get().getString("widgetCallManagerJitterChart"),
        "rttMonLatestJitterOperTable", "voipAvgJitter"));

    RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(
        group,
        VoipContextPlugin.WIDGET_CALL_MANAGER_LATENCY,
        Lres.get().getString("widgetCallManagerLatencyChart"),
        "rttMonLatestJitterOperTable", "voipAvgLatency"));

    RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(
        group,
        VoipContextPlugin.WIDGET_CALL_MANAGER_MOS,
        Lres.get().getString("widgetCallManagerMosChart"),
        "rttMonLatestJitterOperTable", "voipAvgMos"));

    RepositoryManager.get().add(new WidgetMinMaxAvgStatisticChartBuilder(
        group,
        VoipContextPlugin.WIDGET_CALL_MANAGER_PACKET_LOSS,
        Lres.get().getString("widgetCallManagerPacketLossChart"),
        "rttMonLatestJitterOperTable", "voipAvgPacketLoss"));
  }

  public static void createDashboards(Group group) {
    VoipContextPlugin.LOGGER.debug("Start create dashboards");
    RepositoryManager.get().add(new DashboardSummary(group));
    RepositoryManager.get().add(new DashboardCallManagerOverview(group));
  }

  public static DashboardElementBuilder createIncomingTestsWidget() {
    // constructExpression yields e.g. "{<queryPath>:execute({.:connectionProperties$address})}",
    // running the user's incoming-tests query with the current device's address as its argument.
    DashboardElementBuilder builder = new EditExpressionData(Lres.get().getString("incomingTests"), null) {
      protected String constructExpression(String username) {
        String queryPath = ContextUtils.queryContextPath(username, VoipContextPlugin.QUERY_INCOMING_TESTS);
        return "{" + queryPath + ":" + "execute" + "({.:" + "connectionProperties" + "$" + "address})}";
      }
    };
    // The element is valid only for contexts that have the rttMonApplResponder variable.
    builder.setValidityExpression("hasVariable({.:}, 'rttMonApplResponder')");
    return builder;
  }

  public static DashboardElementBuilder createOutgoingTestsWidget() {
    DashboardElementBuilder builder = new EditExpressionData(Lres.get().getString("outgoingTests"), null) {
      protected String constructExpression(String username) {
        String queryPath = ContextUtils.queryContextPath(username, VoipContextPlugin.QUERY_OUTGOING_TESTS);
        // Unlike the incoming variant, this passes the current context reference itself, "{.:}",
        // to the outgoing-tests query.
        return "{" + queryPath + ":" + "execute" + "({.:})}";
      }
    };
    builder.setValidityExpression("hasVariable({.:}, 'rttMonApplResponder')");
    return builder;
  }

  public static void createDefaultStatisticsChannels() {
    VoipContextPlugin.LOGGER.debug("Start create statistics channels");
    // Phone-count channels keep only the maximum, so each stored value is the peak count of phones
    // in that state.
    createMaximumStatisticChannel("voipStateRegistered", "ccmeEphoneActTable",
        getPhoneRegStateExpression(PHONE_REG_STATE_REGISTERED));
    createMaximumStatisticChannel("voipStateUnregistered", "ccmeEphoneActTable",
        getPhoneRegStateExpression(PHONE_REG_STATE_UNREGISTERED));
    createMaximumStatisticChannel("voipStateDeceased", "ccmeEphoneActTable",
        getPhoneRegStateExpression(PHONE_REG_STATE_DECEASED));

    createStatisticChannel("voipAvgJitter", "rttMonLatestJitterOperTable", new Expression(
        getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperAvgJitter")
    ));

    // Mean one-way latency: the averages for the SD and DS directions summed and halved, e.g. 10
    // and 20 give 15.
    createStatisticChannel("voipAvgLatency", "rttMonLatestJitterOperTable", new Expression(
        "(" +
            getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgSD") + " + " +
            getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperOWAvgDS") + ") / 2"
    ));

    createStatisticChannel("voipAvgMos", "rttMonLatestJitterOperTable", new Expression(
        getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperMOS")
    ));
    // Average packet count per test from rttMonEchoAdminTable, filtered by the same RTT type; it
    // is the denominator of the loss percentage.
    String divider = "(" +
        getAvgExprString("rttMonEchoAdminTable", "rttMonEchoAdminNumPackets") + ")";
    // Loss percent is (avg SD loss + avg DS loss) * 100 / avg packets, e.g. (2 + 3) * 100 / 100 =
    // 5; when the denominator is not above 0 the value is null, avoiding division by zero.
    String expression = divider + " > 0 ? ((" +
        getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperPacketLossSD") + "+" +
        getAvgExprString("rttMonLatestJitterOperTable", "rttMonLatestJitterOperPacketLossDS") + ") * 100 /" +
        divider + ") : null";
    createStatisticChannel("voipAvgPacketLoss", "rttMonLatestJitterOperTable", new Expression(
        expression
    ));
  }

  // Running average of the field over the table rows whose RTT type is 9
  private static String getAvgExprString(String table, String field) {
    String filterTable = "filter({.:" + table + "}, \"{" + "rttMonCtrlAdminRttType" + "} == " + 9 + "\")";
    // Starting from 0, each row computes (previous * row + value) / (row + 1), an incremental
    // mean: values 4 and 8 give (0*0+4)/1 = 4, then (4*1+8)/2 = 6.
    String ref = "aggregate(" + filterTable + ", \"(" +
        "{env/previous} * {#row} + {" + field + "}) / ({#row} + 1)\", 0)";
    return ref;
  }

  private static Expression getPhoneRegStateExpression(int i) {
    // Counts the rows of the default context's ccmeEphoneActTable whose ccmeEphoneRegState equals
    // the given state code.
    String ref = "records(filter(getVariable(dc(),\"ccmeEphoneActTable\"), \"{ccmeEphoneRegState} == " + i + "\"))";
    return new Expression(ref);
  }

  /**
   * Gauge channel with key fields off, so one series per context, keeping average, minimum and
   * maximum; the jitter, latency, MOS and packet-loss channels use it.
   */
  public static void createStatisticChannel(String name, String variable, Expression expression) {
    ChannelProperties storage = new ChannelProperties(expression);
    storage.setType(DsType.GAUGE.toString());
    storage.setUseKeyField(false);
    storage.setAverage(true);
    storage.setMinimum(true);
    storage.setMaximum(true);
    Server.getStatisticsManager().defineStatisticsChannel(name, variable, storage, false);
  }

  /**
   * Same gauge setup as createStatisticChannel, but only the maximum is kept.
   */
  public static void createMaximumStatisticChannel(String name, String variable, Expression expression) {
    ChannelProperties storage = new ChannelProperties(expression);
    storage.setType(DsType.GAUGE.toString());
    storage.setUseKeyField(false);
    storage.setAverage(false);
    storage.setMinimum(false);
    storage.setMaximum(true);
    Server.getStatisticsManager().defineStatisticsChannel(name, variable, storage, false);
  }

  /**
   * Runs last in install, after the statistics channels it may depend on have been defined.
   */
  public static void createModels(Group group) {
    RepositoryManager.get().add(new ModelVoipCallManagerStats(group));
  }

  /**
   * True for contexts whose type starts with "device.ip" or "device.snmp" and whose default
   * context has the ccmeEnabled variable.
   */
  public static String getValidityExpression() {
    return "(startsWith({.:#type}, \"" + "device.ip" + "\")" + " || startsWith({.:#type}, \""
        + "device.snmp" + "\")) && hasVariable(dc(),\"" + "ccmeEnabled" + "\")";
  }
}

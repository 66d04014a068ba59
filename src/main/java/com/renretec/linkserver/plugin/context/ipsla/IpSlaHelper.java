/*
 * Builders and readers for the IP SLA plug-in, linked by three pieces of static state.
 * createGlobalConfigContext keeps the settings context that
 * setGlobalSynchronizationOptionsForNecessaryTables reads; before it runs, the defaults apply.
 * createQuery records each query's result format for createQueryElement, and createWidget records
 * each widget's table for getWidgetValidityExpression and getWidgetNames. The resource builders
 * are handed to RepositoryManager, which builds the resource per user. readTests joins a device's
 * control, echo and latest-result tables through an IpSlaCachingProxy.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.GroupedResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElementBuilder;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardSummary;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardTest;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.DashboardTop10;
import com.renretec.linkserver.plugin.context.ipsla.dashboards.EditExpressionData;
import com.renretec.linkserver.plugin.context.ipsla.queries.Queries;
import com.renretec.linkserver.plugin.context.queries.Query;
import com.renretec.linkserver.plugin.context.queries.QueryManager;
import com.renretec.linkserver.spc.ChannelProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.rrd4j.DsType;

/**
 * Static builders of the IP SLA plug-in's resources (settings, aggregation contexts, device groups, alerts,
 * queries, widgets, dashboards, statistics channels and synchronization options of the IP SLA tables), the
 * selection values of the IP SLA MIB's enumerations and the reading of the tests configured on a router.
 */
public class IpSlaHelper
{
  public static final String IP_SLA_DESCRIPTION = Lres.get().getString("ipsla");
  public static final String IP_SLA_CATEGORY = Cres.get().getString("rcNM");
  
  /**
   * Names of the device variables holding the IP SLA MIB tables. All of them except the responder
   * value get synchronization options in setGlobalSynchronizationOptionsForNecessaryTables.
   */
  public static final String T_CTRL_ADMIN = "rttMonCtrlAdminTable";
  public static final String T_ECHO_ADMIN = "rttMonEchoAdminTable";
  public static final String T_REACT_ADMIN = "rttMonReactAdminTable";
  public static final String T_LATEST_RTT_OPER = "rttMonLatestRttOperTable";
  public static final String T_LATEST_HTTP_OPER = "rttMonLatestHTTPOperTable";
  public static final String T_LATEST_JITTER_OPER = "rttMonLatestJitterOperTable";
  public static final String T_LATEST_ICMP_JITTER_OPER = "rttMonLatestIcmpJitterOperTable";
  public static final String V_RESPONDER = "rttMonApplResponder";
  
  /**
   * SNMP truth values.
   */
  public static final int TRUE = 1;
  public static final int FALSE = 2;
  
  /**
   * The sense value that the availability channel counts as a successful latest operation.
   */
  public static final int SENSE_OK = 1;
  
  public static final String V_SETTINGS = "ipslaSettings";
  public static final String VF_SYNC_PERIOD = "syncPeriod";
  public static final String VF_HISTORY_STORAGE_TIME = "historyStorageTime";
  
  /**
   * One minute in milliseconds. It is the default read period and also the period of every alert
   * trigger.
   */
  private static final long DEFAULT_SYNC_PERIOD = 60000L;
  /**
   * One day: 24 * 3600000 = 86400000 ms.
   */
  private static final long DEFAULT_HISTORY_STORAGE_TIME = 24 * 3600000L;
  
  /**
   * Context mask matching every device of every user; it is set on the alert triggers.
   */
  private static final String DEVICES_MASK = ContextUtils.createName("users", "*", "devices", "*");
  
  /**
   * The tests of routers, as listed by the tests context.
   */
  public static final TableFormat TESTS_FORMAT = new TableFormat();
  
  /**
   * Only device and testIndex are not nullable, and readTests always sets those two. The other
   * fields stay null when a device's row lacks the value.
   */
  static
  {
    TESTS_FORMAT.addField(FieldFormat.create("device", 'S', Cres.get().getString("device")).setEditor("context"));
    TESTS_FORMAT.addField(FieldFormat.create("testIndex", 'I', Lres.get().getString("testIndex")));
    TESTS_FORMAT.addField(FieldFormat.create("tag", 'S', Lres.get().getString("testTag")).setNullable(true));
    TESTS_FORMAT.addField(FieldFormat.create("testOwner", 'S', Lres.get().getString("testOwner")).setNullable(true));
    TESTS_FORMAT.addField(FieldFormat.create("rttType", 'I', Lres.get().getString("rttType")).setNullable(true).setSelectionValues(getRttTypeValues()));
    TESTS_FORMAT.addField(FieldFormat.create("target", 'S', Lres.get().getString("target")).setNullable(true));
    TESTS_FORMAT.addField(FieldFormat.create("rtt", 'L', Lres.get().getString("latestRtt")).setNullable(true));
    TESTS_FORMAT.addField(FieldFormat.create("sense", 'I', Lres.get().getString("latestSense")).setNullable(true).setSelectionValues(getSenseValues()));
  }
  
  /**
   * What createQuery keeps about a query, held in QUERIES.
   */
  private static class QueryInfo
  {
    private final TableFormat format;
    private final boolean parameterized;
    
    QueryInfo(TableFormat format, boolean parameterized)
    {
      this.format = format;
      this.parameterized = parameterized;
    }
  }
  
  /**
   * Maps query name to QueryInfo in registration order; every access synchronizes on the map.
   */
  private static final Map<String, QueryInfo> QUERIES = new LinkedHashMap<String, QueryInfo>();
  
  /**
   * Maps widget name to the device table its channel is computed from; every access synchronizes
   * on the map.
   */
  private static final Map<String, String> WIDGET_VARIABLES = new LinkedHashMap<String, String>();
  
  /**
   * Set by createGlobalConfigContext. While it is null, getSettings returns null and the built-in
   * defaults apply.
   */
  private static Context globalConfigContext;
  
  /**
   * Builds a new map on each call, keyed by the SNMP truth values: yes first, then no.
   */
  public static Map<Object, String> getBooleanValues()
  {
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    map.put(TRUE, Cres.get().getString("yes"));
    map.put(FALSE, Cres.get().getString("no"));
    return map;
  }
  
  public static Map<Object, String> getReactThresholdTypeValues()
  {
    return values("thresholdType", 5);
  }
  
  public static Map<Object, String> getReactActionTypeValues()
  {
    return values("actionType", 4);
  }
  
  public static Map<Object, String> getRttTypeValues()
  {
    return values("rttType", 16);
  }
  
  public static Map<Object, String> getSenseValues()
  {
    return values("sense", 16);
  }
  
  /**
   * Values 1 to count, described by the keys "&lt;prefix&gt;&lt;value&gt;".
   */
  private static Map<Object, String> values(String prefix, int count)
  {
    // Example: values("sense", 3) gives keys 1, 2 and 3, described by sense1, sense2 and sense3,
    // in that order.
    Map<Object, String> map = new LinkedHashMap<Object, String>();
    for (int i = 1; i <= count; i++)
    {
      map.put(i, Lres.get().getString(prefix + i));
    }
    return map;
  }
  
  /**
   * The plug-in's global settings: how often the IP SLA tables of routers are read and how long their history is
   * kept.
   */
  public static void createGlobalConfigContext(IpSlaContextPlugin plugin, Context rootContext) throws ContextException
  {
    // A one-record format with two long millisecond fields, edited as periods, whose A= attributes
    // carry the DEFAULT constants.
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("<" + VF_SYNC_PERIOD + "><L><A=" + DEFAULT_SYNC_PERIOD + "><D=" + Lres.get().getString("syncPeriod") + "><E=period>"));
    format.addField(FieldFormat.create("<" + VF_HISTORY_STORAGE_TIME + "><L><A=" + DEFAULT_HISTORY_STORAGE_TIME + "><D=" + Lres.get().getString("historyStorageTime") + "><E=period>"));
    
    VariableDefinition vd = new VariableDefinition(V_SETTINGS, format, true, true, Lres.get().getString("settings"), "default");
    
    // The context is kept here for getSettings.
    globalConfigContext = plugin.createGlobalConfigContext(rootContext, vd);
  }
  
  /**
   * Null when the settings context does not exist yet or the read failed; a failed read is logged.
   */
  private static DataRecord getSettings()
  {
    try
    {
      if (globalConfigContext != null)
      {
        return globalConfigContext.getVariable(V_SETTINGS, Server.getCallerController()).rec();
      }
    }
    catch (ContextException ex)
    {
      IpSlaContextPlugin.LOGGER.warn("Error reading IP SLA settings: " + ex.getMessage(), ex);
    }
    return null;
  }
  
  /**
   * The root's aggregation of all users' IP SLA contexts and of their groups.
   */
  public static void createAggregationContext()
  {
    ServerContextUtils.createAggregationContexts(Server.getContextManager().getRoot(), IpSlaContextPlugin.CTX_IPSLA, IP_SLA_DESCRIPTION, -150, "st_ipsla",
        "ls_conref_ipsla", Lres.get().getString("ipslaGroups"));
  }
  
  /**
   * Each user's device group of the routers that run IP SLA tests: its members are the devices the IP SLA
   * validity expression selects.
   */
  public static void createDeviceTypeDynamicGroups()
  {
    // Adds one group named CTX_IPSLA to every user's device groups container.
    RepositoryManager.get().add(new DefaultResourceBuilder(ContextUtils.deviceGroupsContextPath("%"), IpSlaContextPlugin.CTX_IPSLA, Cres.get().getString("group"),
        IP_SLA_CATEGORY, IP_SLA_DESCRIPTION, Lres.get().getString("ipslaDevices"), true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        // The container must be a GroupsContext; a missing container (null) also fails the
        // instanceof check.
        Context container = Server.getContextManager().get(getContainerPath(username), Server.getCallerController());
        if (!(container instanceof GroupsContext))
        {
          throw new ContextException(Cres.get().getString("conNotAvail") + getContainerPath(username));
        }
        // Members are picked by getValidityExpression, so they are the devices that have
        // rttMonCtrlAdminTable.
        Group group = new Group(getName(), getDescription(), false);
        group.setValidityExpression(getValidityExpression());
        GroupManager.get().create((GroupsContext) container, group);
      }
    });
  }
  
  /**
   * Alerts raised while some test of a router reports the result of the alert (latest sense values): over
   * threshold, disconnected, timed out, failed.
   */
  public static void createAlerts(Group group)
  {
    IpSlaContextPlugin.LOGGER.debug("Start create alerts");
    // Each alert lists the sense values that raise it; createAlert turns these numbers into the
    // trigger condition.
    createAlert(group, IpSlaContextPlugin.ALERT_THRESHOLDS, Lres.get().getString("alertThresholds"), EventLevel.WARNING, 3);
    createAlert(group, IpSlaContextPlugin.ALERT_DISCONNECT, Lres.get().getString("alertDisconnect"), EventLevel.WARNING, 2, 6);
    createAlert(group, IpSlaContextPlugin.ALERT_UNREACHABLE, Lres.get().getString("alertUnreachable"), EventLevel.ERROR, 4);
    createAlert(group, IpSlaContextPlugin.ALERT_CRITICAL, Lres.get().getString("alertCritical"), EventLevel.ERROR, 7, 9, 16);
  }
  
  /**
   * The builder adds one alert to every user's alerts container, and the senses array is captured
   * for the trigger expression.
   */
  private static void createAlert(Group group, String name, final String description, final int level, final int... senses)
  {
    RepositoryManager.get().add(new GroupedResourceBuilder(ContextUtils.alertsContextPath("%"), name, Cres.get().getString("alert"), IP_SLA_CATEGORY,
        IP_SLA_DESCRIPTION, description, group, true)
    {
      @Override
      public void build(String username) throws ContextException
      {
        // Without the alerts plug-in the user has no alerts to add these to
        if (!RepositoryManager.get().containerAvailable(this, username, Server.getCallerController()))
        {
          IpSlaContextPlugin.LOGGER.debug("No alerts context for " + username + ", alert " + getName() + " not created");
          return;
        }
        super.build(username);
      }
      
      @Override
      public EditableChildContext buildContext(String username) throws ContextException
      {
        Context alerts = Server.getContextManager().get(getContainerPath(username), Server.getCallerController());
        FunctionDefinition create = alerts != null ? alerts.getFunctionDefinition("create") : null;
        if (create == null)
        {
          throw new ContextException(Cres.get().getString("conNotAvail") + getContainerPath(username));
        }
        
        // The record for "create" uses that function's own input format, so only fields present
        // there are set below.
        DataTable alert = new DataTable(create.getInputFormat(), true);
        setIfPresent(alert.rec(), "name", getName());
        setIfPresent(alert.rec(), "description", getDescription());
        // The message expression joins the alert info's description with this alert's description,
        // inserted as a quoted literal.
        setIfPresent(alert.rec(), "message", "{info$description} + ': " + getDescription() + "'");
        alerts.callFunction("create", Server.getCallerController(), alert);
        
        // The alert just created is fetched by name so that its trigger can be added.
        EditableChildContext alertContext = (EditableChildContext) alerts.getChild(getName(), Server.getCallerController());
        
        // Example: senses 2 and 6 give "{rttMonLatestRttOperSense} == 2 ||
        // {rttMonLatestRttOperSense} == 6".
        StringBuilder condition = new StringBuilder();
        for (int sense : senses)
        {
          condition.append(condition.length() > 0 ? " || " : "").append("{" + "rttMonLatestRttOperSense" + "} == " + sense);
        }
        
        // Only an alert with a variableTriggers variable gets a trigger; otherwise the alert is
        // returned without one.
        if (alertContext.getVariableDefinition("variableTriggers") != null)
        {
          DataTable triggers = alertContext.getVariable("variableTriggers", Server.getCallerController());
          DataRecord trigger = new DataRecord(triggers.getFormat());
          setIfPresent(trigger, "mask", DEVICES_MASK);
          setIfPresent(trigger, "variable", T_LATEST_RTT_OPER);
          // The expression is true for a device matching DEVICES_MASK when at least one row of its
          // latest-result table meets the condition, that is, when at least one test reports one
          // of the senses.
          setIfPresent(trigger, "expression", "records(filter({.:" + T_LATEST_RTT_OPER + "}, \"" + condition + "\")) > 0");
          setIfPresent(trigger, "period", DEFAULT_SYNC_PERIOD);
          setIfPresent(trigger, "level", level);
          alertContext.addVariableRecord("variableTriggers", Server.getCallerController(), trigger);
        }
        
        return alertContext;
      }
    });
  }
  
  /**
   * A field absent from the record's format is skipped without error.
   */
  private static void setIfPresent(DataRecord rec, String field, Object value)
  {
    if (rec.getFormat().hasField(field))
    {
      rec.setValue(field, value);
    }
  }
  
  /**
   * Queries are registered in order. A missing .sql resource makes readQueryText throw
   * IOException, so the queries before it stay registered and those after it are not.
   */
  public static void createQueries(Group group) throws ContextException, IOException
  {
    IpSlaContextPlugin.LOGGER.debug("Start create queries");
    
    createQuery(IpSlaContextPlugin.QUERY_TESTS_OVERVIEW, Lres.get().getString("testsOverview"), IP_SLA_DESCRIPTION, false, group, Queries.createTestsFormat(), Queries.class);
    createQuery(IpSlaContextPlugin.QUERY_TESTS_WITH_PROBLEMS, Lres.get().getString("testsWithProblems"), IP_SLA_DESCRIPTION, false, group, Queries.createTestsFormat(), Queries.class);
    createQuery(IpSlaContextPlugin.QUERY_ABOUT_TEST, Lres.get().getString("aboutTest"), IP_SLA_DESCRIPTION, true, group, Queries.createAboutTestFormat(), Queries.class);
    createQuery(IpSlaContextPlugin.QUERY_JITTER_DETAILS, Lres.get().getString("jitterDetails"), IP_SLA_DESCRIPTION, true, group, Queries.createJitterDetailsFormat(), Queries.class);
    createQuery(IpSlaContextPlugin.QUERY_ICMP_JITTER_DETAILS, Lres.get().getString("icmpJitterDetails"), IP_SLA_DESCRIPTION, true, group, Queries.createIcmpJitterDetailsFormat(), Queries.class);
    
    // The top-10 names double as their Lres description keys, and all of them share the tests
    // format.
    for (String name : new String[] { IpSlaContextPlugin.QUERY_TOP10_ALL, IpSlaContextPlugin.QUERY_TOP10_ECHO, IpSlaContextPlugin.QUERY_TOP10_JITTER, IpSlaContextPlugin.QUERY_TOP10_TCP_CONNECT,
        IpSlaContextPlugin.QUERY_TOP10_HTTP, IpSlaContextPlugin.QUERY_TOP10_DNS, IpSlaContextPlugin.QUERY_TOP10_DHCP, IpSlaContextPlugin.QUERY_TOP10_FTP })
    {
      createQuery(name, Lres.get().getString(name), IP_SLA_DESCRIPTION, false, group, Queries.createTestsFormat(), Queries.class);
    }
    createQuery(IpSlaContextPlugin.QUERY_TOP10_VOIP_JITTER_BY_MOS, Lres.get().getString(IpSlaContextPlugin.QUERY_TOP10_VOIP_JITTER_BY_MOS), IP_SLA_DESCRIPTION, false, group,
        Queries.createTopByMosFormat(), Queries.class);
  }
  
  /**
   * Registers the query for each user's queries: its text is the resource "&lt;name&gt;.sql" beside the given
   * class, its result has the given format (whose field names are the query's column aliases), and a
   * parameterized query takes the device (or its address) it is about.
   */
  public static void createQuery(String name, String description, String subcategory, boolean parameterized, Group group, TableFormat format, Class resources)
      throws IOException
  {
    // The text is read before anything is recorded, so a missing resource leaves both QUERIES and
    // the repository untouched for this name.
    final String text = readQueryText(name, resources);
    
    synchronized (QUERIES)
    {
      // A second registration under the same name replaces the first format.
      QUERIES.put(name, new QueryInfo(format, parameterized));
    }
    
    RepositoryManager.get().add(new GroupedResourceBuilder(ContextUtils.queriesContextPath("%"), name, Lres.get().getString("query"), IP_SLA_CATEGORY, subcategory, description,
        group, true)
    {
      @Override
      public EditableChildContext buildContext(String username) throws ContextException
      {
        // Every user's query is created from the same text, read once here.
        return QueryManager.get().create(username, new Query(getName(), getDescription(), text));
      }
    });
  }
  
  static String readQueryText(String name, Class resources) throws IOException
  {
    // Per Class.getResourceAsStream, a name without a leading "/" is resolved relative to the
    // package of resources.
    InputStream is = resources.getResourceAsStream(name + ".sql");
    if (is == null)
    {
      throw new IOException(MessageFormat.format(Lres.get().getString("errNoQueryText"), name, resources.getPackage().getName()));
    }
    try
    {
      // Read as UTF-8 and trimmed, so whitespace at the start and end of the file does not reach
      // the query.
      return IOUtils.toString(is, StandardCharsets.UTF_8).trim();
    }
    finally
    {
      is.close();
    }
  }
  
  /**
   * The result format of a query registered by createQuery, or null.
   */
  public static TableFormat getQueryFormat(String name)
  {
    synchronized (QUERIES)
    {
      QueryInfo info = QUERIES.get(name);
      return info != null ? info.format : null;
    }
  }
  
  /**
   * A dashboard element showing the result of the user's query, its columns described by the query's format.
   * The arguments (expressions) are passed to a parameterized query.
   */
  public static DashboardElementBuilder createQueryElement(String title, final String query, final String... arguments)
  {
    EditExpressionData builder = new EditExpressionData(title, "st_query")
    {
      @Override
      protected String constructExpression(String username)
      {
        // Example: the arguments "{a}" and "{b}" give "{<query path>:execute({a}, {b})}"; with no
        // arguments the call is execute().
        StringBuilder args = new StringBuilder();
        for (String each : arguments)
        {
          args.append(args.length() > 0 ? ", " : "").append(each);
        }
        return "{" + ContextUtils.queryContextPath(username, query) + ":" + "execute" + "(" + args + ")}";
      }
    };
    // The format is looked up when the element is built, so createQuery must already have run for
    // this query, or the element gets a null format.
    builder.setFormat(getQueryFormat(query));
    return builder;
  }
  
  /**
   * Charts of the IP SLA statistics channels: minimum, average and maximum of each, on the routers that have the
   * channel's table.
   */
  public static void createWidgets(Group group)
  {
    IpSlaContextPlugin.LOGGER.debug("Start create widgets");
    createWidget(group, IpSlaContextPlugin.WIDGET_TEST_AVAILABILITY, T_LATEST_RTT_OPER, "ipslaAvailability");
    createWidget(group, IpSlaContextPlugin.WIDGET_MIN_MAX_AVG_RTT, T_LATEST_RTT_OPER, "ipslaAvgRtt");
    createWidget(group, IpSlaContextPlugin.WIDGET_HTTP_MIN_MAX_AVG_RTT, T_LATEST_HTTP_OPER, "ipslaAvgHttpRtt");
    createWidget(group, IpSlaContextPlugin.WIDGET_JITTER_MIN_MAX_AVG_MOS, T_LATEST_JITTER_OPER, "ipslaAvgMos");
    createWidget(group, IpSlaContextPlugin.WIDGET_JITTER_MIN_MAX_AVG_JITTER, T_LATEST_JITTER_OPER, "ipslaAvgJitter");
    createWidget(group, IpSlaContextPlugin.WIDGET_JITTER_MIN_MAX_AVG_LATENCY, T_LATEST_JITTER_OPER, "ipslaAvgLatency");
    createWidget(group, IpSlaContextPlugin.WIDGET_JITTER_MIN_MAX_AVG_PACKET_LOSS, T_LATEST_JITTER_OPER, "ipslaAvgPacketLoss");
    createWidget(group, IpSlaContextPlugin.WIDGET_ICMP_JITTER_MIN_MAX_AVG_JITTER, T_LATEST_ICMP_JITTER_OPER, "ipslaIcmpAvgJitter");
    createWidget(group, IpSlaContextPlugin.WIDGET_ICMP_JITTER_MIN_MAX_AVG_PACKET_LOSS, T_LATEST_ICMP_JITTER_OPER, "ipslaIcmpAvgPacketLoss");
  }
  
  private static void createWidget(Group group, String name, String variable, String channel)
  {
    synchronized (WIDGET_VARIABLES)
    {
      // The table is recorded before the chart builder is added, so getWidgetValidityExpression
      // knows it as soon as the builder exists.
      WIDGET_VARIABLES.put(name, variable);
    }
    RepositoryManager.get().add(new IpSlaStatisticChartBuilder(group, name, Lres.get().getString(name), variable, channel));
  }
  
  public static List<String> getWidgetNames()
  {
    synchronized (WIDGET_VARIABLES)
    {
      // A copy in registration order, so widgets added later do not appear in a list already
      // returned.
      return Collections.unmodifiableList(new ArrayList<String>(WIDGET_VARIABLES.keySet()));
    }
  }
  
  /**
   * Selects the devices that have the table the widget's channel is computed from.
   */
  public static String getWidgetValidityExpression(String widget)
  {
    synchronized (WIDGET_VARIABLES)
    {
      // Example: a widget on the jitter table gives "hasVariable({.:},
      // 'rttMonLatestJitterOperTable')".
      return "hasVariable({.:}, '" + WIDGET_VARIABLES.get(widget) + "')";
    }
  }
  
  public static void createDashboards(Group group)
  {
    IpSlaContextPlugin.LOGGER.debug("Start create dashboards");
    RepositoryManager.get().add(new DashboardSummary(group));
    RepositoryManager.get().add(new DashboardTop10(group));
    RepositoryManager.get().add(new DashboardTest(group));
  }
  
  /**
   * Statistics of routers' IP SLA tests: average over the tests of the latest round-trip times, jitter, voice
   * quality, latency and losses, and the share of tests whose latest operation succeeded.
   */
  public static void createDefaultStatisticsChannels()
  {
    IpSlaContextPlugin.LOGGER.debug("Start create statistics channels");
    
    // The channel names here are the ones createWidgets passes to its charts, so both places have
    // to keep the same names.
    createStatisticChannel("ipslaAvgRtt", T_LATEST_RTT_OPER, new Expression(getAvgExprString(T_LATEST_RTT_OPER, "rttMonLatestRttOperCompletionTime")));
    
    String all = "records({.:" + T_LATEST_RTT_OPER + "})";
    String ok = "records(filter({.:" + T_LATEST_RTT_OPER + "}, \"{rttMonLatestRttOperSense} == " + SENSE_OK + "\"))";
    // Gives the percentage of rows whose sense is SENSE_OK: 3 of 4 rows gives 3 * 100 / 4 = 75. An
    // empty table gives null instead of dividing by zero.
    createStatisticChannel("ipslaAvailability", T_LATEST_RTT_OPER, new Expression(all + " > 0 ? " + ok + " * 100 / " + all + " : null"));
    
    createStatisticChannel("ipslaAvgHttpRtt", T_LATEST_HTTP_OPER, new Expression(getAvgExprString(T_LATEST_HTTP_OPER, "rttMonLatestHTTPOperRTT")));
    
    createStatisticChannel("ipslaAvgMos", T_LATEST_JITTER_OPER, new Expression(getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperMOS")));
    createStatisticChannel("ipslaAvgJitter", T_LATEST_JITTER_OPER, new Expression(getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperAvgJitter")));
    // Latency is the mean of the averages of the two one-way fields.
    createStatisticChannel("ipslaAvgLatency", T_LATEST_JITTER_OPER, new Expression("(" + getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperOWAvgSD") + " + "
        + getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperOWAvgDS") + ") / 2"));
    // Packet loss is the sum of the averages of the two direction fields.
    createStatisticChannel("ipslaAvgPacketLoss", T_LATEST_JITTER_OPER, new Expression(getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperPacketLossSD") + " + "
        + getAvgExprString(T_LATEST_JITTER_OPER, "rttMonLatestJitterOperPacketLossDS")));
    
    createStatisticChannel("ipslaIcmpAvgJitter", T_LATEST_ICMP_JITTER_OPER, new Expression(getAvgExprString(T_LATEST_ICMP_JITTER_OPER, "rttMonLatestIcmpJitterAvgJitter")));
    createStatisticChannel("ipslaIcmpAvgPacketLoss", T_LATEST_ICMP_JITTER_OPER, new Expression(getAvgExprString(T_LATEST_ICMP_JITTER_OPER, "rttMonLatestIcmpJitterPktLoss")));
  }
  
  /**
   * Running average of the field over the rows of the table.
   */
  private static String getAvgExprString(String table, String field)
  {
    // Starting from 0, each row folds its value into the mean so far. For values 10, 20 and 30 at
    // rows 0, 1 and 2 this gives (0*0+10)/1 = 10, then (10*1+20)/2 = 15, then (15*2+30)/3 = 20.
    return "aggregate({.:" + table + "}, \"({env/previous} * {#row} + {" + field + "}) / ({#row} + 1)\", 0)";
  }
  
  private static void createStatisticChannel(String name, String variable, Expression expression)
  {
    // A GAUGE channel stores the value as read rather than as a rate of change. Minimum, average
    // and maximum are all kept, matching what the widgets chart.
    ChannelProperties storage = new ChannelProperties(expression);
    storage.setType(DsType.GAUGE.toString());
    storage.setUseKeyField(false);
    storage.setAverage(true);
    storage.setMinimum(true);
    storage.setMaximum(true);
    Server.getStatisticsManager().defineStatisticsChannel(name, variable, storage, false);
  }
  
  /**
   * The IP SLA tables of routers are read as often as the plug-in's settings say, and their history is kept as
   * long as the settings say (options that a device or the server defines for a table take precedence).
   */
  public static void setGlobalSynchronizationOptionsForNecessaryTables()
  {
    // Missing settings, or a null field within them, fall back to the DEFAULT constants, each
    // value separately.
    DataRecord settings = getSettings();
    Long period = settings != null ? settings.getLong(VF_SYNC_PERIOD) : null;
    Long history = settings != null ? settings.getLong(VF_HISTORY_STORAGE_TIME) : null;
    
    for (String table : new String[] { T_CTRL_ADMIN, T_ECHO_ADMIN, T_REACT_ADMIN, T_LATEST_RTT_OPER, T_LATEST_HTTP_OPER, T_LATEST_JITTER_OPER, T_LATEST_ICMP_JITTER_OPER })
    {
      SettingSynchronizationOptions options = new SettingSynchronizationOptions(history != null ? history : DEFAULT_HISTORY_STORAGE_TIME,
          period != null ? period : DEFAULT_SYNC_PERIOD, 1);
      // Every table in the list gets options with the same period and history.
      Server.getDeviceManager().defineSynchronizationOptions(table, options, false);
    }
  }
  
  /**
   * Selects the devices that run IP SLA tests.
   */
  public static String getValidityExpression()
  {
    return "hasVariable({.:}, '" + T_CTRL_ADMIN + "')";
  }
  
  /**
   * Adds a row for each test configured on the device (a row of its rttMonCtrlAdminTable) with the test's
   * target and latest result. A device without IP SLA tables adds nothing.
   */
  public static void readTests(DeviceContext device, IpSlaCachingProxy proxy, DataTable into) throws ContextException
  {
    // The proxy keeps the tables it reads, so each device's tables are read only once across all
    // its tests.
    DataTable tests = proxy.getTable(device, T_CTRL_ADMIN);
    if (tests == null)
    {
      return;
    }
    for (DataRecord test : tests)
    {
      // Integer.parseInt also throws NumberFormatException for null, so a row without entryIndex,
      // or with a non-numeric one, is skipped.
      String entryIndex = test.getFormat().hasField(IpSlaCachingProxy.FIELD_ENTRY_INDEX) ? test.getString(IpSlaCachingProxy.FIELD_ENTRY_INDEX) : null;
      int index;
      try
      {
        index = Integer.parseInt(entryIndex);
      }
      catch (NumberFormatException ex)
      {
        continue;
      }
      
      DataRecord rec = into.addRecord();
      rec.setValue("device", device.getPath());
      rec.setValue("testIndex", index);
      copy(test, "rttMonCtrlAdminTag", rec, "tag");
      copy(test, "rttMonCtrlAdminOwner", rec, "testOwner");
      copy(test, "rttMonCtrlAdminRttType", rec, "rttType");
      
      // The echo and latest-result rows share the control row's index. A missing row leaves
      // target, rtt and sense null.
      DataRecord echo = proxy.findRow(device, T_ECHO_ADMIN, index);
      if (echo != null && echo.getFormat().hasField("rttMonEchoAdminTargetAddress"))
      {
        rec.setValue("target", formatAddress(echo.getValue("rttMonEchoAdminTargetAddress")));
      }
      
      DataRecord latest = proxy.findRow(device, T_LATEST_RTT_OPER, index);
      if (latest != null)
      {
        copy(latest, "rttMonLatestRttOperCompletionTime", rec, "rtt");
        copy(latest, "rttMonLatestRttOperSense", rec, "sense");
      }
    }
  }
  
  private static void copy(DataRecord from, String field, DataRecord to, String toField)
  {
    if (from.getFormat().hasField(field) && from.getValue(field) != null)
    {
      Object value = from.getValue(field);
      // toField must exist in the target's format; readTests only passes TESTS_FORMAT fields.
      char type = to.getFormat().getField(toField).getType();
      if (type == FieldFormat.INTEGER_FIELD && value instanceof Number)
        value = ((Number) value).intValue();
      else if (type == FieldFormat.LONG_FIELD && value instanceof Number)
        value = ((Number) value).longValue();
      else if (type == FieldFormat.STRING_FIELD)
        value = value.toString();
      to.setValue(toField, value);
    }
  }
  
  /**
   * An IPv4 address held as four octets is written in dotted form; other values are written as they are.
   */
  static String formatAddress(Object value)
  {
    // A null value stays null rather than becoming text.
    if (value == null)
    {
      return null;
    }
    if (value instanceof byte[] && ((byte[]) value).length == 4)
    {
      byte[] b = (byte[]) value;
      return (b[0] & 0xff) + "." + (b[1] & 0xff) + "." + (b[2] & 0xff) + "." + (b[3] & 0xff);
    }
    String s = value.toString();
    if (s.length() == 4 && !s.chars().allMatch(c -> c >= 0x20 && c < 0x7f))
    {
      return (s.charAt(0) & 0xff) + "." + (s.charAt(1) & 0xff) + "." + (s.charAt(2) & 0xff) + "." + (s.charAt(3) & 0xff);
    }
    return s;
  }
}

/*
 * Plugs an IP SLA monitoring feature into the server's plugin lifecycle. initialize registers a
 * default permission, and globalInit builds a global configuration context.
 * install(ContextManager) creates the server-wide objects through IpSlaHelper and then calls the
 * superclass install. install(ServerContext) adds the per-user IP SLA tests context to user
 * contexts, and adds two manager-only actions to device contexts that report a responder value.
 * The static path helpers build every IP SLA context name from a user context path plus CTX_IPSLA,
 * so the permission, the container builder and the child lookups all agree on one naming scheme.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.ipsla.actions.ChangeResponderStatusAction;
import com.renretec.linkserver.plugin.context.ipsla.actions.CopyConfigurationAction;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

import org.apache.log4j.Logger;

/**
 * Implements "IPSLA Monitoring" feature.
 */
public class IpSlaContextPlugin extends AbstractContextPlugin implements ContextPlugin
{
	private static final String LOG = "ag.context.ipsla";
	/**
	 * One logger under the LOG category, public so other IP SLA classes can share it.
	 */
	public static final Logger LOGGER = Logger.getLogger(LOG);
	
	public final static String CTX_IPSLA = "ipsla";	
	
	public final static String ID = "com.renretec.linkserver.plugin.context.ipsla";
	/**
	 * A single static controller instance, built with the value 20000, shared by all plugin
	 * instances and any class that reads this field.
	 */
	public final static SynchronousRequestController SYNCHRONOUS_REQUEST_CONTROLLER = new SynchronousRequestController(20000);
	
	public final static String ACTION_COPY_RUNNING_CONF_TO_STARTUP = "copyRunningConfToStartup";
	public final static String ACTION_CHANGE_RESPONDER_STATUS = "changeResponderStatus";
	
	public final static String ALERT_THRESHOLDS = "alertThresholds";
	public final static String ALERT_DISCONNECT = "alertDisconnect";
	public final static String ALERT_UNREACHABLE = "alertUnreachable";
	public final static String ALERT_CRITICAL = "alertCritical";
	
	/**
	 * Passed to each IpSlaHelper create call in install(ContextManager), so the alerts, queries,
	 * widgets and dashboards it creates are placed in this one group.
	 */
	public final static Group GROUP_IPSLA = new Group(CTX_IPSLA, Lres.get().getString("ipsla"), true);
	
	public final static String DASHBOARD_SUMMARY = "dashboardSummary";
	public final static String DASHBOARD_TOP10 = "dashboardTop10";
    public final static String DASHBOARD_TEST = "dashboardTest";
	
	public final static String QUERY_TESTS_WITH_PROBLEMS = "testsWithProblems";
	public final static String QUERY_ACTIVE_TEST_ALERTS = "activeTestAlerts";
	public final static String QUERY_TESTS_OVERVIEW = "testsOverview";
	public final static String QUERY_ABOUT_TEST = "aboutTest";
	public final static String QUERY_JITTER_DETAILS = "jitterDetails";
	public final static String QUERY_ICMP_JITTER_DETAILS = "icmpJitterDetails";
	public final static String QUERY_PATH_ECHO_LINK_MAP = "pathEchoLinkMap";
	
	public final static String QUERY_TOP10_ALL = "top10All";
	public final static String QUERY_TOP10_TCP_CONNECT = "top10TCPConnect";
	public final static String QUERY_TOP10_DHCP = "top10DHCP";
	public final static String QUERY_TOP10_DNS = "top10DNS";
	public final static String QUERY_TOP10_FTP = "top10FTP";
	public final static String QUERY_TOP10_HTTP = "top10HTTP";
	public final static String QUERY_TOP10_JITTER = "top10Jitter";
	public final static String QUERY_TOP10_VOIP_JITTER_BY_MOS = "top10VoIPJitterByMOS";
	public final static String QUERY_TOP10_ECHO = "top10Echo";
	
	public final static String WIDGET_TEST_AVAILABILITY = "widgetTestAvailability";
	
	public final static String WIDGET_MIN_MAX_AVG_RTT = "widgetMinMaxAvgRtt";
	public final static String WIDGET_PATH_ECHO_CURRENT_RTT = "widgetPathEchoCurrentRtt";
	
	public final static String WIDGET_HTTP_MIN_MAX_AVG_RTT = "widgetHttpMinMaxAvgRtt";
	public final static String WIDGET_HTTP_CURRENT_RTT = "widgetHttpCurrentRtt";
	public final static String WIDGET_HTTP_DETAILS_RTT = "widgetHttpDetailsRtt";
	
	public final static String WIDGET_RTP_CURRENT_RTT = "widgetRtpCurrentRtt";
	public final static String WIDGET_RTP_MIN_MAX_AVG_RTT = "widgetRtpMinMaxAvgRtt";
	
	public final static String WIDGET_JITTER_MIN_MAX_AVG_MOS = "widgetJitterMinMaxAvgMos";
	public final static String WIDGET_JITTER_VOICE_SCORES = "widgetJitterVoiceScores";
	public final static String WIDGET_JITTER_PACKET_LOSS_JITTER = "widgetJitterPacketLossJitter";
	public final static String WIDGET_JITTER_LATENCIES = "widgetJitterLatencies";
	public final static String WIDGET_JITTER_MIN_MAX_AVG_PACKET_LOSS = "widgetJitterMinMaxAvgPacketLoss";
	public final static String WIDGET_JITTER_MIN_MAX_AVG_JITTER = "widgetJitterMinMaxAvgJitter";
	public final static String WIDGET_JITTER_MIN_MAX_AVG_LATENCY = "widgetJitterMinMaxAvgLatency";

	public final static String WIDGET_ICMP_JITTER_PACKET_LOSS_JITTER = "widgetIcmpJitterPacketLossJitter";
	public final static String WIDGET_ICMP_JITTER_LATENCIES = "widgetIcmpJitterLatencies";
	public final static String WIDGET_ICMP_JITTER_MIN_MAX_AVG_JITTER = "widgetIcmpJitterMinMaxAvgJitter";
	public final static String WIDGET_ICMP_JITTER_MIN_MAX_AVG_LATENCY = "widgetIcmpJitterMinMaxAvgLatency";
	public final static String WIDGET_ICMP_JITTER_MIN_MAX_AVG_PACKET_LOSS = "widgetIcmpJitterMinMaxAvgPacketLoss";
	
	public IpSlaContextPlugin()
	{
		super(IpSlaHelper.IP_SLA_DESCRIPTION);
	}
	
	@Override
	public void initialize() throws PluginException
	{
		super.initialize();
		// The owner "%" gives the same path pattern that install(ServerContext) hands to the
		// container builder, so the permission and the user containers cover the same contexts.
		Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(contextPath("%"), Lres.get().getString("ipsla"), true,
				true));
	}
	
	@Override
	public void globalInit(Context rootContext) throws PluginException
	{
		try
		{
	        // A ContextException is wrapped because this override may only throw PluginException.
	        IpSlaHelper.createGlobalConfigContext(this, rootContext);
		} catch (ContextException ex)
		{
			throw new PluginException(ex);
		}		
	}

	@Override
	public void install(ContextManager cm) throws ContextException, PluginException
	{
		// The helper steps run in this order, and the first one that throws stops the rest. Any
		// exception, including a runtime one, is rethrown as ContextException, so
		// super.install(cm) is then never reached.
		try
		{
			IpSlaHelper.createAggregationContext();
			IpSlaHelper.createDeviceTypeDynamicGroups();
			IpSlaHelper.createAlerts(GROUP_IPSLA);
			IpSlaHelper.createQueries(GROUP_IPSLA);
			IpSlaHelper.createWidgets(GROUP_IPSLA);
			IpSlaHelper.createDashboards(GROUP_IPSLA);
			IpSlaHelper.createDefaultStatisticsChannels();
			IpSlaHelper.setGlobalSynchronizationOptionsForNecessaryTables();
		} catch (Exception ex)
		{
			throw new ContextException(ex);
		}
		// Reached only after every helper step has succeeded.
		super.install(cm);
	}
	
	@Override
	public void install(ServerContext context) throws ContextException, PluginException
	{
		// The builder is registered once for each user context that passes through install.
		if (context instanceof UserContext)
		{
			UserContext uc = (UserContext)context;
			uc.registerContainerBuilder(new DefaultResourceContainerBuilder(contextPath("%"))
			{
				@Override
				public void buildImpl(UserContext context) throws ContextException
				{
					// The tests context is added as a child first and then made visible under
					// CTX_IPSLA. dismantleImpl undoes these steps in reverse order, hiding the
					// child before removing it.
					context.addChild(new IpSlaTestsContext());
					context.addVisibleChild(CTX_IPSLA, false);
				}
	
				@Override
				public void dismantleImpl(UserContext context) throws ContextException
				{
					context.removeVisibleChild(CTX_IPSLA, false);
					context.removeChild(CTX_IPSLA);
				}
			});
		}
		
		// A device context can also be a user context, so the two checks are independent ifs
		// rather than an else branch.
		if (context instanceof DeviceContext)
		{
			try
			{
				// Reads the first value of the first record. The actions are added only when that
				// value is an Integer, so null or any other type leaves the device without them.
				DataTable dt = context.getVariable("rttMonApplResponder", Server.getCallerController());
				Object responder = dt.rec().getValue(0);
				if (responder instanceof Integer)
				{
					ServerActionDefinition def = new ServerActionDefinition(ACTION_COPY_RUNNING_CONF_TO_STARTUP, Lres.get().getString("actionCopyRunningConfToStartup"),
							CopyConfigurationAction.class);
					// Both actions get manager permissions and the same localized group label, so
					// they are listed together under the IP SLA group.
					def.setPermissions(ServerPermissionChecker.getManagerPermissions());

					String ipslaGroupDescription = Lres.get().getString(CTX_IPSLA);
					def.setGroup(ipslaGroupDescription);
					context.addActionDefinition(def);

					// The def variable is reused for the second action; the first definition has
					// already been added.
					def = new ServerActionDefinition(ACTION_CHANGE_RESPONDER_STATUS, Lres.get().getString("actionChangeResponderStatus"),
							ChangeResponderStatusAction.class);
					def.setPermissions(ServerPermissionChecker.getManagerPermissions());
					def.setGroup(ipslaGroupDescription);
					context.addActionDefinition(def);
				}
			} catch (ContextException ex)
			{
				// Devices without the responder variable get no IP SLA actions
			}
		}		
		// Runs for every context type, including after the device-variable ContextException has
		// been swallowed.
		super.install(context);
	}
	
	/**
	 * Joins the user context path of owner with CTX_IPSLA. With owner "%" this gives the pattern
	 * used for the default permission and the container builder.
	 */
	public static String contextPath(String owner)
	{
		return ContextUtils.createName(ContextUtils.userContextPath(owner), CTX_IPSLA);
	}
	
	/**
	 * Appends the device name one level below the owner's IP SLA context.
	 */
	public static String contextPath(String owner, String device)
	{
		return ContextUtils.createName(contextPath(owner), device);
	}
	
	/**
	 * Gives a sibling of the IP SLA context under the same user path, named CTX_IPSLA + "_groups",
	 * that is "ipsla_groups".
	 */
	public static String groupsContextPath(String owner)
	{
		return ContextUtils.createName(ContextUtils.userContextPath(owner), CTX_IPSLA + "_groups");
	}
	
	/**
	 * The second argument is used only as the child name below groupsContextPath(owner).
	 */
	public static String groupContextPath(String owner, String device)
	{
		return ContextUtils.createName(groupsContextPath(owner), device);
	}
}

/*
 * Builds the root of a tree of server contexts. It declares the root's variables, functions,
 * events and actions, attaches the top-level child contexts, and drives the global plugin
 * lifecycle. Each getV method pairs by name with a variable declared in setupMyself and fills a
 * record in the same field order that the static block gives that variable's format. The callF
 * methods and two per-instance implementations serve the declared functions: registration, login,
 * logout, password change, stored-data lookup, native SQL, restart and stop. Plugins are
 * initialized in setupChildren, started in start unless safe mode is on, and stopped and then
 * deinitialized in stop.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextVisitor;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.ClusterNodeStatus;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.CommonServerFormats;
import com.renretec.aggregate.common.server.RootContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.ThreadUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.ChainedEditPropertiesAction;
import com.renretec.linkserver.commondata.CommonDataContext;
import com.renretec.linkserver.action.common.CreateResourcesAction;
import com.renretec.linkserver.action.common.DeleteResourcesAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.cluster.ClusterController;
import com.renretec.linkserver.config.ConfigContext;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.event.EventsContext;
import com.renretec.linkserver.plugin.PluginsGlobalConfigContext;
import com.renretec.linkserver.plugin.context.discovery.DiscoveryContext;
import com.renretec.linkserver.security.License;
import com.renretec.linkserver.security.LicenseManager;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.linkserver.user.UsersContext;
import com.renretec.linkserver.util.ServerUtils;
import com.renretec.linkserver.util.ThreadPoolDescriptor;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.Statistics;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;

/**
 * The root is created with an empty name, and every context added in setupChildren hangs below it.
 * Formats are static and shared by all instances, while the restart and stop implementations
 * belong to each instance.
 */
public class RootContext extends BaseServerContext implements RootContextConstants {

    /**
     * This group name is shared by the eventStatistics and variableStatistics variables and by the
     * viewDatabaseStatistics action, which edits this group.
     */
    private static final String GROUP_STATISTICS = "statistics";

    /**
     * Only VFT_VERSION, VFT_STATUS and the two getData formats are created here. Every other
     * format is assigned in the static block at the end. VFT_STATUS also receives its fields
     * there, so that block must keep field order aligned with getVstatus.
     */
    private static final TableFormat VFT_VERSION = new TableFormat(1, 1, "<version><S>");
    private static final TableFormat VFT_STATUS = new TableFormat(1, 1);
    private static final TableFormat VFT_DATABASE;
    private static final TableFormat VFT_TABLES;
    private static final TableFormat VFT_LICENSE;
    private static final TableFormat VFT_PLUGINS;
    private static final TableFormat VFT_SYSINFO;
    private static final TableFormat VFT_ENVIRONMENT;
    private static final TableFormat VFT_CONNECTIONS;
    private static final TableFormat VFT_THREADS;
    /**
     * VFT_POOLS, FIFT_CHANGE_PASSWORD, FIFT_REGISTER, FIFT_RESTART and FIFT_STOP are public, so
     * code outside this class can reuse them. initThreadPoolRecord writes values in VFT_POOLS
     * column order.
     */
    public static final TableFormat VFT_POOLS;
    private static final TableFormat VFT_CLUSTER;
    private static final TableFormat VFT_EVENT_RULE_STATISTICS;
    private static final TableFormat VFT_EVENT_STATISTICS;
    private static final TableFormat VFT_VARIABLE_STATISTICS;
    public static final TableFormat FIFT_CHANGE_PASSWORD;
    private static final TableFormat FIFT_EXECUTE_QUERY;
    public static final TableFormat FIFT_REGISTER;
    public static final TableFormat FIFT_RESTART;
    public static final TableFormat FIFT_STOP;
    private static final TableFormat FIFT_EXECUTE_NATIVE_QUERY;
    /**
     * The getData input has one field keyed Data.FIF_ID, which callFgetData reads with getLong.
     */
    private static final TableFormat FIFT_GET_DATA = new TableFormat(1, 1, "<" + Data.FIF_ID + "><L>");
    /**
     * The getData output carries the Data object itself in its single field keyed Data.FOF_DATA.
     */
    private static final TableFormat FOFT_GET_DATA = new TableFormat(1, 1, "<" + Data.FOF_DATA + "><A><F=N>");
    private static final TableFormat EFT_FEEDBACK;
    private static final TableFormat EFT_CONTEXT_ADDED;
    private static final TableFormat EFT_CONTEXT_REMOVED;
    private static final TableFormat EFT_CONTEXT_CREATED;
    private static final TableFormat EFT_CONTEXT_DESTROYED;
    private static final TableFormat EFT_CONTEXT_INFO_CHANGED;
    private static final TableFormat EF_CONTEXT_RELOCATED;

    public RootContext() {
        super("");
    }

    /**
     * The root itself gets the null permission set from DefaultPermissionChecker, while listing
     * its children uses observer level. getVisibleChildrenImpl further narrows which children a
     * caller sees.
     */
    @Override
    public void setupPermissions() {
        setPermissions(DefaultPermissionChecker.getNullPermissions());
        setChildrenViewPermissions(ServerPermissionChecker.getObserverPermissions());
    }

    @Override
    public void setupMyself() throws ContextException {
        super.setupMyself();

        // The description joins the configured server description with the same hard-coded version
        // string that getVversion and getVstatus return, so all three places must change together.
        setDescription(Server.getConfig().getServerDescription() + " v" + "5.01.00");
        setIconId("st_server");

        setChildrenSortingEnabled(true);

        // version is the only variable here without setReadPermissions. It keeps its default read
        // permission, while every other variable below requires admin permissions.
        addVariableDefinition(new VariableDefinition("version", VFT_VERSION, true, false, Lsres.get().getString("srvServerVersion"), "default"));

        // Variables in the "status" group are what the viewServerInfo action opens, because that
        // action edits group "status" of this context.
        VariableDefinition vd = new VariableDefinition("status", VFT_STATUS, true, false, Lsres.get().getString("srvServerStatus"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("database", VFT_DATABASE, true, false, Lsres.get().getString("srvDatabaseStats"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("tables", VFT_TABLES, true, false, Lsres.get().getString("srvDatabaseTableStats"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("sysinfo", VFT_SYSINFO, true, false, Lsres.get().getString("srvContextStatistics"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("license", VFT_LICENSE, true, false, Lsres.get().getString("licLicenseInformation"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("plugins", VFT_PLUGINS, true, false, Lsres.get().getString("srvActivePlugins"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("connections", VFT_CONNECTIONS, true, false, Lsres.get().getString("srvActiveClientConnections"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("cluster", VFT_CLUSTER, true, false, Lsres.get().getString("srvClusterStatus"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("threads", VFT_THREADS, true, false, Cres.get().getString("threads"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("pools", VFT_POOLS, true, false, Lsres.get().getString("srvPoolStats"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("environment", VFT_ENVIRONMENT, true, false, Lsres.get().getString("srvServerEnvironment"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("eventRuleStatistics", VFT_EVENT_RULE_STATISTICS, true, false, Lsres.get().getString("srvEventRuleStatistics"), "status");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        // These two go in GROUP_STATISTICS instead of "status", so viewDatabaseStatistics shows
        // them rather than viewServerInfo. Their getters run grouped queries against the database
        // on every read.
        vd = new VariableDefinition("eventStatistics", VFT_EVENT_STATISTICS, true, false, Lsres.get().getString("srvEventStatistics"), GROUP_STATISTICS);
        vd.setIconId("fi_event");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        vd = new VariableDefinition("variableStatistics", VFT_VARIABLE_STATISTICS, true, false, Lsres.get().getString("srvVariableStatistics"), GROUP_STATISTICS);
        vd.setIconId("fi_variable");
        vd.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
        addVariableDefinition(vd);

        // register gets no permission setting here. callFregister therefore does its own check: it
        // refuses non-admin callers when self-registration is switched off in the configuration.
        addFunctionDefinition(new FunctionDefinition("register", FIFT_REGISTER, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userRegisterNewUser"), "default"));
        // login and logout are the only functions here defined without a group argument and
        // without a permission setting.
        addFunctionDefinition(new FunctionDefinition("login", CommonServerFormats.FIFT_LOGIN, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userLogIn")));
        addFunctionDefinition(new FunctionDefinition("logout", TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("userLogOut")));

        FunctionDefinition fd = new FunctionDefinition("changePassword", FIFT_CHANGE_PASSWORD, TableFormat.EMPTY_FORMAT,
                Lsres.get().getString("userChangePassword"), "default");
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        // restart and stop run through the per-instance FunctionImplementation fields declared
        // near the end of the class, not through a callF method.
        fd = new FunctionDefinition("restart", FIFT_RESTART, TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvRestartServer"), "default");
        fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
        fd.setImplementation(defaultRestartImplementation);
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("stop", FIFT_STOP, TableFormat.EMPTY_FORMAT, Lsres.get().getString("srvStopServer"), "default");
        fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
        fd.setImplementation(defaultStopImplementation);
        addFunctionDefinition(fd);

        // The query functions are all marked concurrent. executeQuery is open to observers, while
        // executeNativeQuery below requires admin permissions.
        fd = new FunctionDefinition("executeQuery", FIFT_EXECUTE_QUERY, null, Lsres.get().getString("sqlExecuteQuery"), "default");
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        fd.setConcurrent(true);
        addFunctionDefinition(fd);

        fd = new FunctionDefinition("adsorbQueryResults", null, TableFormat.EMPTY_FORMAT, Lsres.get().getString("sqlAdsorbQueryResults"));
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        fd.setConcurrent(true);
        addFunctionDefinition(fd);

        // The output format is null because callFexecuteNativeQuery returns either an
        // affected-rows record or whatever table the select produces, so the shape depends on the
        // query.
        fd = new FunctionDefinition("executeNativeQuery", FIFT_EXECUTE_NATIVE_QUERY, null, Lsres.get().getString("sqlExecuteNativeQuery"), "default");
        fd.setPermissions(ServerPermissionChecker.getAdminPermissions());
        fd.setConcurrent(true);
        addFunctionDefinition(fd);

        // getData is hidden and concurrent. It is the only function here created without a
        // description or group.
        fd = new FunctionDefinition(Data.F_GET_DATA, FIFT_GET_DATA, FOFT_GET_DATA);
        fd.setPermissions(ServerPermissionChecker.getObserverPermissions());
        fd.setConcurrent(true);
        fd.setHidden(true);
        addFunctionDefinition(fd);

        // Each context lifecycle event has a one-field context format built in the static block,
        // requires admin permissions and gets expiration period 0.
        EventDefinition ed = new EventDefinition("contextAdded", EFT_CONTEXT_ADDED);
        ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        ed = new EventDefinition("contextRemoved", EFT_CONTEXT_REMOVED);
        ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        ed = new EventDefinition("contextCreated", EFT_CONTEXT_CREATED);
        ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        ed = new EventDefinition("contextDestroyed", EFT_CONTEXT_DESTROYED);
        ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        ed = new EventDefinition("contextInfoChanged", EFT_CONTEXT_INFO_CHANGED);
        ed.setPermissions(ServerPermissionChecker.getAdminPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        // contextRelocated is the only synchronous event here. It uses the null permission set and
        // carries old and new path fields.
        ed = new EventDefinition("contextRelocated", EF_CONTEXT_RELOCATED);
        ed.setSynchronous(true);
        ed.setPermissions(DefaultPermissionChecker.getNullPermissions());
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        // feedback gets no permission setting and carries a single message field.
        ed = new EventDefinition("feedback", EFT_FEEDBACK);
        ed.setExpirationPeriod(0);
        addEventDefinition(ed);

        // The configure action edits the default group of the "config" context and is chained to
        // restartOp. That is why restartOp is created here, before the chain is built. It is
        // configured further down and added again there as a standalone action.
        EditPropertiesAction configureBeforeRestart = new EditPropertiesAction("configureServer", Lsres.get().getString("confServerConfiguration"),
                Lsres.get().getString("confConfigureServer"), "config", "default");
        CallFunctionAction restartOp = new CallFunctionAction("restart", Lsres.get().getString("srvRestartServer"), this, "restart");
        ChainedEditPropertiesAction configureOp = new ChainedEditPropertiesAction(this, configureBeforeRestart, this, restartOp);
        configureOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        configureOp.setIcon("cm_properties");
        // configureServer is the action marked as default on the root.
        configureOp.setDefault(true);
        addActionDefinition(configureOp);

        // Opens group "status" of this context, which holds all the admin-only status variables,
        // in a dockable frame.
        EditPropertiesAction viewOp = new EditPropertiesAction("viewServerInfo", Lsres.get().getString("srvServerInformation"),
                Lsres.get().getString("srvViewServerInformation"), this, "status");
        viewOp.setIcon("cm_status");
        viewOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        viewOp.setUseDockableFrame(true);
        addActionDefinition(viewOp);

        // Resource creation and deletion are class-based server actions at manager level, lower
        // than the admin level that most root actions require.
        ServerActionDefinition createResources = new ServerActionDefinition("createResources", Lsres.get().getString("conCreateResources"),
                CreateResourcesAction.class);
        createResources.setIcon("cm_create");
        createResources.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(createResources);

        ServerActionDefinition deleteResources = new ServerActionDefinition("deleteResources", Lsres.get().getString("conDeleteResources"),
                DeleteResourcesAction.class);
        deleteResources.setIcon("cm_delete");
        deleteResources.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(deleteResources);

        // Stop shows a parameters dialog before calling the stop function, whose input is
        // FIFT_STOP, and uses a dedicated error header if the call fails.
        CallFunctionAction stopOp = new CallFunctionAction("stop", Lsres.get().getString("srvStopServer"), this, "stop");
        stopOp.setShowParamsDialog(true);
        stopOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        stopOp.setErrorMessageHeader(Lsres.get().getString("srvErrStoppingServer"));
        stopOp.setIcon("cm_stop");
        addActionDefinition(stopOp);

        // Finishes configuring restartOp, which was created earlier for the configure chain, then
        // adds it on its own.
        restartOp.setShowParamsDialog(true);
        restartOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        restartOp.setErrorMessageHeader(Lsres.get().getString("srvErrRestartingServer"));
        restartOp.setIcon("cm_restart");
        addActionDefinition(restartOp);

        // The permission here matches the operator permission set on the changePassword function
        // above.
        CallFunctionAction changePasswordOp = new CallFunctionAction("changePassword", Lsres.get().getString("userChangePassword"), this,
                "changePassword");
        changePasswordOp.setShowParamsDialog(true);
        changePasswordOp.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addActionDefinition(changePasswordOp);

        // From here on, most actions call functions on other contexts addressed by path,
        // "utilities" or "events", rather than on this root. Those functions are not defined in
        // this class.
        CallFunctionAction execute = new CallFunctionAction("execute", Lsres.get().getString("acExecuteApp"), "utilities",
                "execute");
        execute.setShowParamsDialog(true);
        execute.setShowResult(true);
        execute.setShowResultInDockableFrame(true);
        execute.setPermissions(ServerPermissionChecker.getAdminPermissions());
        execute.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(execute);

        // checkMail needs only engineer permissions and, unlike its neighbours, shows no
        // parameters dialog.
        CallFunctionAction checkMail = new CallFunctionAction("checkMail", Lsres.get().getString("mailCheckMail"),
                "utilities", "checkMail");
        checkMail.setPermissions(ServerPermissionChecker.getEngineerPermissions());
        checkMail.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(checkMail);

        CallFunctionAction action = new CallFunctionAction("variableHistory", Lsres.get().getString("conViewVariableHistory"),
                "utilities", "variableHistory");
        action.setIcon("cm_history");
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(true);
        action.setPermissions(ServerPermissionChecker.getAdminPermissions());
        action.setResultDialogHeader(Lsres.get().getString("conVariableHistory"));
        addActionDefinition(action);

        // Event history and mass deletion call the get and massDelete functions of the "events"
        // context.
        action = new CallFunctionAction("eventHistory", Lsres.get().getString("conViewEventHistory"),
                "events", "get");
        action.setIcon("cm_history");
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(true);
        action.setPermissions(ServerPermissionChecker.getAdminPermissions());
        addActionDefinition(action);

        CallFunctionAction deleteHistoryOp = new CallFunctionAction("deleteEvents", Lsres.get().getString("conDeleteEventHistory"),
                "events", "massDelete");
        deleteHistoryOp.setShowParamsDialog(true);
        deleteHistoryOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        addActionDefinition(deleteHistoryOp);

        // Viewing, raw viewing and purging share the statistics group label, and each calls a
        // different "utilities" function.
        action = new CallFunctionAction("viewStatistics", Lsres.get().getString("conViewStatistics"), "utilities",
                "statistics");
        action.setGroup(Lsres.get().getString("spcStatistics"));
        action.setIcon("var_statistics");
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(true);
        action.setPermissions(ServerPermissionChecker.getAdminPermissions());
        action.setResultDialogHeader(Lsres.get().getString("spcStatistics"));
        addActionDefinition(action);

        action = new CallFunctionAction("viewRawStatistics", Lsres.get().getString("conViewRawStatistics"), "utilities",
                "rawStatistics");
        action.setGroup(Lsres.get().getString("spcStatistics"));
        action.setIcon("var_statistics");
        action.setShowParamsDialog(true);
        action.setShowResult(true);
        action.setShowResultInDockableFrame(true);
        action.setPermissions(ServerPermissionChecker.getAdminPermissions());
        action.setResultDialogHeader(Lsres.get().getString("conRawStatistics"));
        addActionDefinition(action);

        CallFunctionAction purgeStatistics = new CallFunctionAction("purgeStatistics", Lsres.get().getString("spcPurgeStatistics"),
                "utilities", "deleteStatistics");
        purgeStatistics.setGroup(Lsres.get().getString("spcStatistics"));
        purgeStatistics.setShowParamsDialog(true);
        purgeStatistics.setPermissions(ServerPermissionChecker.getAdminPermissions());
        addActionDefinition(purgeStatistics);

        // Edits GROUP_STATISTICS of this context, so it shows eventStatistics and
        // variableStatistics, listed under the advanced-actions group.
        EditPropertiesAction dbStatsOp = new EditPropertiesAction("viewDatabaseStatistics", Lsres.get().getString("srvDatabaseStatistics"),
                Lsres.get().getString("srvViewDatabaseStatistics"), this, GROUP_STATISTICS);
        dbStatsOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
        dbStatsOp.setUseDockableFrame(true);
        dbStatsOp.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(dbStatsOp);

        // sendMail, sendSms and updateHost follow one pattern: a parameters dialog, admin
        // permissions and the advanced-actions group.
        CallFunctionAction sendMail = new CallFunctionAction("sendMail", Lsres.get().getString("mailSendMail"), "utilities",
                "sendMail");
        sendMail.setShowParamsDialog(true);
        sendMail.setPermissions(ServerPermissionChecker.getAdminPermissions());
        sendMail.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(sendMail);

        CallFunctionAction sendSms = new CallFunctionAction("sendSms", Lsres.get().getString("conSendSms"), "utilities",
                "sendSms");
        sendSms.setShowParamsDialog(true);
        sendSms.setPermissions(ServerPermissionChecker.getAdminPermissions());
        sendSms.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(sendSms);

        CallFunctionAction updateHost = new CallFunctionAction("updateHost", Lsres.get().getString("conUpdateHost"), "utilities",
                "updateHost");
        updateHost.setShowParamsDialog(true);
        updateHost.setPermissions(ServerPermissionChecker.getAdminPermissions());
        updateHost.setGroup(Lsres.get().getString("acAdvancedActions"));
        addActionDefinition(updateHost);

        addHelpAction("ls_conref_root");
    }

    @Override
    public void setupChildren() throws ContextException {
        // The order below decides which children already exist when initPlugins hands this root to
        // each plugin's globalInit.
        super.setupChildren();

        addChild(new UtilitiesContext());

        addChild(new PluginsGlobalConfigContext());

        addChild(new AdministrationContext());
        // initPlugins runs after the utilities, plugin configuration and administration contexts
        // are attached, but before config, events, users, devices, groups and common data. A
        // plugin's globalInit therefore sees only the earlier children.
        initPlugins();

        addChild(new ConfigContext(Server.getConfig(), false));
        addChild(new EventsContext());
        addChild(new UsersContext());

        // Device aggregation contexts get index 400, device groups 390 and common data 380, which
        // gives them a descending order among the root's sorted children.
        ServerContextUtils.createAggregationContexts(this, "devices", Lsres.get().getString("devDevices"), 400, "st_devices",
                "ls_conref_devices", "discovery");
        addVisibleChild("devices");
        addChild(new DiscoveryContext());

        ServerContextUtils.createAggregationContexts(this, "devgroups", Lsres.get().getString("grpDevGroups"), 390, "st_groups",
                "ls_conref_groups", Lsres.get().getString("grpDevGroups"));
        addVisibleChild("devgroups");

        // The common data aggregation is built from CommonDataContext.CTX_COMMON and the path that
        // ContextUtils.commonDataContextPath gives for "%".
        StandardAggregationContext common = new StandardAggregationContext(CommonDataContext.CTX_COMMON, Lsres.get().getString("cdCommonData"),
                ContextUtils.commonDataContextPath("%"), "st_common_data", "ls_conref_common_data");
        common.setIndex(380);
        addChild(common);

        // DebugContext is added only while the server runs in debugging mode.
        if (Server.isDebugging()) {
            addChild(new DebugContext());
        }
    }

    @Override
    protected Collection<String> getVisibleChildrenImpl(CallerController caller) {
        // A LinkedHashSet keeps the superclass order and drops duplicates, so adding "users" or
        // "plugins" again when already present changes nothing.
        Set<String> children = new LinkedHashSet<>();
        children.addAll(super.getVisibleChildrenImpl(caller));

        // "users" is listed when the caller has admin permissions on the root, or sees more than
        // one child of the users context. Example: a non-admin who sees only their own user gets
        // moreThanOneUser false and no "users" entry, while seeing two users gives true.
        boolean adminInRoot = Server.getPermissionChecker().has(caller, ServerPermissionChecker.getAdminPermissions(), this);
        Context usersContext = Server.getContextManager().get("users", caller);
        // A null users context counts as not having more than one user.
        boolean moreThanOneUser = usersContext != null ? usersContext.getChildren(caller).size() > 1 : false;

        if (adminInRoot || moreThanOneUser) {
            children.add("users");
        }
        // "plugins" is added for every caller.
        children.add("plugins");

        return children;
    }

    private void initPlugins() {
        // The raw List cast turns the director's result into a list of AggreGatePlugin. Each
        // globalInit receives this root, and any Throwable is logged so one failing plugin does
        // not keep the others from initializing.
        List<AggreGatePlugin> plugins = (List) Server.getPluginDirector().getPlugins(AggreGatePlugin.class);

        for (AggreGatePlugin plugin : plugins) {
            try {
                plugin.globalInit(this);
            } catch (Throwable ex) {
                Log.PLUGINS.error("Error initializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }
        }
    }

    private void startPlugins() {
        // Same loop as initPlugins but calling globalStart, again catching Throwable for each
        // plugin.
        List<AggreGatePlugin> plugins = (List) Server.getPluginDirector().getPlugins(AggreGatePlugin.class);

        for (AggreGatePlugin plugin : plugins) {
            try {
                plugin.globalStart();
            } catch (Throwable ex) {
                Log.PLUGINS.error("Error starting plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void start() {
        // In safe mode the method returns before both startPlugins and super.start.
        if (Server.getRuntimeConfig().isSafeMode()) {
            return;
        }

        // Plugins are started before the base start runs.
        startPlugins();

        super.start();
    }

    @Override
    public void stop() {
        // Shutdown runs in the reverse order of start: plugins are stopped and deinitialized
        // before super.stop.
        stopAndDeinitPlugins();

        super.stop();
    }

    private void stopAndDeinitPlugins() {
        List<AggreGatePlugin> plugins = (List) Server.getPluginDirector().getPlugins(AggreGatePlugin.class);

        // For each plugin, globalStop is followed by globalDeinit with this root. A
        // PluginException from stop is logged and deinit still runs for that plugin. Both catches
        // cover PluginException only, so any other exception leaves the loop.
        for (AggreGatePlugin plugin : plugins) {
            //stop
            try {
                plugin.globalStop();
            } catch (PluginException ex) {
                Log.PLUGINS.error("Error stopping plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }

            //deinit
            try {
                plugin.globalDeinit(this);
            } catch (PluginException ex) {
                Log.PLUGINS.error("Error deinitializing plugin '" + plugin.getDescription() + "': " + ex.getMessage(), ex);
            }
        }
    }

    public DataTable getVversion(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Returns the hard-coded version string as the single record of VFT_VERSION.
        return new DataRecord(def.getFormat()).addString("5.01.00").wrap();
    }

    public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Values go in VFT_STATUS field order: name, version, startTime, uptime, freeMemory,
        // maxMemory, totalMemory, eventQueueLength.
        DataRecord rec = new DataRecord(def.getFormat());

        rec.addString(Server.getConfig().getServerDescription());
        rec.addString("5.01.00");
        rec.addDate(Server.getStartTime());
        // Uptime is now minus the start time, in milliseconds. A start 90000 ms ago yields 90000.
        rec.addLong(System.currentTimeMillis() - Server.getStartTime().getTime());
        // The memory figures are bytes divided by 1024 with integer division: 1073741824 bytes
        // become 1048576, and 1500 bytes become 1.
        rec.addLong(Runtime.getRuntime().freeMemory() / 1024);
        rec.addLong(Runtime.getRuntime().maxMemory() / 1024);
        rec.addLong(Runtime.getRuntime().totalMemory() / 1024);
        rec.addInt(Server.getContextManager().getEventQueueLength());

        return rec.wrap();
    }

    public DataTable getVdatabase(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataRecord res = new DataRecord(def.getFormat());
        // Hibernate statistics are cumulative counters of the session factory and stay at zero
        // while statistics collection is off. Values follow VFT_DATABASE: queries, transactions,
        // loaded, updated, inserted, deleted, maxQueryTime.
        Statistics statistics = Server.getDaoFactory().getSessionFactory().getStatistics();

        res.addLong(statistics.getQueryExecutionCount());
        res.addLong(statistics.getTransactionCount());
        res.addLong(statistics.getEntityLoadCount());
        res.addLong(statistics.getEntityUpdateCount());
        res.addLong(statistics.getEntityInsertCount());
        res.addLong(statistics.getEntityDeleteCount());
        res.addLong(statistics.getQueryExecutionMaxTime());

        return res.wrap();
    }

    public DataTable getVtables(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        Statistics statistics = Server.getDaoFactory().getSessionFactory().getStatistics();
        // One row per entity name known to the statistics, holding its load, update, insert and
        // delete counts. An empty name array gives an empty table.
        String[] entities = statistics.getEntityNames();

        for (int i = 0; i < entities.length; i++) {
            String entity = entities[i];
            EntityStatistics entityStatistics = statistics.getEntityStatistics(entity);
            DataRecord rec = res.addRecord();

            rec.addString(entity);
            rec.addLong(entityStatistics.getLoadCount());
            rec.addLong(entityStatistics.getUpdateCount());
            rec.addLong(entityStatistics.getInsertCount());
            rec.addLong(entityStatistics.getDeleteCount());
        }

        return res;
    }

    public DataTable getVsysinfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // A visitor walks this context and its descendants, adding one row per visited context,
        // and a final totals row is appended after the walk.
        DataTable res = new DataTable(def.getFormat());

        // Holders give the anonymous visitor counters it can change, because locals captured by an
        // inner class must be effectively final.
        final Holder<Integer> contextCount = new Holder<>(0);
        final Holder<Integer> variableCount = new Holder<>(0);
        final Holder<Integer> functionCount = new Holder<>(0);
        final Holder<Integer> eventCount = new Holder<>(0);
        final Holder<Integer> actionCount = new Holder<>(0);
        final Holder<Long> variablesRead = new Holder<>(0L);
        final Holder<Long> variablesWritten = new Holder<>(0L);
        final Holder<Long> functionsCalled = new Holder<>(0L);
        final Holder<Long> eventsFired = new Holder<>(0L);

        accept(new DefaultContextVisitor() {
            @Override
            public void visit(Context context) throws ContextException {
                // The cast assumes every visited context is a ServerContext, which the
                // getActionDefinitions call below needs.
                ServerContext lsc = (ServerContext) context;

                // Definitions are listed with the context manager's own caller controller, not the
                // caller of this read.
                List<VariableDefinition> variables = context.getVariableDefinitions(getContextManager().getCallerController());
                int vc = variables.size();
                long reads = 0;
                long writes = 0;

                // Reads and writes are the sums of getGetCount and getSetCount over the context's
                // variables. Two variables with 10 and 5 reads give reads 15.
                for (VariableDefinition def : variables) {
                    reads += context.getVariableData(def.getName()).getGetCount();
                    writes += context.getVariableData(def.getName()).getSetCount();
                }

                List<FunctionDefinition> functions = context.getFunctionDefinitions(getContextManager().getCallerController());
                int fc = functions.size();
                long calls = 0;

                for (FunctionDefinition def : functions) {
                    calls += context.getFunctionData(def.getName()).getExecutionCount();
                }

                List<EventDefinition> events = context.getEventDefinitions(getContextManager().getCallerController());
                int ec = events.size();
                long fires = 0;

                for (EventDefinition def : events) {
                    fires += context.getEventData(def.getName()).getFireCount();
                }

                List<ActionDefinition> actions = lsc.getActionDefinitions(getContextManager().getCallerController());
                int ac = actions.size();

                // Totals accumulate across visits, and the context count grows by one per visit.
                contextCount.put(contextCount.get() + 1);
                variableCount.put(variableCount.get() + vc);
                functionCount.put(functionCount.get() + fc);
                eventCount.put(eventCount.get() + ec);
                actionCount.put(actionCount.get() + ac);
                variablesRead.put(variablesRead.get() + reads);
                variablesWritten.put(variablesWritten.get() + writes);
                functionsCalled.put(functionsCalled.get() + calls);
                eventsFired.put(eventsFired.get() + fires);

                DataRecord rec = res.addRecord();

                // Each row holds the detailed context string, four definition counts and four
                // activity counts, in VFT_SYSINFO order.
                rec.addString(context.toDetailedString());
                rec.addInt(vc);
                rec.addInt(fc);
                rec.addInt(ec);
                rec.addInt(ac);
                rec.addLong(reads);
                rec.addLong(writes);
                rec.addLong(calls);
                rec.addLong(fires);
            }
        });

        // The totals row comes last. Two contexts with 3 and 5 variables yield variableCount 8 and
        // a label with the context count 2 formatted into srvContextCount.
        DataRecord rec = res.addRecord();
        rec.addString(Cres.get().getString("total") + " (" + MessageFormat.format(Lsres.get().getString("srvContextCount"), contextCount.get()) + ")");
        rec.addInt(variableCount.get());
        rec.addInt(functionCount.get());
        rec.addInt(eventCount.get());
        rec.addInt(actionCount.get());
        rec.addLong(variablesRead.get());
        rec.addLong(variablesWritten.get());
        rec.addLong(functionsCalled.get());
        rec.addLong(eventsFired.get());

        return res;
    }

    public DataTable getVenvironment(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable sysinfo = new DataTable(def.getFormat());

        // Copying into a TreeMap sorts the properties by key, so rows come out in key order. Each
        // value is read again from System.getProperties and turned into a string.
        TreeMap properties = new TreeMap<Object, Object>(System.getProperties());

        for (Object property : properties.keySet()) {
            sysinfo.addRecord().addString(property.toString()).addString(System.getProperties().get(property).toString());
        }

        return sysinfo;
    }

    public DataTable getVconnections(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable sysinfo = new DataTable(def.getFormat());

        // Only controllers that have a username, are not headless and are logged in are listed.
        // The user column shows the user context's string form, or the raw username when no user
        // context is found.
        for (CallerController cc : AbstractCallerController.getControllers()) {
            if (cc.getUsername() != null && !cc.isHeadless() && cc.isLoggedIn()) {
                UserContext userContext = UserManager.getUserContext(cc.getUsername());

                DataRecord rec = sysinfo.addRecord();
                rec.addString(userContext != null ? userContext.toString() : cc.getUsername());
                rec.addString(cc.getType());
                rec.addDate(cc.getCreationTime());
                rec.addString(cc.getAddress());
            }
        }

        return sysinfo;
    }

    public DataTable getVcluster(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable nodes = new DataTable(def.getFormat());
        // When there is no cluster controller, the result is an empty table.
        ClusterController controller = Server.getClusterController();

        if (controller != null) {
            for (ClusterNodeStatus ns : controller.getStatuses()) {
                DataRecord rec = nodes.addRecord();

                rec.addString(ns.getId());
                rec.addInt(ns.getRole());

                // The time column is milliseconds since the node's last heartbeat, or null when
                // none is recorded. A heartbeat at 1000 read at 4500 gives 3500. The role is the
                // integer keyed by selection values 0, 1 and 2 of the role field.
                Date hbt = ns.getLastHeartBeatTime();
                rec.addLong(hbt != null ? (Long) (System.currentTimeMillis() - hbt.getTime()) : null);
            }
        }

        return nodes;
    }

    public DataTable getVthreads(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());
        // getAllStackTraces takes a snapshot of live threads and their stacks. Each stack becomes
        // a nested table built by ThreadUtils.createStackTraceTable.
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();

        for (Map.Entry<Thread, StackTraceElement[]> entry : threads.entrySet()) {
            Thread thread = entry.getKey();

            DataRecord rec = res.addRecord();
            rec.addLong(thread.getId());
            rec.addString(thread.getName());
            // getThreadGroup returns null for a thread that has terminated, in which case the
            // group column gets null.
            rec.addString(thread.getThreadGroup() != null ? thread.getThreadGroup().getName() : null);
            rec.addInt(thread.getPriority());
            rec.addString(thread.getState().toString());
            rec.addBoolean(thread.isDaemon());
            rec.addBoolean(thread.isInterrupted());
            StackTraceElement[] elements = entry.getValue();
            rec.addDataTable(ThreadUtils.createStackTraceTable(elements));
        }

        // Rows are sorted by name ascending once all are added, because map iteration order is not
        // defined.
        res.sort("name", true);

        return res;
    }

    public DataTable getVpools(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());

        // One row per pool held by the thread pool manager, labelled with its descriptor's
        // description.
        for (Map.Entry<ThreadPoolDescriptor, ThreadPoolExecutor> entry : Server.getThreadPoolManager().getPools().entrySet()) {
            initThreadPoolRecord(res.addRecord(), entry.getKey().getDescription(), entry.getValue());
        }
        return res;
    }

    /**
     * Fills rec with a pool's counters in VFT_POOLS order. A null pool leaves the record
     * untouched. A null poolName skips the name, so the first value written is the active count,
     * and the record's format must then start with that field.
     */
    public static void initThreadPoolRecord(DataRecord rec, String poolName, ThreadPoolExecutor pool) {
        if (pool == null) {
            return;
        }

        if (poolName != null) {
            rec.addString(poolName);
        }
        rec.addInt(pool.getActiveCount());
        // ThreadPoolExecutor reports completed and total task counts as approximations. The queue
        // length is the work queue's current size.
        rec.addLong(pool.getCompletedTaskCount());
        rec.addLong(pool.getTaskCount());
        rec.addInt(pool.getCorePoolSize());
        rec.addInt(pool.getLargestPoolSize());
        rec.addInt(pool.getMaximumPoolSize());
        rec.addInt(pool.getQueue().size());
    }

    public DataTable getVlicense(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataRecord res = new DataRecord(def.getFormat());
        SecurityDirector sd = Server.getSecurityDirector();

        License license = sd.getLicense();

        // Values follow VFT_LICENSE order: issue date, holder, version range, trial period, trial
        // remaining, maximum devices, current devices, activation key.
        res.addDate(license.getDate());
        res.addString(license.getHolder());
        res.addString(license.getVersion());
        // Trial period and remaining trial appear only when positive; zero or less becomes null. A
        // period of 30 gives 30, and a period of 0 gives null.
        res.addInt(license.getPeriod() > 0 ? license.getPeriod() : null);
        res.addInt(LicenseManager.getRemainingTrial() > 0 ? LicenseManager.getRemainingTrial() : null);
        res.addInt(license.getDevices());
        res.addInt(sd.getCurrentDeviceNumber());
        res.addString(LicenseManager.getKey());

        return res.wrap();
    }

    public DataTable getVplugins(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable plugins = new DataTable(def.getFormat());

        // Plugin descriptors without documentation text are skipped. For the rest, each extension
        // becomes a row of extension id, extended point id in the "type" column, and the
        // documentation text as the name.
        for (PluginDescriptor pd : Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors()) {
            String name = pd.getDocumentation() != null ? pd.getDocumentation().getText() : null;

            if (name == null) {
                continue;
            }

            for (Extension ext : pd.getExtensions()) {
                DataRecord rec = plugins.addRecord();
                rec.addString(ext.getId());
                rec.addString(ext.getExtendedPointId());
                rec.addString(name);
            }
        }

        // Sorting on "type" groups the rows by extension point.
        plugins.sort("type", true);

        return plugins;
    }

    public DataTable getVeventRuleStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable stats = new DataTable(def.getFormat());

        // One row per configured event processing rule, holding its mask, event and its filtered,
        // saved and duplicate counters.
        for (EventProcessingRule rule : Server.getRuntimeConfig().getEventProcessingRules()) {
            DataRecord rec = stats.addRecord();
            rec.addString(rule.getMask());
            rec.addString(rule.getEvent());
            rec.addLong(rule.getFiltered());
            rec.addLong(rule.getSaved());
            rec.addLong(rule.getDuplicates());
        }

        return stats;
    }

    @SuppressWarnings("unchecked")
    public DataTable getVeventStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Any failure outside a single storage's query is wrapped in a ContextException.
        try {
            DataTable res = new DataTable(def.getFormat());

            List<EventStorage> storages = new LinkedList<>();

            // The default storage is counted first, then every other storage.
            storages.add(Server.getDaoFactory().getEventDao().getDefaultStorage());
            storages.addAll(Server.getDaoFactory().getEventDao().getStorages());

            for (EventStorage storage : storages) {
                // Before each storage is queried, feedback carrying the storage's text is sent to
                // the caller.
                caller.sendFeedback(2, storage.toString());

                try {
                    // When a storage does not persist both context and name, only its total can be
                    // reported: one row with null context and event columns.
                    if (!storage.isPersistContext() || !storage.isPersistName()) {
                        String query = "SELECT COUNT(*) as cnt FROM " + storage.getTable() + "";

                        List<Object[]> rows = Server.getDaoFactory().getPropertyDao().executeHqlSelectQuery(query);
                        DataRecord rec = res.addRecord();
                        rec.addString(storage.getTable());
                        rec.addString(null);
                        rec.addString(null);
                        // The first result element of the count query is turned into a long
                        // through Util.convertToNumber.
                        rec.addLong(Util.convertToNumber(rows.get(0), false, false).longValue());
                    } else {
                        // Otherwise counts are grouped by context and name, largest first, and
                        // each result row becomes table, context, event and count.
                        String query = "SELECT context, name, COUNT(*) as cnt FROM " + storage.getTable() + " GROUP BY context, name ORDER BY cnt desc";

                        List<Object[]> rows = Server.getDaoFactory().getPropertyDao().executeHqlSelectQuery(query);

                        for (Object[] row : rows) {
                            DataRecord rec = res.addRecord();
                            rec.addString(storage.getTable());
                            rec.addString(row[0].toString());
                            rec.addString(row[1].toString());
                            rec.addLong(Util.convertToNumber(row[2], false, false).longValue());
                        }
                    }
                } catch (Exception ex) {
                    // A failing storage is logged and skipped, so the remaining storages are still
                    // counted.
                    Log.DATABASE.error("Error getting statistics for event storage: " + storage, ex);
                }
            }

            return res;
        } catch (Exception ex) {
            throw new ContextException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public DataTable getVvariableStatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        try {
            DataTable res = new DataTable(def.getFormat());

            // Counts stored properties per context across ag_properties, largest first. Each
            // result row is a context followed by its count.
            String query = "SELECT key.context, COUNT(*) as cnt FROM ag_properties GROUP BY key.context ORDER BY cnt desc";

            List<Object[]> rows = Server.getDaoFactory().getPropertyDao().executeHqlSelectQuery(query);

            for (Object[] row : rows) {
                DataRecord rec = res.addRecord();
                rec.addString(row[0].toString());
                rec.addLong(Util.convertToNumber(row[1], false, false).longValue());
            }

            return res;
        } catch (Exception ex) {
            throw new ContextException(ex);
        }
    }

    public DataTable callFregister(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // Admin permission on the root both bypasses the self-registration switch and lets the
        // caller choose the new user's three permission levels.
        boolean adminInRoot = checkPermissions(ServerPermissionChecker.getAdminPermissions(), caller, this);

        if (!Server.getConfig().isUsersSelfRegistration() && !adminInRoot) {
            throw new ContextException(Lsres.get().getString("userUsersSelfRegDisabled"));
        }

        // The User bean is built from the parameters with the input format. The username is
        // checked first, then the password, and the first error message found aborts the call.
        User user = DataTableConversion.beanFromTable(parameters, User.class, def.getInputFormat(), true);
        String err = UserUtils.checkUsername(user.getName());

        if (err != null) {
            throw new ContextException(err);
        }

        err = UserUtils.checkPassword(user.getPassword());

        if (err != null) {
            throw new ContextException(err);
        }

        // passwordRe is not part of User, so it is read straight from the parameters record and
        // must equal the password exactly.
        if (!user.getPassword().equals(parameters.rec().getString("passwordRe"))) {
            throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
        }

        // If a context already exists at the user's path, the name is rejected as a duplicate.
        if (get(ContextUtils.userContextPath(user.getName()), getContextManager().getCallerController()) != null) {
            throw new ContextException(Lsres.get().getString("userUserAlreadyExists") + ": " + user.getName());
        }

        Log.USERS.info("Registering new user '" + user.getName() + "'");
        Context usersContext = getChild("users", getContextManager().getCallerController());
        // From here on the context manager's caller controller, not the requesting caller, is used
        // to create the user and write its variables.
        usersContext.callFunction("create", getContextManager().getCallerController(), DataTableConversion.beanToTable(user, UserUtils.FORMAT, true));

        // The new user context is fetched after create so its permissions and status can be
        // written.
        Context userContext = usersContext.getChild(user.getName(), getContextManager().getCallerController());

        // Non-admin registrations get the fixed levels manager, observer and observer, the same
        // values as the defaults of FIFT_REGISTER's three permission fields.
        String ownResourcePermissions = adminInRoot ? parameters.rec().getString("permissions") : "manager";
        String adminResourcePermissions = adminInRoot ? parameters.rec().getString("adminPermissions") : "observer";
        String globalResourcePermissions = adminInRoot ? parameters.rec().getString("globalPermissions") : "observer";

        // A user named admin keeps whatever permissions it got on creation. Every other user gets
        // defaults built from the three levels.
        if (!user.getName().equals("admin")) {
            DataTable perms = UserUtils.getDefaultPermissions(user.getName(), ownResourcePermissions, adminResourcePermissions, globalResourcePermissions);
            userContext.setVariable("permissions", getContextManager().getCallerController(), perms);
        }

        // Creation and update times in status are set to the same instant.
        Date time = new Date();
        DataTable tab = userContext.getVariable("status", getContextManager().getCallerController());
        tab.rec().setValue("creationtime", time);
        tab.rec().setValue("updatetime", time);
        userContext.setVariable("status", getContextManager().getCallerController(), tab);

        EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("userNewUserRegistered") + user.getName());

        return null;
    }

    public DataTable callFchangePassword(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // A caller without a username gets null back, and nothing changes.
        String username = caller.getUsername();

        if (username == null) {
            return null;
        }

        String oldPass = parameters.rec().getString("oldPassword");
        String newPass = parameters.rec().getString("newPassword");
        String rePass = parameters.rec().getString("repeatPassword");

        UserContext userContext = UserManager.getUserContext(username);
        User user = userContext != null ? userContext.getUser() : null;

        // An unknown user and a wrong old password produce the same message.
        if (user == null || !oldPass.equals(user.getPassword())) {
            throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
        }

        if (!newPass.equals(rePass)) {
            throw new ContextException(Lsres.get().getString("userPasswordsAreNotEqual"));
        }

        Log.USERS.info("Changing password for user '" + username + "'");
        // The new password is written into the password field of the user context's childInfo
        // variable, using the context manager's caller controller.
        userContext.setVariableField("childInfo", "password", newPass, getContextManager().getCallerController());

        return null;
    }

    public DataTable callFlogin(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String username = parameters.rec().getString("username");

        String password = parameters.rec().getString("password");

        Log.USERS.debug("Validating login info for user '" + username + "'");
        // Checks run in order: the user exists, the password matches, the account is enabled, the
        // activation time is reached, the expiration time has not passed. Every failure after the
        // first also fires an administration event.
        UserContext userContext = UserManager.getUserContext(username);
        User user = userContext != null ? userContext.getUser() : null;

        if (user == null) {
            throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
        }

        if (!user.getPassword().equals(password)) {
            EventHelper.fireInfoEvent("administration", EventLevel.INFO,
                    MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userInvalidUsernameAndOrPwd"));
            throw new ContextException(Lsres.get().getString("userInvalidUsernameAndOrPwd"));
        }

        // The enabled flag and the activation and expiration times come from the user context's
        // settings variable.
        DataRecord accountSettings = userContext.getVariable("settings", getContextManager().getCallerController()).rec();

        boolean accountEnabled = accountSettings.getBoolean("enabled");
        Date activationTime = accountSettings.getDate("activationTime");
        Date expirationTime = accountSettings.getDate("expirationTime");

        if (!accountEnabled) {
            EventHelper.fireInfoEvent("administration", EventLevel.INFO,
                    MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountDisabled"));
            throw new ContextException(Lsres.get().getString("userAccountDisabled"));
        }

        Date currentTime = new Date();

        // Activation at 10:00 with a login at 9:59 fails as not activated. A null activation or
        // expiration time skips that check.
        if (activationTime != null && activationTime.getTime() > currentTime.getTime()) {
            EventHelper.fireInfoEvent("administration", EventLevel.INFO,
                    MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountNotActivated"));
            throw new ContextException(Lsres.get().getString("userAccountNotActivated"));
        }

        if (expirationTime != null && expirationTime.getTime() < currentTime.getTime()) {
            EventHelper.fireInfoEvent("administration", 2,
                    MessageFormat.format(Lsres.get().getString("userLoginFailed"), username) + Lsres.get().getString("userAccountExpired"));
            throw new ContextException(Lsres.get().getString("userAccountExpired"));
        }

        // The caller is logged in with the user's permissions before the users context lookup, the
        // status update and the events.
        caller.login(user.getName(), userContext.getUserPermissions());
        Context uc = Server.getContextManager().get("users", getContextManager().getCallerController());

        if (uc == null) {
            throw new IllegalStateException("Users context not available");
        }

        // logintime in the user's status variable is set to the current time.
        userContext.setVariableField("status", "logintime", new Date(), getContextManager().getCallerController());

        EventHelper.fireInfoEvent(userContext, EventLevel.INFO, Cres.get().getString("login") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
        // The users context fires login with name, caller type, address and the permission text.
        uc.fireEvent("login", new Object[] { user.getName(), caller.getType(), caller.getAddress(), userContext.getUserPermissions().toString() });

        // The check compares the raw input, so the warning fires only after a successful login as
        // admin with password admin.
        if (username.equals("admin") && password.equals("admin")) {
            EventHelper.fireInfoEvent("administration", EventLevel.WARNING, Lsres.get().getString("userAdminUsingDefaultPwd"));
        }
        Log.USERS.info("Login successful for user '" + username + "' (controller: " + caller + ")");

        return null;
    }

    public DataTable callFlogout(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // The log line and both events happen only when the caller has a username, while
        // caller.logout runs in every case.
        if (caller.getUsername() != null) {
            Log.USERS.info("Logout successful for user '" + caller.getUsername() + "' (controller: " + caller + ")");
            // These lookups use the requesting caller, and a null result simply skips that
            // context's event.
            Context usersContext = Server.getContextManager().get("users", caller);

            if (usersContext != null) {
                usersContext.fireEvent("logout", new Object[] { caller.getUsername() });
            }

            Context userContext = Server.getContextManager().get(ContextUtils.userContextPath(caller.getUsername()), caller);

            if (userContext != null) {
                EventHelper.fireInfoEvent(userContext, EventLevel.INFO, Cres.get().getString("logout") + " (" + caller.getType() + ", " + caller.getAddress() + ")");
            }
        }

        caller.logout();
        return null;
    }

    /**
     * A stored data block, with its bytes, by its ID.
     */
    public DataTable callFgetData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        try {
            // Data is looked up by the long id. Any exception, including one from the lookup,
            // becomes a ContextException with the same message.
            Data data = Server.getDaoFactory().getDataDao().getData(parameters.rec().getLong(Data.FIF_ID));
            // The result is one record holding the Data object in the getData output format.
            return new DataRecord(FOFT_GET_DATA, new Object[] { data }).wrap();
        } catch (Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }

    public DataTable callFexecuteNativeQuery(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
            throws ContextException {
        try {
            String query = parameters.rec().getString("query");
            boolean update = parameters.rec().getBoolean("update");

            // The update flag picks the path. An update returns one record with the affected row
            // count in a format built on the spot, and a select returns the helper's table as it
            // is.
            if (update) {
                int rows = DatabaseHelper.executeNativeUpdateQuery(Server.getDaoFactory().getConnectionProvider(), query);

                return new DataRecord(new TableFormat(1, 1, "<rows><I><D=" + Lsres.get().getString("sqlAffectedRows") + ">"), new Object[] { rows }).wrap();
            } else {
                return DatabaseHelper.executeNativeSelectQuery(Server.getDaoFactory().getConnectionProvider(), query);
            }
        } catch (Exception ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }

    /**
     * Used by the restart function definition. ServerUtils.checkRestartAllowed runs before the
     * parameters are read, so a refusal there prevents any restart.
     */
    private final FunctionImplementation defaultRestartImplementation = new FunctionImplementation() {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
                throws ContextException {
            ServerUtils.checkRestartAllowed();

            boolean instantly = parameters.rec().getBoolean("instantly");

            // With instantly true, the server restarts at once and null is returned.
            if (instantly) {
                Server.restart();
                return null;
            }

            throw new ContextException("Job scheduler is not available");
        }
    };

    /**
     * Counterpart for the stop function. Unlike restart, it has no restart-allowed check.
     */
    private final FunctionImplementation defaultStopImplementation = new FunctionImplementation() {
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
                throws ContextException {
            boolean instantly = parameters.rec().getBoolean("instantly");

            // With instantly true, the server stops at once and null is returned.
            if (instantly) {
                Server.stop();
                return null;
            }

            throw new ContextException("Job scheduler is not available");
        }
    };

    static {
        // Field order here must match the add calls in getVstatus. The uptime field uses the
        // period editor.
        VFT_STATUS.addField("<name><S><D=" + Lsres.get().getString("confGenServerDescription") + ">");
        VFT_STATUS.addField("<version><S><D=" + Lsres.get().getString("srvServerVersion") + ">");
        VFT_STATUS.addField("<startTime><D><D=" + Lsres.get().getString("srvStartTime") + ">");
        VFT_STATUS.addField("<uptime><L><D=" + Cres.get().getString("uptime") + "><E=" + "period" + "><O="
                + LongFieldFormat.encodePeriodEditorOptions(1, 8) + ">");
        VFT_STATUS.addField("<freeMemory><L><D=" + Lsres.get().getString("srvFreeMemory") + ">");
        VFT_STATUS.addField("<maxMemory><L><D=" + Lsres.get().getString("srvMaxMemory") + ">");
        VFT_STATUS.addField("<totalMemory><L><D=" + Lsres.get().getString("srvTotalMemory") + ">");
        VFT_STATUS.addField("<eventQueueLength><I><D=" + Lsres.get().getString("srvEventQueueLength") + ">");

        // The static block assigns every blank final format. Each field list mirrors the order of
        // values in its getter, for example VFT_DATABASE's seven fields and getVdatabase's seven
        // addLong calls.
        VFT_DATABASE = new TableFormat(1, 1);
        VFT_DATABASE.addField("<queries><L><D=" + Lsres.get().getString("dbQueries") + ">");
        VFT_DATABASE.addField("<transactions><L><D=" + Lsres.get().getString("dbTransactions") + ">");
        VFT_DATABASE.addField("<loaded><L><D=" + Lsres.get().getString("dbLoaded") + ">");
        VFT_DATABASE.addField("<updated><L><D=" + Lsres.get().getString("dbUpdated") + ">");
        VFT_DATABASE.addField("<inserted><L><D=" + Lsres.get().getString("dbInserted") + ">");
        VFT_DATABASE.addField("<deleted><L><D=" + Lsres.get().getString("dbDeleted") + ">");
        VFT_DATABASE.addField("<maxQueryTime><L><D=" + Lsres.get().getString("dbMaxQueryTime") + "><E=" + "period" + ">");

        VFT_TABLES = new TableFormat();
        VFT_TABLES.addField("<table><S><D=" + Cres.get().getString("table") + ">");
        VFT_TABLES.addField("<loaded><L><D=" + Lsres.get().getString("dbLoaded") + ">");
        VFT_TABLES.addField("<updated><L><D=" + Lsres.get().getString("dbUpdated") + ">");
        VFT_TABLES.addField("<inserted><L><D=" + Lsres.get().getString("dbInserted") + ">");
        VFT_TABLES.addField("<deleted><L><D=" + Lsres.get().getString("dbDeleted") + ">");

        VFT_LICENSE = new TableFormat(1, 1);
        VFT_LICENSE.addField("<issueDate><D><F=N><D=" + Lsres.get().getString("licIssueDate") + ">");
        VFT_LICENSE.addField("<holder><S><D=" + Lsres.get().getString("licLicenseHolder") + ">");
        VFT_LICENSE.addField("<version><S><D=" + Lsres.get().getString("licVersionRange") + ">");
        VFT_LICENSE.addField("<trialPeriod><I><F=N><D=" + Lsres.get().getString("licTrialPeriod") + ">");
        VFT_LICENSE.addField("<trialRemaining><I><F=N><D=" + Lsres.get().getString("licTrialRemaining") + ">");
        VFT_LICENSE.addField("<maxDevices><I><D=" + Lsres.get().getString("licMaxDevices") + ">");
        VFT_LICENSE.addField("<curDevices><I><D=" + Lsres.get().getString("licCurDevices") + ">");
        VFT_LICENSE.addField("<activationKey><S><D=" + Lsres.get().getString("guiActivationKey") + ">");

        VFT_PLUGINS = new TableFormat();
        VFT_PLUGINS.addField(FieldFormat.create("<id><S><D=" + Cres.get().getString("id") + ">"));
        // type is the field getVplugins sorts on.
        VFT_PLUGINS.addField(FieldFormat.create("<type><S><D=" + Cres.get().getString("type") + "><G=0>"));
        VFT_PLUGINS.addField(FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + "><O=#770000>"));

        VFT_SYSINFO = new TableFormat();
        VFT_SYSINFO.addField("<context><S><D=" + Cres.get().getString("context") + ">");
        VFT_SYSINFO.addField("<variableCount><I><D=" + Lsres.get().getString("srvVariableCount") + ">");
        VFT_SYSINFO.addField("<functionCount><I><D=" + Lsres.get().getString("srvFunctionCount") + ">");
        VFT_SYSINFO.addField("<eventCount><I><D=" + Lsres.get().getString("srvEventCount") + ">");
        VFT_SYSINFO.addField("<actionCount><I><D=" + Lsres.get().getString("srvActionCount") + ">");
        VFT_SYSINFO.addField("<variablesRead><L><D=" + Lsres.get().getString("srvVariablesRead") + ">");
        VFT_SYSINFO.addField("<variablesWritten><L><D=" + Lsres.get().getString("srvVariablesWritten") + ">");
        VFT_SYSINFO.addField("<functionsCalled><L><D=" + Lsres.get().getString("srvFunctionsCalled") + ">");
        VFT_SYSINFO.addField("<eventsFired><L><D=" + Lsres.get().getString("srvEventsFired") + ">");

        VFT_ENVIRONMENT = new TableFormat();
        VFT_ENVIRONMENT.addField("<property><S><D=" + Cres.get().getString("property") + ">");
        VFT_ENVIRONMENT.addField("<value><S><D=" + Cres.get().getString("value") + "><E=" + "textarea" + "><O=250>");

        VFT_CONNECTIONS = new TableFormat();
        VFT_CONNECTIONS.addField("<user><S><D=" + Cres.get().getString("user") + ">");
        VFT_CONNECTIONS.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
        VFT_CONNECTIONS.addField("<date><D><F=N><D=" + Lsres.get().getString("srvConnectionTime") + ">");
        VFT_CONNECTIONS.addField("<address><S><F=N><D=" + Lsres.get().getString("srvClientAddress") + ">");

        VFT_THREADS = new TableFormat();
        VFT_THREADS.addField("<id><L><D=" + Cres.get().getString("id") + ">");
        VFT_THREADS.addField("<name><S><D=" + Cres.get().getString("name") + ">");
        VFT_THREADS.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
        VFT_THREADS.addField("<priority><I><D=" + Cres.get().getString("priority") + ">");
        VFT_THREADS.addField("<state><S><D=" + Cres.get().getString("state") + ">");
        VFT_THREADS.addField("<daemon><B><D=" + Cres.get().getString("daemon") + ">");
        VFT_THREADS.addField("<interrupted><B><D=" + Cres.get().getString("interrupted") + ">");
        VFT_THREADS.addField("<stack><T><D=" + Cres.get().getString("stack") + ">");

        // initThreadPoolRecord writes its values in this field order.
        VFT_POOLS = new TableFormat();
        VFT_POOLS.addField("<poolName><S><D=" + Lsres.get().getString("srvPoolName") + ">");
        VFT_POOLS.addField("<activeCount><I><D=" + Lsres.get().getString("srvPoolActiveCount") + ">");
        VFT_POOLS.addField("<completedCount><L><D=" + Lsres.get().getString("srvPoolCompletedCount") + ">");
        VFT_POOLS.addField("<totalCount><L><D=" + Lsres.get().getString("srvPoolTotalCount") + ">");
        VFT_POOLS.addField("<coreSize><I><D=" + Lsres.get().getString("srvPoolCoreSize") + ">");
        VFT_POOLS.addField("<largestSize><I><D=" + Lsres.get().getString("srvPoolLargestSize") + ">");
        VFT_POOLS.addField("<maximumSize><I><D=" + Lsres.get().getString("srvPoolMaximumSize") + ">");
        VFT_POOLS.addField("<queueLength><I><D=" + Lsres.get().getString("srvPoolQueueLength") + ">");

        VFT_CLUSTER = new TableFormat();
        VFT_CLUSTER.addField("<id><S><D=" + Lsres.get().getString("srvClusterNodeId") + ">");

        // Role selections 0, 1 and 2 get the none, master and failover labels, and getVcluster
        // writes ns.getRole into this field.
        FieldFormat roleField = FieldFormat.create("<role><I><F=E><D=" + Lsres.get().getString("srvClusterNodeRole") + ">");
        roleField.addSelectionValue(0, Lsres.get().getString("confClusterRoleNone"));
        roleField.addSelectionValue(1, Lsres.get().getString("confClusterRoleMaster"));
        roleField.addSelectionValue(2, Lsres.get().getString("confClusterRoleFailover"));

        VFT_CLUSTER.addField(roleField);

        VFT_CLUSTER.addField("<time><L><F=N><D=" + Lsres.get().getString("srvClusterNodeTime") + "><E=" + "period" + ">");

        VFT_EVENT_RULE_STATISTICS = new TableFormat();
        VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<mask><S><F=N><D=" + Cres.get().getString("conContextMask") + ">"));
        VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<event><S><D=" + Cres.get().getString("event") + ">"));
        VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<filtered><L><D=" + Lsres.get().getString("evtSuppressedByPrefilter") + ">"));
        VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<stored><L><D=" + Lsres.get().getString("evtStoredInDatabase") + ">"));
        VFT_EVENT_RULE_STATISTICS.addField(FieldFormat.create("<duplicates><L><D=" + Lsres.get().getString("evtDuplicatesFound") + ">"));

        VFT_EVENT_STATISTICS = new TableFormat();
        VFT_EVENT_STATISTICS.addField(FieldFormat.create("<table><S><D=" + Cres.get().getString("table") + ">"));
        VFT_EVENT_STATISTICS.addField(FieldFormat.create("<context><S><F=N><D=" + Cres.get().getString("context") + ">"));
        VFT_EVENT_STATISTICS.addField(FieldFormat.create("<event><S><F=N><D=" + Cres.get().getString("event") + ">"));
        VFT_EVENT_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));

        VFT_VARIABLE_STATISTICS = new TableFormat();
        VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<context><S><D=" + Cres.get().getString("context") + ">"));
        VFT_VARIABLE_STATISTICS.addField(FieldFormat.create("<count><L><D=" + Cres.get().getString("count") + ">"));

        // These field names must match the keys read in callFchangePassword.
        FIFT_CHANGE_PASSWORD = new TableFormat(1, 1);
        FIFT_CHANGE_PASSWORD.addField("<oldPassword><S><D=" + Lsres.get().getString("userOldPassword") + "><E=" + "password" + ">");
        FIFT_CHANGE_PASSWORD.addField("<newPassword><S><D=" + Lsres.get().getString("userNewPassword") + "><E=" + "password"
                + ">");
        FIFT_CHANGE_PASSWORD.addField("<repeatPassword><S><D=" + Lsres.get().getString("userPasswordRe") + "><E=" + "password"
                + ">");

        FIFT_EXECUTE_QUERY = new TableFormat(1, 1, "<query><S><D=" + Lsres.get().getString("sqlQuery") + ">");

        // name and password fill the User bean in callFregister, while passwordRe and the three
        // permission fields are read directly from the record.
        FIFT_REGISTER = new TableFormat(1, 1);
        FIFT_REGISTER.addField("<name><S><D=" + Cres.get().getString("username") + ">");
        FIFT_REGISTER.addField("<password><S><D=" + Cres.get().getString("password") + "><E=" + "password" + ">");
        FIFT_REGISTER.addField("<passwordRe><S><D=" + Lsres.get().getString("userPasswordRe") + "><E=" + "password" + ">");
        FieldFormat permissionField = FieldFormat.create("<permissions><S><D=" + Lsres.get().getString("userOwnResourcePermissions") + ">");
        // Choices come from the permission checker's levels, so loading this class calls
        // Server.getPermissionChecker.
        permissionField.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
        permissionField.setDefault("manager");
        FIFT_REGISTER.addField(permissionField);
        permissionField = FieldFormat.create("<adminPermissions><S><D=" + Lsres.get().getString("userAdminResourcePermissions") + ">");
        permissionField.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
        permissionField.setDefault("observer");
        FIFT_REGISTER.addField(permissionField);
        permissionField = FieldFormat.create("<globalPermissions><S><D=" + Lsres.get().getString("userGlobalResourcePermissions") + ">");
        permissionField.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
        permissionField.setDefault("observer");
        FIFT_REGISTER.addField(permissionField);

        FIFT_RESTART = new TableFormat(1, 1);
        // The implementations read instantly. The delay attribute is 5 * 60 * 1000 = 300000.
        FIFT_RESTART.addField("<instantly><B><A=1><D=" + Cres.get().getString("instantly") + ">");
        FIFT_RESTART.addField("<delay><L><A=" + (5 * 60 * 1000) + "><D=" + Cres.get().getString("delay") + "><E=" + "period" + "><O="
                + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
        FIFT_RESTART.addField("<reason><S><D=" + Cres.get().getString("reason") + ">");
        // The bindings tie the enabled state of delay and reason to the negation of instantly.
        FIFT_RESTART.addBinding("delay#enabled", "!{instantly}");
        FIFT_RESTART.addBinding("reason#enabled", "!{instantly}");

        // FIFT_STOP repeats the restart fields and bindings.
        FIFT_STOP = new TableFormat(1, 1);
        FIFT_STOP.addField("<instantly><B><A=1><D=" + Cres.get().getString("instantly") + ">");
        FIFT_STOP.addField("<delay><L><A=" + (5 * 60 * 1000) + "><D=" + Cres.get().getString("delay") + "><E=" + "period" + "><O="
                + LongFieldFormat.encodePeriodEditorOptions(1, 3) + ">");
        FIFT_STOP.addField("<reason><S><D=" + Cres.get().getString("reason") + ">");
        FIFT_STOP.addBinding("delay#enabled", "!{instantly}");
        FIFT_STOP.addBinding("reason#enabled", "!{instantly}");

        FIFT_EXECUTE_NATIVE_QUERY = new TableFormat(1, 1);
        FieldFormat queryField = FieldFormat.create("<query><S><D=" + Lsres.get().getString("sqlQuery") + "><E=" + "text" + "><O="
                + "sql" + ">");
        // The default text of the query field is a sample native SELECT that counts events per
        // context and name.
        queryField.setDefault("SELECT\n" + " ag_context as context, ag_name as event, count(*) as number\n" + "FROM\n" + " ag_events\n" + "GROUP BY\n"
                + " context, event\n" + "ORDER BY\n" + " number desc");
        FIFT_EXECUTE_NATIVE_QUERY.addField(queryField);
        // update decides which DatabaseHelper method callFexecuteNativeQuery calls.
        FIFT_EXECUTE_NATIVE_QUERY.addField("<update><B><D=" + Lsres.get().getString("sqlUpdateQuery") + ">");

        EFT_FEEDBACK = new TableFormat(1, 1, "<message><S><D=" + Cres.get().getString("message") + ">");

        // Each lifecycle event format holds only the context field.
        EFT_CONTEXT_ADDED = new TableFormat(1, 1, "<context><S>");
        EFT_CONTEXT_REMOVED = new TableFormat(1, 1, "<context><S>");
        EFT_CONTEXT_CREATED = new TableFormat(1, 1, "<context><S>");
        EFT_CONTEXT_DESTROYED = new TableFormat(1, 1, "<context><S>");
        EFT_CONTEXT_INFO_CHANGED = new TableFormat(1, 1, "<context><S>");

        // The relocation format carries the old path and the new path.
        EF_CONTEXT_RELOCATED = new TableFormat(1, 1);
        EF_CONTEXT_RELOCATED.addField("<oldPath><S>");
        EF_CONTEXT_RELOCATED.addField("<newPath><S>");
    }
}

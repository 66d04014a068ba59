/*
 * Represents one device on the server: it defines the device's variables, functions, events and
 * actions, keeps the device's own definitions in cache variables, and keeps setting values in step
 * between the server copy and the device through a DeviceDriver. setupMyself builds all
 * definitions, restores cached remote definitions and creates a SynchronizationManager. start then
 * schedules that manager, which calls back executeSynchronization to connect, read metadata when
 * needed and run syncVariable for each remote setting. Each setting's
 * SettingSynchronizationOptions select a SynchronizationHandler by mode. Per-setting
 * DeviceSettingStatus records, connectionStatus and syncStatus feed the "status" variable and its
 * change events. Writes made by synchronization carry the DEVICE_CONTROLLER_REQUEST controller, so
 * setDeviceVariableImpl can tell them apart from user writes and skip filters and resync requests.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.AccessSettingReinitializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.AbstractValueWriter;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.device.sync.DirectSynchronizationHandler;
import com.renretec.linkserver.device.sync.DirectWriteSynchronizationHandler;
import com.renretec.linkserver.device.sync.DisabledSynchronizationHandler;
import com.renretec.linkserver.device.sync.IgnoreModtimeSynchronizationHandler;
import com.renretec.linkserver.device.sync.MasterValueSynchronizationHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.device.sync.ReadOnlySynchronizationHandler;
import com.renretec.linkserver.device.sync.ServerSynchronizationHelper;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.device.sync.SynchronizationManager;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.spc.ChannelDefinition;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.user.UserContext;

import java.awt.Color;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Server-side context representing a device accessed through a {@link DeviceDriver}. Keeps cached device settings,
 * functions and events and synchronizes setting values between the server and the device.
 */
public final class DefaultDeviceContext<C extends ServerContext> extends EditableChildContext<C> implements Synchronizable<SynchronizationParameters>, DeviceContext<C>, DeviceContextConstants {

    /**
     * Default synchronization period (in milliseconds) - 5 minutes.
     */
    public static final long DEFAULT_SYNCHRONIZATION_PERIOD = 5 * 60 * 1000;
    /**
     * In milliseconds (3 minutes). In syncVariable, a single setting sync that runs longer than
     * this is logged at INFO instead of DEBUG on the performance logger.
     */
    private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 3 * 60 * 1000;
    /**
     * In milliseconds (30 seconds). A setting sync that takes longer than this gets a performance
     * log line; shorter ones are not logged at all.
     */
    private static final int LOW_PERFORMANCE_THRESHOLD = 30 * 1000;

    // Variables
    public static final String V_SETTING_STATUSES = "settingStatuses";
    public static final String V_SETTING_SYNC_OPTIONS = "settingSyncOptions";
    public static final String V_ASSETS = "assets";
    /**
     * One-record hidden variable holding the device type and the last synchronization time.
     * getType reads the type from it and getLastSyncTime falls back to its time when the field is
     * unset.
     */
    static final String V_CACHE = "cache";
    public static final String V_SETTINGS_STATUS = "settingsStatus";
    /**
     * These three variables hold the remote variable, function and event definitions as tables, so
     * setupMyself and callFreset can rebuild them without contacting the device.
     */
    private static final String V_VARIABLES_CACHE = "variablesCache";
    private static final String V_FUNCTIONS_CACHE = "functionsCache";
    private static final String V_EVENTS_CACHE = "eventsCache";

    // Functions
    public static final String F_RESET = "reset";
    /**
     * Takes an optional hidden "variable" field: when it names a known variable only that setting
     * is synchronized, otherwise a full synchronization is requested.
     */
    public static final String F_SYNCHRONIZE = "synchronize";

    // Events
    /**
     * Fired at the end of a full synchronization. <br>
     * Has no fields.
     */
    public static final String E_SYNCHRONIZED = "synchronized";

    // Actions
    public static final String A_MANAGE = "manage";
    public static final String A_RESET = "reset";
    public static final String A_SYNCHRONIZE = "synchronize";
    public static final String A_SETUP = "setup";
    /**
     * Hidden action registered with manager permissions at the end of setupMyself; it is not shown
     * in menus but can be invoked by name.
     */
    public static final String A_EDIT_VARIABLE_SYNC_OPTIONS = "editVariableSyncOptions";

    // Field names
    static final String VF_CACHE_TYPE = "type";
    /**
     * Date field of the cache record; written by persistLastSyncTime and read by getLastSyncTime.
     */
    static final String VF_CACHE_SYNC_TIME = "syncTime";
    /**
     * Field of the synchronize function input; nullable, so an absent value means "synchronize
     * everything".
     */
    static final String FIF_SYNCHRONIZE_VARIABLE = "variable";
    /**
     * Caller controller that allows method calls without security and state checking.
     */
    public static final CallerController NORMAL_CALLER_CONTROLLER = new UncheckedCallerController();

    /**
     * Suppresses change events
     */
    public static final CallerController SUPPRESSING_CALLER_CONTROLLER = new UncheckedCallerController();

    /**
     * Request controller marking reads and writes performed by synchronization; compared by identity.
     */
    public static final RequestController DEVICE_CONTROLLER_REQUEST = new DefaultRequestController(DefaultDeviceContext.class);

    static {
        // This flag is the only difference from NORMAL_CALLER_CONTROLLER; syncVariable switches to
        // this controller for history-rate thinning so that writes made with it produce no change
        // events.
        SUPPRESSING_CALLER_CONTROLLER.getProperties().put("no_change_events", true);
    }
    /**
     * Keys are the values updateGlobalOnlineStatus passes to setConnectionStatus. Insertion order
     * of this LinkedHashMap is the order of selection values in the connectionStatus field built
     * by addStatusVariable.
     */
    public static Map<Integer, String> CONNECTION_STATUS_COMMENTS;
    /**
     * Keys are the codes set by updateGlobalSyncStatus. The map keeps insertion order, not numeric
     * order, so the status field lists 20, 40, 50, 30, 70, 80, 90 in that order.
     */
    public static Map<Integer, String> SYNC_STATUS_COMMENTS;
    private final static TableFormat VFT_STATUS_EXPRESSIONS;
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DURATION = "duration";
    private final static TableFormat VFT_SETTINGS_STATUS;
    private final static TableFormat VFT_CACHE;
    /**
     * Not final but assigned only once, in the static block below, before any instance exists.
     */
    private static TableFormat FIFT_SYNCHRONIZE;
    protected static final EventDefinition ED_SYNCHRONIZED;

    static {
        CONNECTION_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();
        CONNECTION_STATUS_COMMENTS.put(0, Cres.get().getString("offline"));
        CONNECTION_STATUS_COMMENTS.put(1, Cres.get().getString("online"));
        CONNECTION_STATUS_COMMENTS.put(2, Lsres.get().getString("devSuspended"));
        CONNECTION_STATUS_COMMENTS.put(3, Lsres.get().getString("devUnknown"));

        SYNC_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();
        SYNC_STATUS_COMMENTS.put(20, Lsres.get().getString("devSynchronized"));
        SYNC_STATUS_COMMENTS.put(40, Lsres.get().getString("devSyncErr"));
        SYNC_STATUS_COMMENTS.put(50, Lsres.get().getString("devNotSynchronized"));
        SYNC_STATUS_COMMENTS.put(30, Lsres.get().getString("devWaitingSync"));
        SYNC_STATUS_COMMENTS.put(70, Lsres.get().getString("devConnectingToDevice"));
        SYNC_STATUS_COMMENTS.put(80, Lsres.get().getString("devReadingMetadata"));
        SYNC_STATUS_COMMENTS.put(90, Lsres.get().getString("devSynchronizingSettings"));

        // One string column; getVstatusExpressions adds one row per expression returned by the
        // driver.
        VFT_STATUS_EXPRESSIONS = new TableFormat();
        VFT_STATUS_EXPRESSIONS.addField(FieldFormat.create("expression", 'S', Cres.get().getString("expression")));

        VFT_SETTINGS_STATUS = new TableFormat();

        // The six fields are added in the same order getVsettingsStatus fills them positionally
        // (name, setting, age, duration, updated, syncStatus); changing the order here requires
        // changing it there.
        VFT_SETTINGS_STATUS.addField("<name><S><F=HR><D=" + Cres.get().getString("name") + ">");
        VFT_SETTINGS_STATUS.addField("<setting><S><F=R><D=" + Cres.get().getString("setting") + ">");
        VFT_SETTINGS_STATUS.addField("<age><L><F=N><D=" + Cres.get().getString("age") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">");
        VFT_SETTINGS_STATUS.addField("<duration><L><F=N><D=" + Lsres.get().getString("devSyncDuration") + "><E=period>");
        VFT_SETTINGS_STATUS.addField("<updated><B><F=N><D=" + Lsres.get().getString("devUpdatedOnServer") + ">");
        VFT_SETTINGS_STATUS.addField("<syncStatus><S><D=" + Lsres.get().getString("devSyncStatus") + ">");

        // Built from VF_CACHE_TYPE and VF_CACHE_SYNC_TIME; callers always read it through rec(),
        // so the value is treated as a single record.
        VFT_CACHE = new TableFormat(1, 1);
        VFT_CACHE.addField("<" + VF_CACHE_TYPE + "><S><F=N>");
        VFT_CACHE.addField("<" + VF_CACHE_SYNC_TIME + "><D><F=N>");

        // The single field is nullable and hidden, so the synchronize action can call the function
        // with no visible parameter.
        FIFT_SYNCHRONIZE = new TableFormat(1, 1);
        FieldFormat ff = FieldFormat.create(FIF_SYNCHRONIZE_VARIABLE, 'S');
        ff.setNullable(true);
        ff.setHidden(true);
        FIFT_SYNCHRONIZE.addField(ff);

        // Has an empty format, is hidden and uses an expiration period of 0;
        // executeSynchronization fires it only when the parameters say the run is full.
        ED_SYNCHRONIZED = new EventDefinition(E_SYNCHRONIZED, TableFormat.EMPTY_FORMAT);
        ED_SYNCHRONIZED.setHidden(true);
        ED_SYNCHRONIZED.setExpirationPeriod(0);

        // Registers two path masks for the device context type with the server's mask repository,
        // each labeled by a resource string; this runs once when the class is loaded.
        String type = ContextUtils.getTypeForClass(DeviceContext.class);
        Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
        Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
    }

    /**
     * User context used to obtain the caller controller.
     */
    private final UserContext userContext;
    /**
     * Optional controller of the device.
     */
    private ServerDeviceController controller;

    /**
     * Generic properties read from the genericProperties variable.
     */
    private GenericProperties genericProperties;

    /**
     * Current assets read from the server and the driver.
     */
    private List<DeviceAssetDefinition> assets;
    /**
     * Per-context defaults filled by setDefaultSynchronizationOptions with local=true.
     * getSynchronizationOptions consults them after stored options and before the device manager
     * defaults.
     */
    private final Map<String, SettingSynchronizationOptions> defaultSynchronizationOptions = new LinkedHashMap<String, SettingSynchronizationOptions>();
    /**
     * When null, fetchGeneralProperties falls back to DEFAULT_SYNCHRONIZATION_PERIOD for a missing
     * syncPeriod.
     */
    private Long defaultSynchronizationPeriod = null;
    /**
     * These default expressions are copied into genericProperties only where the stored record has
     * a null in the matching field, so they never overwrite a user value.
     */
    private String defaultStatusExpression = null;
    private String defaultColorExpression = null;
    private String defaultLatitudeExpression = null;
    private String defaultLongitudeExpression = null;

    /**
     * Current device status.
     */
    private int connectionStatus = 3;
    /**
     * Initial code 50 (the "not synchronized" entry of SYNC_STATUS_COMMENTS), paired with
     * connectionStatus 3 (the "unknown" entry) until the first status update.
     */
    private int syncStatus = 50;
    /**
     * Synchronization status of each setting.
     */
    private final Map<String, DeviceSettingStatus> settingStatuses = new Hashtable<String, DeviceSettingStatus>();
    /**
     * Synchronization options stored per setting.
     */
    private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new Hashtable<String, SettingSynchronizationOptions>();
    /**
     * Explicitly set synchronization handlers which will be used in custom synchronization mode
     */
    private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<String, SynchronizationHandler>();
    /**
     * Created in setupMyself with this context as default and the user's caller controller. It
     * evaluates the dependency, status, color and location expressions and the filter in
     * syncVariable, which sets its default table only for the duration of one evaluation.
     */
    private Evaluator evaluator;
    /**
     * Taken by asyncVariableUpdate and executeInSyncLock so that asynchronous updates and
     * discovery calls do not run concurrently with each other; it is also exposed through
     * getSynchronizationLock.
     */
    private final ReentrantLock synchronizationLock = new ReentrantLock();
    /**
     * Null until ensureSynchronizationManager runs and again after stopSynchronizationManager;
     * canUseSynchronizationManager checks it so requests made while stopped are dropped.
     */
    private SynchronizationManager synchronizationManager;
    /**
     * Three-state: null means the device has not been contacted yet and maps to connection status
     * 3 in updateGlobalOnlineStatus; isOnline reports null as false.
     */
    private Boolean online;
    /**
     * Device-side values captured before a server-side write, passed to the driver on the next device write.
     */
    private final Map<String, DataTable> deviceValuesCache = new HashMap<String, DataTable>();
    /**
     * Set by requestReconnection and after errors; executeSynchronization disconnects and
     * reconnects when it is set and clears it once the connect step succeeds.
     */
    private boolean reconnectionRequired;
    /**
     * Non-null only while executeSynchronization runs; updateGlobalSyncStatus reads it to decide
     * whether to show the connect, metadata and settings phases.
     */
    private SynchronizationParameters currentSyncParameters;
    /**
     * Phase code 0, 1 or 2 set by executeSynchronization through updateCurrentSyncStatus and
     * mapped to sync status 70, 80 or 90; null between runs.
     */
    private Integer currentSyncStatus;
    private String currentSyncStatusMessage;
    private String currentStatus;
    private Color currentColor;
    /**
     * Set only when executeSynchronization catches an unexpected Throwable; while true,
     * updateGlobalSyncStatus reports 40 regardless of setting statuses. Each new run resets it.
     */
    private boolean lastSyncFailed;
    /**
     * Set when the dependency expression evaluates to false; makes updateGlobalOnlineStatus report
     * connection status 2, like suspension, until the next run resets it.
     */
    private boolean dependencyFailed;

    /**
     * Last synchronization time, persisted to the cache variable.
     */
    private Date lastSyncTime;
    /**
     * Either passed to the constructor or set once through setDriver, which refuses to replace a
     * non-null driver.
     */
    private DeviceDriver driver;

    /**
     * The user context argument is cast to UserContext, so it must be one or null; the driver may
     * be null here and provided later through setDriver.
     */
    public DefaultDeviceContext(DeviceDriver driver, Context userContext, String name) {
        super(name, true);
        this.userContext = (UserContext) userContext;
        this.driver = driver;
    }

    /**
     * Builds every definition, restores cached remote definitions and statuses, and creates the
     * synchronization manager without starting it; start() depends on the genericProperties and
     * manager prepared here.
     */
    @Override
    public void setupMyself() throws ContextException {
        // Status variable and expression
        addStatusVariable();
        super.setupMyself();

        // Defined before the driver's setup, so from here on getType reads the device type from
        // this variable instead of the driver's short id.
        VariableDefinition vd = new VariableDefinition(V_CACHE, VFT_CACHE, true, true);
        vd.setHidden(true);
        addVariableDefinition(vd);

        // Runs before fetchGeneralProperties, so default period and expressions the driver sets
        // through this context are in place when genericProperties is first read.
        getDriver().setupDeviceContext(this);
        updateDescription();

        // Both fragments test the connectionStatus field of the status variable: 1 gives green, 0
        // gives red and any other value (suspended or unknown) gives gray.
        String isOnline = "{status$connectionStatus} == 1";
        String isOffline = "{status$connectionStatus} == 0";

        // Assigned after the driver's setup, so it replaces any default color expression the
        // driver set during setupDeviceContext.
        setDefaultColorExpression(isOnline + " ? color(0, 255, 0) : (" + isOffline + " ? color(255, 0, 0) : color(150, 150, 150))");

        evaluator = new Evaluator(getContextManager(), this, null, getCallerController());
        /**
         * Generic properties variable.
         */
        setAccessSettingReinitializer("genericProperties", genericPropertiesReinitializer);
        // Written through setAccessVariableImpl because its group is "access"; the reinitializer
        // registered just above then re-reads it and reapplies period, controller type and
        // suspension.
        vd = new VariableDefinition("genericProperties", GenericProperties.FORMAT, true, true, Lsres.get().getString("devGenericDeviceProps"), "access");
        vd.setIconId("var_properties");
        vd.setHelpId("ls_devices_generic_properties");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        addVariableDefinition(vd);
        // First read of the properties; later reads go through reinitializeGenericProperties or
        // getVgenericProperties when this field is null.
        genericProperties = fetchGeneralProperties();

        /**
         * Sync status.
         */
        vd = new VariableDefinition(V_SETTINGS_STATUS, VFT_SETTINGS_STATUS, true, false, Lsres.get().getString("devSettingsSyncStatus"), "status");
        // Read-only and computed on each read by getVsettingsStatus from the current remote
        // definitions.
        vd.setIconId("var_sync");
        addVariableDefinition(vd);

        /**
         * Assets.
         */
        setAccessSettingReinitializer(V_ASSETS, assetsReinitializer);
        vd = new VariableDefinition(V_ASSETS, DeviceAssetDefinition.FORMAT, true, true, Cres.get().getString("assets"), "access");
        vd.setIconId("st_groups");
        vd.setHelpId("ls_devices_assets");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        // Hidden, and assets fetched below, only when the driver declares that it uses assets.
        vd.setHidden(!getDriver().isUsesAssets());
        // Value caching is turned off so every read goes to the stored value rather than a cached
        // copy.
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        if (getDriver().isUsesAssets()) {
            assets = fetchAssets();
        }

        // Enables statistics channels for the "access" group; initializeStatistics later replays
        // the current values into those channels.
        enableContextStatistics("access", ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);

        // Implementation-specific customizable status expressions
        addVariableDefinition(new VariableDefinition("statusExpressions", VFT_STATUS_EXPRESSIONS, true, false, Lsres.get().getString("devStatusExpressions")));

        // Hidden, persisted table written by persistSettingStatuses and read back once by
        // loadSettingStatuses during setup.
        vd = new VariableDefinition(V_SETTING_STATUSES, DeviceSettingStatus.FORMAT, true, true);

        vd.setHidden(true);
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        // Written at the end of every synchronization by processStatusExpressions; its change
        // event expiration period follows the location storage period in genericProperties.
        vd = new VariableDefinition("location", GisUtils.VFT_LOCATION, true, false, Cres.get().getString("location"), "status");
        vd.setIconId("var_location");
        addVariableDefinition(vd);

        /**
         * Synchronization options.
         */
        vd = new VariableDefinition(V_SETTING_SYNC_OPTIONS, SettingSynchronizationOptionsFormat.FORMAT, true, true, Lsres.get().getString("devDeviceSettingsSyncOptions"), "access");
        // Writing this variable reaches setVsettingSyncOptions, which rebuilds every setting's
        // options and handlers before the value is stored.
        vd.setIconId("var_sync");
        vd.setHelpId("ls_devices_settings_sync_options");
        vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        /**
         * Cache variables.
         */
        vd = new VariableDefinition(V_VARIABLES_CACHE, VARIABLE_DEFINITION_FORMAT, true, true, null);
        // The formats come from the base context's definition formats and no description is given;
        // the cache variables are never shown in the editor.
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_FUNCTIONS_CACHE, FUNCTION_DEFINITION_FORMAT, true, true, null);
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        vd = new VariableDefinition(V_EVENTS_CACHE, EVENT_DEFINITION_FORMAT, true, true, null);
        vd.setValueCachingEnabled(false);
        addVariableDefinition(vd);

        /**
         * Functions.
         */
        FunctionDefinition fd = new FunctionDefinition(F_SYNCHRONIZE, FIFT_SYNCHRONIZE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devSynchronize"), "system");
        // Operators may request synchronization; reset below requires manager permissions because
        // it discards all remote definitions.
        fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addFunctionDefinition(fd);

        fd = new FunctionDefinition(F_RESET, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devResetDeviceDriver"), "system");
        fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addFunctionDefinition(fd);

        /**
         * Events.
         */
        addEventDefinition(ED_SYNCHRONIZED);

        /**
         * Actions.
         */
        ServerActionDefinition dashboards = new ServerActionDefinition(A_MANAGE, Lsres.get().getString("devManageDevice"), ManageDeviceAction.class);
        // Marked as the default action, so it is used when the device is opened without choosing
        // an action.
        dashboards.setIcon("st_dashboard");
        dashboards.setDefault(true);
        addActionDefinition(dashboards);

        // Edits the "remote" group, that is the device's own settings; when none exist yet the
        // "not synchronized" text is shown instead of an empty form.
        EditPropertiesAction confOp = new EditPropertiesAction("configure", Lsres.get().getString("devDeviceConfig"), Lsres.get().getString("devConfigureDevice"), this, "remote");
        confOp.setIcon("cm_properties");
        confOp.setSingleWindowMode(false);
        confOp.setDynamic(true);
        confOp.setUseDockableFrame(true);
        confOp.setNoPropertiesMessage(Lsres.get().getString("devNotSynchronized"));
        // F2
        confOp.setAccelerator(KeyStroke.getKeyStroke(113, 0));
        addActionDefinition(confOp);

        // Edits the "access" group, which includes genericProperties and assets; saving these
        // triggers reconnection and resynchronization through setAccessVariableImpl.
        EditPropertiesAction accessPropertiesAction = new EditPropertiesAction(A_SETUP, Lsres.get().getString("devDeviceProperties"), Lsres.get().getString("devEditDeviceProperties"), this, "access");
        accessPropertiesAction.setIcon("cm_device_properties");
        accessPropertiesAction.setIndex(100);
        accessPropertiesAction.setPermissions(ServerPermissionChecker.getManagerPermissions());

        addActionDefinition(accessPropertiesAction);
        // Calls F_SYNCHRONIZE with its default empty parameters, so the action always requests a
        // full synchronization.
        CallFunctionAction sync = new CallFunctionAction(A_SYNCHRONIZE, Lsres.get().getString("devSynchronize"), this, F_SYNCHRONIZE);
        sync.setIcon("cm_sync");
        sync.setPermissions(ServerPermissionChecker.getOperatorPermissions());
        addActionDefinition(sync);

        CallFunctionAction reset = new CallFunctionAction(A_RESET, Lsres.get().getString("devResetDeviceDriver"), this, F_RESET);
        reset.setPermissions(ServerPermissionChecker.getManagerPermissions());
        reset.setIcon("cm_restart");
        addActionDefinition(reset);

        addDeleteAction();
        // The replicate action is limited to contexts of this device's current type as returned by
        // getType.
        addReplicateAction(false, getType());

        ServerActionDefinition ac = new ServerActionDefinition(A_EDIT_VARIABLE_SYNC_OPTIONS, EditVariableSyncOptionsAction.class);
        ac.setHidden(true);
        ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
        addActionDefinition(ac);

        /**
         * Fill status tables and kick synchronization manager.
         */
        enableStatus();
        // Variable statuses must be enabled before updateSynchronizationOptions and the definition
        // updates below call updateVariableStatus.
        enableVariableStatuses(true);

        // Restored before the options are initialized, so the per-setting statuses computed below
        // reflect saved errors and directions.
        loadSettingStatuses();

        // Only creates the manager; it is scheduled later by start(), and
        // canUseSynchronizationManager keeps requests inert until the context is started.
        ensureSynchronizationManager();
        // Reads the stored options variable, creates and initializes a handler per listed setting,
        // and computes each remote variable's status.
        updateSynchronizationOptions(null, false);

        // Rebuilds the remote definitions from the cache variables without contacting the device;
        // with partial false, any remote definition absent from the cache is dropped and those
        // without a server modification time are hidden.
        updateVariableDefinitionsFromDataTable(getVariable(V_VARIABLES_CACHE, getContextManager().getCallerController()), false);
        updateFunctionDefinitionsFromDataTable(getVariable(V_FUNCTIONS_CACHE, getContextManager().getCallerController()), false);
        updateEventDefinitionsFromDataTable(getVariable(V_EVENTS_CACHE, getContextManager().getCallerController()), false);

        updateGlobalSyncStatus();
        // Pushes the current value of each statistics channel variable so channels start from the
        // restored state.
        initializeStatistics();

        // Registers the driver's addresses with the device manager; destroy clears them by passing
        // an empty set.
        Server.getDeviceManager().updateAddresses(this, getDriver().getAddresses());
        // Assign standard icon and help
        setIconId("st_device");
        addHelpAction("ls_conref_device");
    }

    /**
     * Builds the one-record "status" variable. Its fields are added in the same positional order
     * that getVstatus fills them, so both methods must change together.
     */
    private void addStatusVariable() {
        TableFormat statusFormat = new TableFormat(1, 1);
        // Custom status and color
        statusFormat.addField(FieldFormat.create("<status><S><F=N><D=" + Cres.get().getString("status") + ">"));
        statusFormat.addField(FieldFormat.create("<color><C><F=N><D=" + Cres.get().getString("color") + ">"));
        // Info: driver
        FieldFormat ff = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
        // Every installed device plugin becomes a selection value, so the driver field shows a
        // readable description for the id stored by getVstatus.
        for (DeviceDriver dp : Server.getPluginDirector().getDevicePlugins()) {
            ff.addSelectionValue(dp.getId(), dp.getDescription());
        }
        statusFormat.addField(ff);
        statusFormat.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));
        statusFormat.addField(FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));
        // Connection status
        ff = FieldFormat.create("<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
        // Connection and sync status fields get their selection values from the two static maps,
        // in the maps' insertion order.
        for (Map.Entry<Integer, String> e : CONNECTION_STATUS_COMMENTS.entrySet()) {
            ff.addSelectionValue(e.getKey(), e.getValue());
        }
        statusFormat.addField(ff);
        // Synchronization status
        ff = FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
        for (Map.Entry<Integer, String> e : SYNC_STATUS_COMMENTS.entrySet()) {
            ff.addSelectionValue(e.getKey(), e.getValue());
        }
        statusFormat.addField(ff);
        statusFormat.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));

        VariableDefinition vd = new VariableDefinition("status", statusFormat, true, false, Lsres.get().getString("devDeviceStatus"), "status");
        vd.setIconId("cm_status");

        addVariableDefinition(vd);
    }

    /**
     * Starts the synchronization schedule so the first run happens one period after the previous
     * one, then reapplies generic properties and per-setting tasks; failures are logged and the
     * context stays started.
     */
    @Override
    public void start() {
        super.start();
        try {
            GenericProperties genericProperties = getGenericProperties();
            long syncPeriod = genericProperties.getSyncPeriod();

            Date lastSyncTime = getLastSyncTime();
            // Worked example: syncPeriod 300000 and a last sync 120 s ago gives a delay of 180000
            // ms; a last sync 400 s ago gives a negative value clamped to 0; no recorded sync also
            // gives 0, meaning synchronize at once.
            long firstSyncDelay = lastSyncTime != null ? Math.max(0, lastSyncTime.getTime() + syncPeriod - System.currentTimeMillis()) : 0;
            startSynchronizationManager(syncPeriod, firstSyncDelay);

            if (firstSyncDelay > 0) {
                Log.DEVICE_SYNCHRONIZATION.debug("Delaying first synchronization of '" + toString() + "' for " + firstSyncDelay / 1000 + " seconds");
                // Only when the first periodic run is delayed, a separate request built with the
                // flag true is queued at once through the manager.
                requestSynchronization(new SynchronizationParameters(true));
            }
            // Must follow startSynchronizationManager, because reinitializeGenericProperties calls
            // setSynchronizationPeriod, which dereferences the manager without a null check.
            reinitializeGenericProperties();
            // Needs the context to be started (super.start above) because updateCustomSyncTask
            // returns early otherwise.
            updateCustomSyncTasks();
        } catch (Exception ex) {
            Log.DEVICE.error("Error starting device context for " + getPath(), ex);
        }
    }

    public List<DeviceAssetDefinition> getAssets() {
        return assets;
    }

    /**
     * Fetches current assets from server value cache.
     */
    private List<DeviceAssetDefinition> fetchAssets() throws DataTableException, ContextException {
        // Reads the stored assets value and converts each record into a DeviceAssetDefinition
        // bean.
        return DataTableConversion.beansFromTable(getVariable(V_ASSETS, getContextManager().getCallerController()), DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
    }

    /**
     * Reads the stored genericProperties and fills gaps with defaults before wrapping the record.
     */
    private GenericProperties fetchGeneralProperties() throws ContextException {
        DataTable data = executeDefaultGetter("genericProperties", getContextManager().getCallerController(), true);
        DataRecord rec = data.rec();

        // The name field is always overwritten with the context's current name, so the properties
        // shown or edited reflect a rename done through move.
        rec.setValue(FIELD_NAME, getName());
        // Example: with no stored period and no driver default, syncPeriod becomes
        // DEFAULT_SYNCHRONIZATION_PERIOD, 300000 ms.
        if (rec.getValue("syncPeriod") == null)
            rec.setValue("syncPeriod", defaultSynchronizationPeriod != null ? defaultSynchronizationPeriod : DEFAULT_SYNCHRONIZATION_PERIOD);
        if (rec.getValue("status") == null)
            rec.setValue("status", defaultStatusExpression);
        if (rec.getValue("color") == null)
            rec.setValue("color", defaultColorExpression);
        if (rec.getValue("latitude") == null)
            rec.setValue("latitude", defaultLatitudeExpression);
        if (rec.getValue("longitude") == null)
            rec.setValue("longitude", defaultLongitudeExpression);

        return new GenericProperties(rec);
    }

    @Override
    public void stop() {
        // The manager is stopped first so no synchronization can start while the connection is
        // closed and statuses are written.
        stopSynchronizationManager();

        disconnect();

        if (controller != null)
            controller.stop();

        // Variable statuses, setting statuses and last sync time are persisted last; a
        // ContextException here is rethrown as IllegalStateException, so super.stop() is then not
        // reached.
        try {
            saveVariableStatuses();
            persistSettingStatuses();
            persistLastSyncTime();
        } catch (ContextException ex) {
            throw new IllegalStateException(ex);
        }

        super.stop();
    }

    @Override
    protected EventDefinition getChangeEventDefinition() {
        EventDefinition ed = super.getChangeEventDefinition();
        // Change events for this context prefer a table per context in event persistence.
        ed.getPersistenceOptions().setPerContextTablePreferred(true);

        return ed;
    }

    public void updateDescription() {
        setDescription(getFullDescription());
    }

    /**
     * Joins the simple description with a parenthesised suffix; example: description "Pump",
     * driver description "Drv", controller type name "T" and primary address "a1" give "Pump (Drv
     * / T / a1)".
     */
    public String getFullDescription() {
        String description = getSimpleDescription();
        String address = getDriver() != null ? getDriver().getPrimaryAddress() : null;
        String typeDescription = null;

        // A controller of type "generic" contributes nothing to the suffix.
        if (controller != null && !controller.getType().equals("generic")) {
            typeDescription = controller.getTypeName();
        }

        String addOn = getDriver() != null ? getDriver().getDescription() : "";
        addOn += typeDescription != null ? ((addOn.length() > 0 ? " / " : "") + typeDescription) : "";
        // The address is skipped when it equals the description, so a device named after its
        // address is not shown twice.
        addOn += address != null && !Util.equals(address, description) ? ((addOn.length() > 0 ? " / " : "") + address) : "";

        return description + (addOn.length() > 0 ? (" (" + addOn + ")") : "");
    }

    public String getSimpleDescription() {
        GenericProperties gp = getGenericProperties();

        // An empty or absent description in genericProperties falls back to the context name.
        if (gp != null && gp.getDescription() != null && gp.getDescription().length() > 0)
            return gp.getDescription();

        return getName();
    }

    @Override
    public String getType() {
        String cachedType = null;

        // Before the cache variable is defined, or when it holds no type, the type derived by the
        // driver's short id ("device.virtual") is returned, or the generic device type without a
        // driver.
        if (getVariableDefinition(V_CACHE) != null) {
            // getType can be called before setupMyself defines V_CACHE, which is why the
            // definition is checked first; read errors are logged and the driver-based type is
            // used instead.
            try {
                cachedType = getVariable(V_CACHE, getContextManager().getCallerController()).rec().getString(VF_CACHE_TYPE);
            } catch (ContextException ex) {
                Log.DEVICE.error("Error getting cached device type", ex);
            }
        }

        if (cachedType == null && driver != null)
            cachedType = driver.getShortId();

        if (cachedType != null)
            return ContextUtils.createType(DeviceContext.class, cachedType);

        return ContextUtils.getTypeForClass(DeviceContext.class);
    }

    public String getAddress() {
        // Requires a driver; with a null driver this throws NullPointerException.
        return driver.getPrimaryAddress();
    }

    @Override
    public void destroy(boolean moving) {
        // A move keeps addresses, controller and handlers; only a real deletion clears the device
        // manager's address entries and uninstalls the controller.
        if (!moving) {
            Server.getDeviceManager().updateAddresses(this, Collections.emptySet());

            if (controller != null) {
                try {
                    controller.uninstall();
                } catch (Exception ex) {
                    Log.DEVICE.warn("Error uninstalling device controller", ex);
                }
            }
        }

        super.destroy(moving);

        // Handlers are deinitialized after super.destroy, only when the context is not being
        // moved.
        if (!moving)
            for (SettingSynchronizationOptions so : settingSynchronizationOptions.values()) {
                so.getSynchronizationHandler().deinitialize();
            }
    }

    private void disconnect() {
        try {
            DeviceDriver driver = getDriver();

            // Only drivers that use connections are disconnected; any error is logged and
            // swallowed so stop and reset can continue.
            if (driver != null && driver.isUsesConnections())
                driver.disconnect();
        } catch (Exception ex) {
            Log.DEVICE.warn("Error disconnecting from device: " + toDetailedString(), ex);
        }
    }

    /**
     * Reads of "remote" settings come from the setting's synchronization handler cache; other
     * groups, or a null cache value, use the inherited storage.
     */
    @Override
    protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        if (def.getGroup() != null && ContextUtils.getBaseGroup(def.getGroup()).equals("remote")) {
            // A SynchronousRequestController asks for a fresh device read first; an unsuccessful
            // result is turned into a ContextException before the cache is read.
            if (request != null && request instanceof SynchronousRequestController) {
                SynchronizationResult res = ServerSynchronizationHelper.readSynchronously(this, def.getName(), caller, request);
                if (res != null && !res.isSuccessful())
                    throw new ContextException(res.toString());
            }

            DataTable res = getSynchronizationOptions(def.getName()).getSynchronizationHandler().readFromCache(caller, request);
            if (res != null)
                return res;
        }

        return super.getVariableImpl(def, caller, request);
    }

    @Override
    protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // Writes are routed by base group: "access" settings go through setAccessVariableImpl,
        // device settings through setDeviceVariableImpl, everything else is stored normally.
        if (def.getGroup() != null) {
            if (ContextUtils.getBaseGroup(def.getGroup()).equals("access")) {
                return setAccessVariableImpl(def, caller, value);
            } else if (ContextUtils.getBaseGroup(def.getGroup()).equals("remote")) {
                return setDeviceVariableImpl(def, caller, request, value);
            }
        }

        return super.setVariableImpl(def, caller, request, value);
    }

    /**
     * Stores an access setting, tells the driver and, unless a registered reinitializer returns
     * false, schedules reconnection and a full resynchronization; always returns true.
     */
    private boolean setAccessVariableImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException, DataTableException {
        String newName = getNewDeviceName(def, value);

        // A rename to a name already used by a sibling is refused before anything is stored.
        if (newName != null && ((ServerContext) getParent()).getChild(newName, getContextManager().getCallerController()) != null) {
            throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
        }

        executeDefaultSetter(def, caller, value);
        driver.accessSettingUpdated(def.getName());

        boolean resynchronize = true;
        // Reinitializers are registered by variable name in setupMyself; with none, resynchronize
        // stays true.
        AccessSettingReinitializer reinitializer = accessSettingReinitializers.get(def.getName());

        if (reinitializer != null)
            resynchronize = reinitializer.reinitialize(def, caller, value);

        if (resynchronize) {
            requestReconnection();
            requestSynchronization(true);
        }
        return true;
    }

    /**
     * Stores a device setting value and, for user writes, either writes it to the device at once
     * or marks it as pending and requests synchronization of that one setting.
     */
    private boolean setDeviceVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // Identity comparison: only the exact shared DEVICE_CONTROLLER_REQUEST instance marks a
        // write made by synchronization.
        boolean setByDeviceController = DEVICE_CONTROLLER_REQUEST == request;
        // deviceValuesCache uses "key present with null value" as an empty slot left by the last
        // device write; only then is a snapshot taken. Example: after a sync the slot is null, the
        // first user write snapshots the stored value, later writes leave the existing snapshot
        // alone until the next device write clears it.
        boolean canBeCached = deviceValuesCache.containsKey(def.getName()) && deviceValuesCache.get(def.getName()) == null;
        boolean shouldBeCached = !setByDeviceController && driver.isUseDeviceSideValuesCache() && canBeCached;
        // The snapshot is read through the default getter with the value the server held before
        // this write, that is the last value exchanged with the device.
        DataTable deviceSideValue = shouldBeCached ? executeDefaultGetter(def.getName(), getContextManager().getCallerController(), false, false) : null;

        // Synchronization writes get no options, so the filter is skipped; the later sso use is on
        // the user-write path only, where sso is non-null.
        SettingSynchronizationOptions sso = setByDeviceController ? null : getSynchronizationOptions(def.getName());
        if (sso != null) {
            try {
                Expression filter = sso.getFilterExpression();

                if (filter != null) {
                    // A new Evaluator uses the incoming value as its default table, so the filter
                    // expression sees the value being written.
                    Evaluator evaluator = new Evaluator(getContextManager(), this, value, getCallerController());

                    if (!evaluator.evaluateToBoolean(filter))
                        throw new ContextException(Lsres.get().getString("devValueDoesnPassFilter"));
                }
            } catch (Exception ex) {
                // Every exception in this block, including the filter rejection thrown just above,
                // is rewrapped with the evaluation-error message prefix.
                throw new ContextException(Lsres.get().getString("devErrEvaluatingFilterExpr") + ex.getMessage(), ex);
            }
        }

        executeDefaultSetter(def, caller, value);
        // The same timestamp becomes the setting's status time on both paths.
        Date updateTime = new Date();

        getSettingStatus(def.getName()).setTime(updateTime);

        if (setByDeviceController) {
            // A synchronization write empties the slot, enabling the next user write to snapshot,
            // and clears the pending flag.
            deviceValuesCache.put(def.getName(), null);
            getSettingStatus(def.getName()).setUpdated(false);
        } else {
            // Save device side value cache if there is any
            if (deviceSideValue != null)
                deviceValuesCache.put(def.getName(), deviceSideValue);

            if (request != null && request instanceof SynchronousRequestController) {
                // Synchronous requests write to the device now; an unsuccessful result throws
                // after the value was already stored on the server.
                SynchronizationResult res = ServerSynchronizationHelper.writeSynchronously(this, def.getName(), caller, request, value);
                if (!res.isSuccessful())
                    throw new ContextException(res.toString());
            } else {
                // Asynchronous path: value goes to the handler's cache, the setting is marked
                // updated and waiting, the global status is refreshed and a single-setting
                // synchronization is queued.
                sso.getSynchronizationHandler().writeToCache(caller, request, value);
                getSettingStatus(def.getName()).setUpdated(true);
                updateVariableSyncStatus(def.getName(), true);
                updateGlobalSyncStatus();
                requestSynchronization(def.getName());
            }
        }
        return true;
    }

    public void requestReconnection() {
        // Takes effect at the next executeSynchronization, which disconnects a connected driver
        // and connects again.
        reconnectionRequired = true;
    }

    public void requestAssetsUpdate() {
        // A null list makes readAssets re-read assets from the driver on the next metadata read.
        assets = null;
    }

    /**
     * Fields are added positionally in the order addStatusVariable defined them; with a null
     * driver the driver id and driver status are null.
     */
    public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataRecord rec = new DataRecord(def.getFormat());

        rec.addString(currentStatus);
        rec.addColor(currentColor);
        rec.addString(getDriver() != null ? getDriver().getId() : null);
        rec.addDate(getLastSyncTime());
        rec.addString(getDriver() != null ? getDriver().getStatus() : null);
        rec.addInt(connectionStatus);
        rec.addInt(syncStatus);
        // When no run is in progress the details field shows a fixed "no synchronization in
        // progress" text.
        rec.addString(currentSyncStatusMessage != null ? currentSyncStatusMessage : Lsres.get().getString("devNoSyncInProgress"));

        return rec.wrap();
    }

    public DataTable getVstatusExpressions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable dataTable = new DataTable(def.getFormat());

        // Rows come from the driver each time the variable is read, one expression string per row.
        for (Expression each : getDriver().getStatusExpressions(caller)) {
            DataRecord record = dataTable.addRecord();
            record.addString(each.toString());
        }

        return dataTable;
    }

    /**
     * Returns the most recently seen synchronization time.
     */
    private Date getLastSyncTime() throws ContextException {
        // The field wins once set; otherwise the cache variable is read, which returns null if no
        // synchronization has ever been recorded.
        return lastSyncTime != null ? lastSyncTime : getVariable(V_CACHE, getContextManager().getCallerController()).rec().getDate(VF_CACHE_SYNC_TIME);
    }

    /**
     * Updates last sync time in the field and in the variable.
     */
    private void updateLastSyncTime(Date time, boolean persist) throws ContextException {
        // Only the field changes unless persist is true; stop() persists the field regardless.
        lastSyncTime = time;
        if (persist)
            persistLastSyncTime();
    }

    private void persistLastSyncTime() throws ContextException {
        setVariableField(V_CACHE, VF_CACHE_SYNC_TIME, lastSyncTime, getContextManager().getCallerController());
    }

    public DataTable getVgenericProperties(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // Lazily loaded when read before setupMyself assigned it.
        if (genericProperties == null)
            genericProperties = fetchGeneralProperties();

        return genericProperties.toDataTable();
    }

    /**
     * Builds one row per remote variable from its handler and DeviceSettingStatus; the last column
     * repeats the variable status comment, or "" without a status.
     */
    public DataTable getVsettingsStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        DataTable res = new DataTable(def.getFormat());

        for (VariableDefinition vd : getVariableDefinitions(caller, "remote")) {
            VariableStatus vs = getVariableStatus(vd.getName());

            DeviceSettingStatus ss = getSettingStatus(vd.getName());
            SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();
            DataRecord rec = res.addRecord();

            rec.addString(vd.getName());
            rec.addString(vd.toString());
            Date serverTime = sh.getServerModificationTime();
            // Age is milliseconds since the server-side modification: a value changed 90 s ago
            // gives 90000; null when the handler has no server time.
            rec.addLong(serverTime != null ? new Date().getTime() - serverTime.getTime() : null);
            rec.addLong(ss.getDuration());
            rec.addBoolean(sh.isUpdatedOnTheServer(caller));
            rec.addString(vs != null ? vs.getComment() : "");
        }

        return res;
    }

    public DataTable getVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
        // The format is cloned so the result table does not share the definition's format object.
        DataTable res = new DataTable(def.getFormat().clone());

        for (VariableDefinition vd : getVariableDefinitions(caller, "remote")) {
            // Includes variables that have no stored options, showing the defaults
            // getSynchronizationOptions resolves for them.
            res.addRecord(DeviceHelper.convertSyncOptionsToRecord(vd.getName(), vd.toString(), getSynchronizationOptions(vd.getName())));
        }

        res.fixRecords();

        return res;
    }

    /**
     * Resolution order: stored options (returned as the stored instance), then local defaults,
     * then device manager defaults, then a new default object; each fallback is a copy, so changes
     * to it are not kept.
     */
    public SettingSynchronizationOptions getSynchronizationOptions(String variable) {
        // See whether there are any synchronization options stored in the context
        SettingSynchronizationOptions so = settingSynchronizationOptions.get(variable);

        if (so != null)
            return so;

        so = defaultSynchronizationOptions.get(variable);

        if (so == null)
            // See whether there are default options stored in device manager
            so = Server.getDeviceManager().getSynchronizationOptions(variable);

        if (so == null)
            so = new SettingSynchronizationOptions();
        else
            so = so.clone();

        // A registered custom handler forces mode 100 on fallback options only; stored options
        // keep whatever mode was saved.
        if (customSynchronizationHandlers.get(variable) != null)
            so.setMode(100);

        // A new handler is created and initialized on every fallback call; stored options keep the
        // handler created by updateSynchronizationOptions.
        initializeSynchronizationOptions(variable, so, true);

        return so;
    }

    public void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions so) {
        setDefaultSynchronizationOptions(variable, false, so);
    }

    /**
     * With local false the options are defined in the device manager and apply to every device
     * that resolves that variable name without its own options.
     */
    public void setDefaultSynchronizationOptions(String variable, boolean local, SettingSynchronizationOptions so) {
        if (local)
            defaultSynchronizationOptions.put(variable, so);
        else
            Server.getDeviceManager().defineSynchronizationOptions(variable, so, false);
    }

    /**
     * Replaces the options' handler with one created for its mode and initializes it for this
     * context and variable; a ContextException becomes IllegalStateException.
     */
    private void initializeSynchronizationOptions(String variable, SettingSynchronizationOptions so, boolean check) {
        try {
            so.setSynchronizationHandler(createSynchronizationHandler(variable, so.getMode()));
            so.getSynchronizationHandler().initialize(this, variable, so, true);
        } catch (ContextException ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * Maps mode numbers to handler classes; mode 100 uses the registered custom handler or a
     * normal handler when none is registered, and any other number throws
     * IllegalArgumentException.
     */
    public SynchronizationHandler createSynchronizationHandler(String variable, int syncMode) {
        switch (syncMode) {
            case 0:
                return new NormalSynchronizationHandler();
            case 1:
                return new DisabledSynchronizationHandler();
            case 2:
                return new DirectSynchronizationHandler();
            case 3:
                return new MasterValueSynchronizationHandler();
            case 4:
                return new IgnoreModtimeSynchronizationHandler();
            case 5:
                return new ReadOnlySynchronizationHandler();
            case 6:
                return new DirectWriteSynchronizationHandler();
            case 100:
                SynchronizationHandler sh = customSynchronizationHandlers.get(variable);
                return sh != null ? sh : new NormalSynchronizationHandler();
        }

        throw new IllegalArgumentException("Unknown synchronization mode: " + syncMode);
    }

    /**
     * Never returns null: a missing status is created and stored. The map is a Hashtable, so a
     * null variable name throws NullPointerException.
     */
    public DeviceSettingStatus getSettingStatus(String variable) {
        DeviceSettingStatus ss = settingStatuses.get(variable);

        if (ss == null) {
            ss = new DeviceSettingStatus();
            settingStatuses.put(variable, ss);
        }

        return ss;
    }

    /**
     * Column order must match DeviceSettingStatus.FORMAT; loadSettingStatuses reads the same
     * columns back by name.
     */
    private synchronized DataTable getSettingStatusesTable() throws ContextException, DataTableException {
        DataTable table = new DataTable(DeviceSettingStatus.FORMAT);

        for (Map.Entry<String, DeviceSettingStatus> entry : settingStatuses.entrySet()) {
            DataRecord rec = table.addRecord();

            rec.addString(entry.getKey());
            rec.addDate(entry.getValue().getTime());
            rec.addLong(entry.getValue().getDuration());
            rec.addBoolean(entry.getValue().isUpdated());
            rec.addInt(entry.getValue().getDirection());
            rec.addString(entry.getValue().getError());
        }

        return table;
    }

    private void clearSettingStatuses() throws ContextException {
        settingStatuses.clear();
        // Persisting right after clearing writes an empty table, so the reset survives a restart
        // when statuses are persisted.
        persistSettingStatuses();
    }

    private void persistSettingStatuses() throws ContextException {
        // Statuses are stored only when the cache setting is 0, the same condition under which
        // remote variables are made persistent.
        if (getGenericProperties().getCache() == 0)
            setVariable(V_SETTING_STATUSES, getContextManager().getCallerController(), getSettingStatusesTable());
    }

    public void setVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
        // The options are rebuilt before the value is stored, so a record that fails conversion
        // prevents the write.
        updateSynchronizationOptions(value, true);

        executeDefaultSetter(def, caller, value);
        // Periodic tasks are refreshed after storing so each setting's task uses its new sync
        // period.
        updateCustomSyncTasks();
    }

    public void setSynchronizationOptions(Map<String, SettingSynchronizationOptions> options) throws ContextException {
        // An empty map returns without touching the stored options.
        if (options.size() == 0)
            return;

        DataTable currentOptions = getVariable(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController());
        DataTable newOptions = new DataTable(SettingSynchronizationOptionsFormat.FORMAT);

        for (Map.Entry<String, SettingSynchronizationOptions> entry : options.entrySet()) {
            newOptions.addRecord(DeviceHelper.convertSyncOptionsToRecord(entry.getKey(), entry.getKey(), entry.getValue()));
        }

        // The new records are copied into the current table, which is then written back through
        // setVariable.
        DataTableReplication.copy(newOptions, currentOptions);
        setVariable(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController(), currentOptions);
    }

    public DataTable callFsynchronize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        String variable = parameters.rec().getString(FIF_SYNCHRONIZE_VARIABLE);

        if (variable != null) {
            // A name with no definition is silently ignored and the function still returns null.
            if (getVariableDefinition(variable) != null)
                requestSynchronization(variable);
        } else
            requestSynchronization(true);

        return null;
    }

    public DataTable callFreset(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
        // The manager is stopped before definitions are removed so no synchronization runs on
        // half-removed state; it restarts at the end with zero delay.
        stopSynchronizationManager();
        disconnect();
        requestReconnection();
        requestAssetsUpdate();

        // Every remote variable loses its value and definition; statuses are cleared next so stale
        // errors do not survive.
        for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote")) {
            removeVariableValue(vd.getName());
            removeVariableDefinition(vd.getName());
        }

        clearVariableStatuses();
        clearSettingStatuses();

        for (FunctionDefinition fd : getFunctionDefinitions(getContextManager().getCallerController(), "remote")) {
            removeFunctionDefinition(fd.getName());
            // Each remote function also had an action of the same name, removed with it.
            removeActionDefinition(fd.getName());
        }

        for (EventDefinition ed : getEventDefinitions(getContextManager().getCallerController(), "remote")) {
            removeEventDefinition(ed.getName());
        }

        // The cache variables are reset to their default values and the (now empty or default)
        // definitions are reapplied before the next synchronization reads fresh metadata.
        updateVariableDefinitionsFromDataTable(resetVariableValue(V_VARIABLES_CACHE), false);
        updateFunctionDefinitionsFromDataTable(resetVariableValue(V_FUNCTIONS_CACHE), false);
        updateEventDefinitionsFromDataTable(resetVariableValue(V_EVENTS_CACHE), false);

        updateGlobalSyncStatus();
        startSynchronizationManager(getGenericProperties().getSyncPeriod(), 0);

        return null;
    }

    /**
     * Re-reads generic properties and reapplies everything derived from them: controller type,
     * suspension, persistence of remote variables, sync period, location history, description and
     * online status.
     */
    private void reinitializeGenericProperties() throws ContextException {
        this.genericProperties = fetchGeneralProperties();

        // The controller is replaced only when none exists or its type differs from the configured
        // type; the old one is stopped and uninstalled first.
        if (controller == null || !Util.equals(this.genericProperties.getType(), controller.getType())) {
            if (controller != null) {
                controller.stop();
                controller.uninstall();
            }

            try {
                controller = Server.getDeviceManager().createController(this.genericProperties.getType());

                controller.install(this);
                controller.start();
            } catch (Exception ex) {
                // On failure the controller stays null, so the next call tries again to create it.
                controller = null;
                throw new ContextException(Lsres.get().getString("devErrChangingType") + ex.getMessage(), ex);
            }
        }

        // A suspended device is disconnected at once; errors are logged and reinitialization
        // continues.
        if (this.genericProperties.isSuspend()) {
            try {
                getDriver().disconnect();
            } catch (DeviceException ex) {
                Log.DEVICE.error("Error while disconnecting from suspended device", ex);
            }
        }

        for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote")) {
            // Remote values are persisted only when the cache setting is 0.
            vd.setPersistent(this.genericProperties.getCache() == 0);
        }

        // Requires a non-null synchronization manager; start() ensures one before calling this
        // method.
        setSynchronizationPeriod(this.genericProperties.getSyncPeriod());
        getVariableDefinition("location").setChangeEventsExpirationPeriod(this.genericProperties.getLocationStoragePeriod());
        updateDescription();
        updateGlobalOnlineStatus();
    }

    /**
     * Converts each stored record into options with a fresh handler, swaps in the new map, then
     * deinitializes the old handlers and recomputes remote variable statuses.
     */
    private void updateSynchronizationOptions(DataTable data, boolean check) throws ContextException {
        // Reading current values from variable and converting them into synchronization options
        if (data == null)
            data = executeDefaultGetter(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController());

        Map<String, SettingSynchronizationOptions> newSyncOptions = new HashMap<String, SettingSynchronizationOptions>();

        for (DataRecord rec : data) {
            String variable = rec.getString("name");
            SettingSynchronizationOptions so = DataTableConversion.beanFromRecord(rec, SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);
            initializeSynchronizationOptions(variable, so, check);
            newSyncOptions.put(variable, so);
        }

        Map<String, SettingSynchronizationOptions> oldSyncOptions = settingSynchronizationOptions;
        // The new map is complete before the swap; if a record fails conversion, the old options
        // remain in use.
        settingSynchronizationOptions = newSyncOptions;

        for (SettingSynchronizationOptions so : oldSyncOptions.values()) {
            so.getSynchronizationHandler().deinitialize();
        }

        oldSyncOptions.clear();

        // Updating variable statuses and event parameters
        for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote")) {
            // Each remote variable's update event settings and status are recomputed because the
            // history storage time and handler may have changed.
            setUpdateEventsGenerationPolicy(vd);
            updateVariableSyncStatus(vd.getName(), false);
        }

        saveVariableStatuses();
    }

    /**
     * Fills settingStatuses from the persisted table; records are keyed by name, so a duplicate
     * name keeps the last record.
     */
    private void loadSettingStatuses() throws ContextException {
        DataTable statuses = getVariable(V_SETTING_STATUSES, getContextManager().getCallerController());

        for (DataRecord rec : statuses) {
            String name = rec.getString("name");

            DeviceSettingStatus status = new DeviceSettingStatus();

            status.setTime(rec.getDate("time"));
            status.setDuration(rec.getLong("duration"));
            status.setUpdated(rec.getBoolean("updated"));
            status.setDirection(rec.getInt("direction"));
            status.setError(rec.getString("error"));

            settingStatuses.put(name, status);
        }
    }

    private void updateCustomSyncTasks() throws ContextException {
        for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote")) {
            updateCustomSyncTask(vd);
        }
    }

    /**
     * Registers or updates a periodic task that synchronizes only this variable at its configured
     * period; does nothing when the context is not started or the manager is absent.
     */
    private void updateCustomSyncTask(VariableDefinition vd) throws ContextException {
        if (!canUseSynchronizationManager())
            return;

        SettingSynchronizationOptions syncOptions = getSynchronizationOptions(vd.getName());
        getSynchronizationManager().updatePeriodicSyncTask(vd.getName(), new SynchronizationParameters(vd.getName()), syncOptions.getSyncPeriod());

        // Statistics are saved only when the channel's sync period actually changed.
        if (getContextStatistics().updateSyncPeriodFor(vd.getName(), this))
            saveStatistics();
    }

    /**
     * Determines whether the synchronization manager can be used or not.
     */
    private boolean canUseSynchronizationManager() {
        // Both conditions are needed: before start the manager exists but must not be used, and
        // after stop the manager is null.
        if (!isStarted())
            return false;

        if (getSynchronizationManager() != null)
            return true;

        Log.DEVICE_SYNCHRONIZATION.debug("No synchronization manager in " + getPath() + ", context stopped?");

        return false;
    }

    /**
     * Writes the definition's default value back to the variable and returns it, so callers can
     * rebuild definitions from the same table.
     */
    private DataTable resetVariableValue(String variableName) throws ContextException {
        VariableDefinition vd = getVariableDefinition(variableName);

        DataTable defaultValue = getDefaultValue(vd);

        setVariable(vd.getName(), getContextManager().getCallerController(), defaultValue);

        return defaultValue;
    }

    public void setDeviceType(String type) throws ContextException {
        // Invalid types are rejected; a valid one is stored in the cache and getType then builds
        // the type from it.
        if (!ContextUtils.isValidContextType(type))
            throw new ContextException("Illegal context type: " + type);

        setVariableField(V_CACHE, VF_CACHE_TYPE, type, getContextManager().getCallerController());
    }

    private String getStatusComment() {
        // Example: connection status 1 and sync status 20 give the online text, a comma, and the
        // synchronized text.
        return CONNECTION_STATUS_COMMENTS.get(connectionStatus) + ", " + SYNC_STATUS_COMMENTS.get(syncStatus);
    }

    /**
     * Converts definitions read from the device into cache records and applies them; a full update
     * also replaces the cached definitions table, a partial one (from discovery) changes the live
     * definitions only.
     */
    public void updateDeviceSettingsCache(List<VariableDefinition> definitions, boolean partial) throws ContextException {
        DataTable defs = new DataTable(VARIABLE_DEFINITION_FORMAT);

        for (VariableDefinition vd : definitions) {
            // A definition outside the "remote" group is only warned about; it is still cached and
            // applied.
            if (!"remote".equals(ContextUtils.getBaseGroup(vd.getGroup())))
                Log.DEVICE.warn("Invalid device setting variable group: " + vd.getGroup());

            SettingSynchronizationOptions so = getSynchronizationOptions(vd.getName());
            // The handler may adjust the definition before it is cached.
            VariableDefinition persistent = so.getSynchronizationHandler().getPersistentDefinition(vd);
            defs.addRecord(varDefToDataRecord(persistent));
            updateVariableSyncStatus(vd.getName(), false);
        }

        if (!partial)
            setVariable(V_VARIABLES_CACHE, getContextManager().getCallerController(), defs);

        updateVariableDefinitionsFromDataTable(defs, partial);
        saveVariableStatuses();
    }

    /**
     * Marks each device function with operator permissions, the driver-backed implementation and
     * the remote icon, then caches clones and applies the definitions; the passed definitions
     * themselves are modified.
     */
    public void updateDeviceOperationsCache(List<FunctionDefinition> definitions, boolean partial) throws ContextException {
        DataTable defs = new DataTable(FUNCTION_DEFINITION_FORMAT);

        for (FunctionDefinition def : definitions) {
            def.setPermissions(ServerPermissionChecker.getOperatorPermissions());
            def.setImplementation(deviceFunctionImplementation);
            def.setIconId("cm_remote");
            FunctionDefinition clone = def.clone();

            defs.addRecord(funcDefToDataRecord(clone));
        }

        if (!partial)
            setVariable(V_FUNCTIONS_CACHE, getContextManager().getCallerController(), defs);

        Map<FunctionDefinition, Boolean> functions = new LinkedHashMap<FunctionDefinition, Boolean>();

        for (FunctionDefinition def : definitions) {
            functions.put(def, true);
        }

        // Each function is passed with the flag true to the shared helper, which updates
        // definitions in the "remote" group.
        ServerContextUtils.updateFunctionDefinitions(this, functions, "remote", partial);
    }

    public void updateDeviceEventsCache(List<EventDefinition> definitions, boolean partial) throws ContextException {
        DataTable defs = new DataTable(EVENT_DEFINITION_FORMAT);

        for (EventDefinition fd : definitions) {
            // Clones are stored in the cache table, while the original definitions are applied to
            // the context.
            EventDefinition clone = fd.clone();
            defs.addRecord(evtDefToDataRecord(clone));
        }

        if (!partial)
            setVariable(V_EVENTS_CACHE, getContextManager().getCallerController(), defs);

        ServerContextUtils.updateEventDefinitions(this, definitions, "remote", partial);
    }

    /**
     * Registers a handler for one variable; it is used only if the variable's mode is 100, either
     * already or because forceCustomSyncMode sets it.
     */
    @Override
    public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode) {
        customSynchronizationHandlers.put(variable, handler);

        SettingSynchronizationOptions so = getSynchronizationOptions(variable);

        if (forceCustomSyncMode)
            so.setMode(100);

        if (so.getMode() == 100) {
            so.setSynchronizationHandler(handler);
            // Initialization recreates the handler through createSynchronizationHandler, which for
            // mode 100 returns the handler registered above.
            initializeSynchronizationOptions(variable, so, true);
        }
    }

    /**
     * Removes the custom handler and, when the variable was in custom mode, switches it back to
     * mode 0 with a normal handler.
     */
    public void removeCustomSynchronizationHandler(String variable) {
        customSynchronizationHandlers.remove(variable);

        SettingSynchronizationOptions so = getSynchronizationOptions(variable);

        if (so.getMode() == 100) {
            so.setMode(0);
            initializeSynchronizationOptions(variable, so, true);
        }
    }

    private void setUpdateEventsGenerationPolicy(VariableDefinition vd) {
        SettingSynchronizationOptions options = getSynchronizationOptions(vd.getName());

        vd.setAllowUpdateEvents(true);
        // The history storage time from the options becomes the change events expiration period.
        vd.setChangeEventsExpirationPeriod(options.getUpdateHistoryStorageTime());
    }

    /**
     * Makes hidden settings visible once they have a server-side modification time.
     */
    private void unhideSettingsCache(List<VariableDefinition> variables) throws ContextException {
        for (VariableDefinition vd : variables) {
            SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

            // Only hidden settings with a server modification time are unhidden; the definition is
            // removed and added again so the visibility change is published.
            if (sh.getServerModificationTime() != null && vd.isHidden()) {
                removeVariableDefinition(vd.getName());
                vd.setHidden(false);
                addVariableDefinition(vd);
            }
        }
    }

    /**
     * Rebuilds remote variable definitions from cache records with operator write permission,
     * persistence and update event policy applied.
     */
    private void updateVariableDefinitionsFromDataTable(DataTable vars, boolean partial) throws ContextException {
        List<VariableDefinition> defs = new LinkedList<VariableDefinition>();

        for (DataRecord rec : vars) {
            VariableDefinition vd = varDefFromDataRecord(rec);
            vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
            defs.add(vd);
        }

        // Ensuring that cache is not accidentally unhidden
        for (VariableDefinition vd : defs) {
            SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

            // On full updates, settings without a server-side value stay hidden;
            // unhideSettingsCache shows them after a synchronization stores a value.
            if (sh.getServerModificationTime() == null && !partial)
                vd.setHidden(true);
        }

        for (VariableDefinition vd : defs) {
            // Requires genericProperties to be loaded, which setupMyself does before the first
            // call.
            vd.setPersistent(getGenericProperties().getCache() == 0);
            setUpdateEventsGenerationPolicy(vd);
        }

        ServerContextUtils.updateVariableDefinitions(this, defs, "remote", partial);
    }

    private void updateFunctionDefinitionsFromDataTable(DataTable funcs, boolean partial) throws ContextException {
        Map<FunctionDefinition, Boolean> defs = new LinkedHashMap<FunctionDefinition, Boolean>();

        for (DataRecord rec : funcs) {
            FunctionDefinition def = funcDefFromDataRecord(rec);
            def.setPermissions(ServerPermissionChecker.getOperatorPermissions());
            // Restored functions get the same driver-backed implementation as freshly read ones,
            // so calls reach the device.
            def.setImplementation(deviceFunctionImplementation);
            def.setIconId("cm_remote");

            defs.put(def, true);
        }

        ServerContextUtils.updateFunctionDefinitions(this, defs, "remote", partial);
    }

    private void updateEventDefinitionsFromDataTable(DataTable events, boolean partial) throws ContextException {
        List<EventDefinition> defs = new LinkedList<EventDefinition>();

        for (DataRecord rec : events) {
            EventDefinition ed = evtDefFromDataRecord(rec);
            defs.add(ed);
        }

        ServerContextUtils.updateEventDefinitions(this, defs, "remote", partial);
    }

    /**
     * Picks the variable status by priority: stored error, handler-provided status, pending
     * server-to-device write on a writable variable, driver-provided status, then last direction;
     * errors are logged and never thrown.
     */
    public void updateVariableSyncStatus(String variable, boolean persistent) {
        try {
            VariableDefinition vd = getVariableDefinition(variable);
            SettingSynchronizationOptions syncOptions = getSynchronizationOptions(variable);
            SynchronizationHandler syncHandler = syncOptions.getSynchronizationHandler();
            DeviceSettingStatus status = getSettingStatus(variable);
            VariableStatus handlerProvidedStatus = syncHandler.getCustomStatus();
            VariableStatus driverProvidedStatus = null;

            try {
                driverProvidedStatus = getDriver().getCustomVariableStatus(variable);
            } catch (Exception ex) {
                Log.DEVICE.warn("Error getting driver-provided setting status for variable: " + variable, ex);
            }

            VariableStatus variableStatus;

            // Example: a setting whose last sync failed shows the error even if a newer value is
            // waiting to be written, because the error is checked first.
            if (status.getError() != null)
                variableStatus = new VariableStatus("vs_sync_error", status.getError());
            else if (handlerProvidedStatus != null)
                variableStatus = handlerProvidedStatus;
            else if (syncHandler.isUpdatedOnTheServer(null) && vd != null && vd.isWritable())
                variableStatus = new VariableStatus("vs_sync_waiting", Lsres.get().getString("devWaitingSyncServerToDev"));
            else if (driverProvidedStatus != null)
                variableStatus = driverProvidedStatus;
            else if (status.getDirection() == 1)
                variableStatus = new VariableStatus("vs_sync_device_to_server", Lsres.get().getString("devSyncedDevToServer"));
            else if (status.getDirection() == 2)
                variableStatus = new VariableStatus("vs_sync_server_to_device", Lsres.get().getString("devSyncedServerToDev"));
            else
                variableStatus = new VariableStatus(null, null);

            updateVariableStatus(variable, variableStatus, persistent);
        } catch (Exception ex) {
            Log.DEVICE.warn("Error updating variable sync status for: " + variable, ex);
        }
    }

    /**
     * Online status is determined by suspended status, dependency check result and the data in {@link #online}.
     */
    private void updateGlobalOnlineStatus() {
        // Suspension and a failed dependency both give 2; otherwise null gives 3, true gives 1 and
        // false gives 0.
        if (getGenericProperties().isSuspend() || dependencyFailed) {
            setConnectionStatus(2);
        } else {
            if (online == null)
                setConnectionStatus(3);
            else if (online)
                setConnectionStatus(1);
            else
                setConnectionStatus(0);
        }
    }

    /**
     * Each phase change recomputes the global status so the phase is visible when extended status
     * is on.
     */
    private void updateCurrentSyncStatus(Integer status, String message) {
        currentSyncStatus = status;
        currentSyncStatusMessage = message;

        updateGlobalSyncStatus();
    }

    /**
     * While a run is in progress and extended status is on, shows the run's phase; otherwise
     * summarizes the settings: any error gives 40, any waiting setting gives 30, otherwise 20, and
     * 50 when no remote variable is visible.
     */
    public void updateGlobalSyncStatus() {
        try {
            boolean globallyEnabled = getGenericProperties().isExtendedStatus();
            boolean currentlyEnabled = currentSyncParameters != null && currentSyncParameters.isShouldUseExtendedStatus();

            // Extended status can be enabled permanently in genericProperties or just for the
            // current run through its parameters.
            if ((globallyEnabled || currentlyEnabled) && currentSyncStatus != null) {
                switch (currentSyncStatus) {
                    case 0:
                        setSyncStatus(70);
                        break;
                    case 1:
                        setSyncStatus(80);
                        break;
                    case 2:
                        setSyncStatus(90);
                        break;
                    default:
                        // An unknown phase code throws here and is caught below, where it is
                        // logged and the status is left unchanged.
                        throw new ContextRuntimeException("Unknown current synchronization status: " + currentSyncStatus);
                }
            } else {
                // A failed last run reports 40 without looking at individual settings.
                if (lastSyncFailed) {
                    setSyncStatus(40);
                    return;
                }

                boolean waiting = false;
                boolean errors = false;

                List<VariableDefinition> vars = getVariableDefinitions(getContextManager().getCallerController(), "remote");

                boolean found = false;
                for (VariableDefinition vd : vars)
                    if (!vd.isHidden()) {
                        found = true;
                        break;
                    }

                // With only hidden remote variables, as after setup before any server value
                // exists, the device counts as not synchronized.
                if (!found) {
                    setSyncStatus(50);
                    return;
                }

                for (VariableDefinition vd : vars) {
                    VariableStatus vs = getVariableStatus(vd.getName());

                    if (vs != null) {
                        String status = vs.getStatus();

                        if (status != null) {
                            if (status.equals("vs_sync_waiting"))
                                waiting = true;
                            if (status.equals("vs_sync_error"))
                                errors = true;
                        }
                    }
                }

                if (errors) {
                    setSyncStatus(40);
                } else if (waiting) {
                    setSyncStatus(30);
                } else {
                    setSyncStatus(20);
                }
            }
        } catch (Exception ex) {
            Log.DEVICE.warn("Error updating global sync status", ex);
        }
    }

    private void initializeStatistics() throws ContextException {
        for (ChannelDefinition cd : getContextStatistics().getChannels()) {
            try {
                DeviceSettingStatus dss = getSettingStatus(cd.getVariable());

                // Channels whose variable has no definition yet are skipped; errors for one
                // channel are logged and the rest continue.
                if (dss == null || getVariableDefinition(cd.getVariable()) == null)
                    continue;

                updateStatistics(cd.getVariable(), getCallerController(), getVariable(cd.getVariable(), getCallerController()), dss.getTime());
            } catch (Exception ex) {
                Log.DEVICE.error("Error initializing statistics channel " + cd, ex);
            }
        }
    }

    /**
     * Stores the code, refreshes the combined status and fires events only when the code changed;
     * any new code other than 1, including suspended and unknown, fires the offline notice.
     */
    private void setConnectionStatus(int connectionStatus) {
        int old = this.connectionStatus;
        this.connectionStatus = connectionStatus;
        updateStatus();

        if (old != this.connectionStatus) {
            EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());

            if (connectionStatus == 1)
                EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDevIsOnline"));
            else
                EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDevIsOffline"));
        }

    }

    /**
     * Like setConnectionStatus but fires only the "status" update event, with no info event.
     */
    private void setSyncStatus(int syncStatus) {
        int old = this.syncStatus;

        this.syncStatus = syncStatus;
        updateStatus();

        if (syncStatus != old)
            EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());
    }

    private void updateStatus() {
        // The status value is the sum of both codes; connection codes are 0 to 3 and sync codes
        // are multiples of 10, so each pair gives a distinct sum, for example 1 + 20 = 21.
        setStatus(connectionStatus + syncStatus, getStatusComment());
    }

    /**
     * Records a failed setting sync: logs, fires an error event, stores the error and time in the
     * setting status and recomputes its variable status, which then shows the error.
     */
    private void processSyncError(String name, Exception ex) {
        String msg = MessageFormat.format(Lsres.get().getString("devErrSynchingValueOfItem"), name);
        String error = ex.getMessage() != null ? ex.getMessage() : ex.toString();

        Log.DEVICE_SYNCHRONIZATION.info(msg, ex);
        EventHelper.fireInfoEvent(this, EventLevel.ERROR, msg + ": " + error);

        DeviceSettingStatus ss = getSettingStatus(name);

        ss.setTime(new Date());
        ss.setError(Lsres.get().getString("devSyncErr") + ": " + error);

        updateVariableSyncStatus(name, false);
    }

    public void requestSynchronization() {
        requestSynchronization(new SynchronizationParameters());
    }

    public void requestSynchronization(boolean useExtendedStatus) {
        // The argument is not used; the request is always built with the same four flags.
        SynchronizationParameters sp = new SynchronizationParameters(false, true, true, true);
        requestSynchronization(sp);
    }

    public void requestSynchronization(String setting) {
        requestSynchronization(new SynchronizationParameters(setting));
    }

    /**
     * Requests made before start or after stop are dropped because canUseSynchronizationManager
     * returns false.
     */
    private void requestSynchronization(SynchronizationParameters parameters) {
        if (!canUseSynchronizationManager())
            return;

        getSynchronizationManager().requestSynchronization(parameters);
    }

    /**
     * Runs one synchronization for the manager: checks preconditions, connects when needed, reads
     * metadata, syncs the chosen settings and evaluates status expressions, returning a result
     * code; the outer finally always clears the run state and recomputes online and sync status.
     */
    @Override
    public SynchronizationResult executeSynchronization(SynchronizationParameters parameters) {
        Logger log = Log.DEVICE_SYNCHRONIZATION;

        try {
            // Run flags are reset at the start so a previous failure or dependency failure does
            // not persist into this run.
            currentSyncParameters = parameters;
            lastSyncFailed = false;
            dependencyFailed = false;

            DeviceDriver driver = getDriver();

            // A non-null result means suspension, a failed dependency or a driver refusal, and the
            // run ends before startSynchronization is called on the driver.
            SynchronizationResult allowedResult = checkSynchronizationAllowed(parameters, log);
            if (allowedResult != null)
                return allowedResult;

            driver.startSynchronization();

            boolean justConnected = false;
            List<VariableDefinition> variables = new LinkedList<VariableDefinition>();

            try {
                updateCurrentSyncStatus(0, Lsres.get().getString("devConnectingToDevice"));

                if (driver.isUsesConnections()) {
                    boolean connected = driver.isConnected();

                    // A connected driver is disconnected first when reconnection was requested; a
                    // failed connect marks the device offline and returns code 40, logged as an
                    // error only for full runs.
                    if (!connected || reconnectionRequired) {
                        if (connected)
                            disconnect();

                        try {
                            driver.connect();
                            setOnline(true);
                            justConnected = true;
                        } catch (DeviceException ex) {
                            logConnectionError(parameters.isFull() ? EventLevel.ERROR : EventLevel.NOTICE, ex);
                            setOnline(false);
                            return new SynchronizationResult(40, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                        }
                    } else
                        setOnline(true);
                }

                // Cleared only after a successful or unnecessary connect; the error paths below
                // set it again.
                reconnectionRequired = false;

                // Connect-only runs still pass through the inner finally, so statuses and last
                // sync time are updated.
                if (parameters.isConnectOnly())
                    return new SynchronizationResult(0);

                // Metadata is read after every new connection, or when the parameters ask for it
                // and the metadata setting is not 0.
                if (justConnected || parameters.isShouldReadMetadata() && getGenericProperties().getMetadata() != 0) {
                    updateCurrentSyncStatus(1, Lsres.get().getString("devReadingMetadata"));

                    try {
                        readAssets();
                        SynchronizationResult metadataResult = readVariableDefinitions();
                        // Each read returns non-null only when the thread was interrupted, and the
                        // run then stops with that result.
                        if (metadataResult != null)
                            return metadataResult;
                        SynchronizationResult functionsResult = readFunctionDefinitions();
                        if (functionsResult != null)
                            return functionsResult;
                        SynchronizationResult eventsResult = readEventDefinitions();
                        if (eventsResult != null)
                            return eventsResult;
                    } catch (DisconnectionException ex) {
                        EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedWhileReadingMetadata") + ": " + ex.getMessage());
                        log.info(Lsres.get().getString("devDisconnectedWhileReadingMetadata"), ex);
                        setOnline(false);
                        driver.disconnect();
                        requestReconnection();
                        return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    }
                }

                updateCurrentSyncStatus(2, Lsres.get().getString("devSynchronizingSettings"));
                variables = createVariablesList(parameters);

                for (VariableDefinition vd : variables) {
                    // A single-setting run passes true, so any error in that setting stops the
                    // run; a non-null result ends the loop.
                    SynchronizationResult settingsResult = syncVariable(parameters, log, vd, variables.size() == 1);

                    if (settingsResult != null)
                        return settingsResult;
                }

                processStatusExpressions();
            } finally {
                try {
                    driver.finishSynchronization();
                } catch (DisconnectionException ex) {
                    EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
                    log.info(Lsres.get().getString("devDisconnectedDuringSync"), ex);
                    setOnline(false);
                    driver.disconnect();
                    requestReconnection();
                    // Returning from this finally replaces any result the inner block was
                    // returning.
                    return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                }

                if (parameters.isShouldPersistStatus()) {
                    persistSettingStatuses();
                    saveVariableStatuses();
                }

                // The last sync time advances on every run that reached the driver, even when a
                // setting failed; it is persisted only when the parameters ask for it.
                updateLastSyncTime(new Date(), parameters.isShouldPersistStatus());

                // variables is still empty when the run ended before the settings phase, so
                // nothing is unhidden then.
                unhideSettingsCache(variables);
                Server.getDeviceManager().updateAddresses(this, getDriver().getAddresses());

                if (parameters.isFull())
                    fireEvent(E_SYNCHRONIZED);
            }

            return new SynchronizationResult(0);
        } catch (Throwable ex) {
            log.warn(Lsres.get().getString("devUnexpectedSyncError"), ex);
            EventHelper.fireInfoEvent(this, EventLevel.ERROR, Lsres.get().getString("devUnexpectedSyncError") + ": " + ex.getMessage());
            lastSyncFailed = true;

            // Force reconnection on next synchronization
            reconnectionRequired = true;
            updateGlobalSyncStatus();

            return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } finally {
            // Clearing the parameters before the status refresh makes updateGlobalSyncStatus fall
            // back to the per-setting summary.
            currentSyncParameters = null;
            updateGlobalOnlineStatus();
            updateCurrentSyncStatus(null, null);
        }
    }

    /**
     * Returns null when synchronization may proceed; otherwise a result with code 10 (suspended),
     * 20 (dependency false) or 30 (driver refused or threw ContextException).
     */
    private SynchronizationResult checkSynchronizationAllowed(SynchronizationParameters parameters, Logger log) throws SyntaxErrorException, EvaluationException {
        if (getGenericProperties().isSuspend()) {
            log.debug(getPath() + " is suspended, skipping synchronization");
            return new SynchronizationResult(10);
        }

        String dependencyExpression = getGenericProperties().getDependency();

        // An empty or absent dependency expression is not evaluated; a false result sets
        // dependencyFailed, which turns the connection status to 2.
        if (dependencyExpression != null && dependencyExpression.length() > 0)
            if (!evaluator.evaluateToBoolean(new Expression(dependencyExpression))) {
                EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDeviceDependencyFailed"));
                dependencyFailed = true;
                updateGlobalOnlineStatus();
                return new SynchronizationResult(20);
            }

        try {
            if (driver.shouldSynchronize(parameters))
                return null;

            log.debug(getPath() + " tells that synchronization should not be performed");

            return new SynchronizationResult(30);
        } catch (ContextException ex) {
            EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devSkippingSync") + ex.getMessage());
            return new SynchronizationResult(30, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    private void readAssets() throws ContextException, DeviceException, DisconnectionException, DataTableException {
        // Assets are read when none are loaded, or on every metadata read when the metadata
        // setting is 2.
        boolean noAssets = assets == null || assets.size() == 0;

        if (getDriver().isUsesAssets() && (noAssets || getGenericProperties().getMetadata() == 2)) {
            List<DeviceAssetDefinition> deviceAssets = getDriver().readAssets();

            if (deviceAssets.size() == 0) {
                Log.DEVICE.debug("Driver has returned no asset definitions, it will be re-asked for definitions upon next sync");
            }

            List<DeviceAssetDefinition> serverAssets = fetchAssets();

            // Server-side asset definitions are merged into the list read from the device before
            // it replaces the current list and is stored.
            DeviceHelper.mergeAssetsDefinitions(deviceAssets, serverAssets);

            assets = deviceAssets;
            executeDefaultSetter(V_ASSETS, getContextManager().getCallerController(), convertAssetsToDataTable(assets));
        }
    }

    private SynchronizationResult readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
        // Drivers that use assets get the current asset list so they return definitions for those
        // assets.
        List<VariableDefinition> vars = driver.isUsesAssets() ? driver.readVariableDefinitions(assets) : driver.readVariableDefinitions();
        if (Thread.currentThread().isInterrupted())
            return new SynchronizationResult(50);
        if (vars != null) {
            List<VariableDefinition> curVars = getVariableDefinitions(getContextManager().getCallerController(), "remote");

            // The cache is rebuilt only when the list differs from the current remote definitions;
            // each changed definition also gets its periodic task and default statistics channels.
            if (vars.size() != curVars.size() || !vars.equals(curVars)) {
                updateDeviceSettingsCache(vars, false);

                for (VariableDefinition vd : vars) {
                    updateCustomSyncTask(vd);
                    createDefaultStatisticsChannels(vd);
                }
            }
        }
        return null;
    }

    private SynchronizationResult readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException {
        List<FunctionDefinition> funcs = driver.isUsesAssets() ? driver.readFunctionDefinitions(assets) : driver.readFunctionDefinitions();
        if (Thread.currentThread().isInterrupted())
            return new SynchronizationResult(50);
        List<FunctionDefinition> curFuncs = getFunctionDefinitions(getContextManager().getCallerController(), "remote");

        // A null list from the driver leaves the current functions untouched; the same holds for
        // events below.
        if (funcs != null && (funcs.size() != curFuncs.size() || !funcs.equals(curFuncs))) {
            updateDeviceOperationsCache(funcs, false);
        }
        return null;
    }

    private SynchronizationResult readEventDefinitions() throws ContextException, DeviceException, DisconnectionException {
        List<EventDefinition> evts = driver.isUsesAssets() ? driver.readEventDefinitions(assets) : driver.readEventDefinitions();
        if (Thread.currentThread().isInterrupted())
            return new SynchronizationResult(50);
        List<EventDefinition> curEvts = getEventDefinitions(getContextManager().getCallerController(), "remote");
        if (evts != null && (evts.size() != curEvts.size() || !evts.equals(curEvts))) {
            updateDeviceEventsCache(evts, false);
        }
        return null;
    }

    /**
     * With explicit variable names, only names that exist and belong to the "remote" group are
     * kept; unknown names are dropped silently. Without names, every remote variable is used.
     */
    private List<VariableDefinition> createVariablesList(SynchronizationParameters parameters) {
        List<VariableDefinition> variables = new LinkedList<VariableDefinition>();
        if (parameters.getVariables() != null) {
            for (String setting : parameters.getVariables()) {
                VariableDefinition vd = getVariableDefinition(setting);
                if (vd != null && Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote"))
                    variables.add(vd);
            }
        } else {
            variables.addAll(getVariableDefinitions(getContextManager().getCallerController(), "remote"));
        }
        return variables;
    }

    /**
     * Syncs one setting through its handler and returns null to continue or a result to stop the
     * run; a disconnection always stops it with code 60, other errors stop it only when
     * interruption on error is enabled or this is the only setting.
     */
    private SynchronizationResult syncVariable(SynchronizationParameters parameters, Logger log, VariableDefinition vd, boolean single) throws DeviceException {
        try {
            if (Thread.currentThread().isInterrupted())
                return new SynchronizationResult(50);
            SettingSynchronizationOptions sso = getSynchronizationOptions(vd.getName());
            SynchronizationHandler sh = sso.getSynchronizationHandler();
            sh.startSynchronization();

            Date serverTime = sh.getServerModificationTime();
            Date deviceTime = sh.getDeviceModificationTime();
            // A handler can disable a setting; it is then skipped with only a debug log and no
            // status change.
            if (!sh.isSynchronizationEnabled()) {
                if (log.isDebugEnabled())
                    log.debug("Synchronization of variable '" + vd.getName() + "' is disabled by synchronization handler (" + sh + "), skipping");
            } else {
                ValueReader deviceReader = createDeviceReader(vd);
                ValueWriter deviceWriter = createDeviceWriter(vd);
                // A direction from the parameters takes precedence over the handler's own
                // override; 0 means no override.
                int directionOverride = parameters.getDirectionOverride() != 0 ? parameters.getDirectionOverride() : sh.getDirectionOverride();
                Date newTime = syncVariable(vd, sso, directionOverride, serverTime, deviceTime, sh.isUpdatedOnTheServer(null), sh.createServerReader(), sh.createServerWriter(), deviceReader, deviceWriter);
                // When a value moved, the driver is told the new modification time.
                if (newTime != null)
                    driver.updateVariableModificationTime(vd.getName(), newTime);
            }
        } catch (DisconnectionException ex) {
            EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
            log.info(Lsres.get().getString("devDisconnectedDuringSync") + " (" + vd.toDetailedString() + ")", ex);
            setOnline(false);
            driver.disconnect();
            requestReconnection();
            return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        } catch (Exception ex) {
            // The error is recorded on the setting; without interruption, the loop moves on to the
            // next setting.
            processSyncError(vd.getName(), ex);
            if (getGenericProperties().isInterruptOnError() || single) {
                requestReconnection();
                log.info("Interrupting synchronization on error");
                return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
        }
        return null;
    }
    
    /**
     * Synchronizes the variable.<br>
     *
     * @param vd Variable definition
     * @param sso Synchronization options to be used
     * @param directionOverride Forced synchronization direction, or 0 to choose it automatically
     * @param serverTime Server modification time
     * @param deviceTime Device modification time
     * @param updatedInServerCache Whether the value was updated in the server cache
     * @param serverReader Server reader
     * @param serverWriter Server writer
     * @param deviceReader Device reader
     * @param deviceWriter Device writer
     * @return New modification time
     */
    public Date syncVariable(
            VariableDefinition vd, 
            SettingSynchronizationOptions sso, 
            int directionOverride, 
            Date serverTime, 
            Date deviceTime, 
            boolean updatedInServerCache, 
            ValueReader serverReader, 
            ValueWriter serverWriter, 
            ValueReader deviceReader, 
            ValueWriter deviceWriter
    ) throws DisconnectionException, ContextException, DeviceException {
        // Decides a direction, moves the value through the given reader and writer, updates the
        // setting status and returns the time of the move, or null when nothing moved.
        Logger log = Log.DEVICE_SYNCHRONIZATION;
        long syncStartTime = System.currentTimeMillis();
        boolean synched = false;
        Date thisTime = new Date();

        // With both times the newer side wins; without them the updated flag decides. Example:
        // server 10:00 and device 10:05 give device to server; with the device time missing and
        // the updated flag true the value goes to the device.
        boolean haveBothTimes = deviceTime != null && serverTime != null;
        boolean canToServer = serverWriter != null;
        boolean shouldToServer = haveBothTimes ? serverTime.compareTo(deviceTime) < 0 : !updatedInServerCache;
        boolean canToDevice = deviceWriter != null;
        boolean shouldToDevice = haveBothTimes ? serverTime.compareTo(deviceTime) > 0 : updatedInServerCache;

        // Manual direction overrides automatic logic
        int direction = -1;
        // Direction 2 (server to device) is checked before 1, so in the flag-based case an updated
        // server value is never overwritten by a read; -1 means no move.
        if (directionOverride != 0)
            direction = directionOverride;
        else if (shouldToDevice)
            direction = 2;
        else if (shouldToServer)
            direction = 1;

        CallerController ioCaller = NORMAL_CALLER_CONTROLLER;

        // History thinning: with a rate of 3, synchronizations counted 0, 3, 6 use the normal
        // controller and the rest suppress change events; a rate of 0 or below never suppresses.
        if (sso.getHistoryRate() > 0 && sso.getSynchronizationsCounter() % sso.getHistoryRate() != 0)
            ioCaller = SUPPRESSING_CALLER_CONTROLLER;

        DeviceSettingStatus settingStatus = getSettingStatus(vd.getName());

        // Server to device
        if (direction == 2) {
            if (canToDevice) {
                if (log.isDebugEnabled()) {
                    DateFormat formatter = DateUtils.createDateFormatter();
                    log.debug("Synchronizing variable '" + vd.getName() + "' from " + serverReader + " to " + deviceWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
                }

                long writeStartTime = System.currentTimeMillis();
                DataTable value = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
                deviceWriter.write(value, ioCaller, DEVICE_CONTROLLER_REQUEST);
                long writeTime = System.currentTimeMillis() - writeStartTime;

                // The setting time is advanced only when this run is newer, so a user write made
                // meanwhile keeps its later time; direction and error are updated regardless.
                if (thisTime.getTime() > settingStatus.getTime().getTime()) {
                    settingStatus.setUpdated(false);
                    settingStatus.setTime(thisTime);
                    settingStatus.setDuration(writeTime);
                }

                settingStatus.setDirection(2);
                settingStatus.setError(null);
                synched = true;
            } else
                log.info("Need to sync variable '" + vd.getName() + "' from server to device but operation is not allowed");
        }

        // Device to server
        if (direction == 1) {
            if (canToServer) {
                if (log.isDebugEnabled()) {
                    DateFormat formatter = DateUtils.createDateFormatter();
                    log.debug("Synchronizing variable '" + vd.getName() + "' from " + deviceReader + " to " + serverWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
                }

                long readStartTime = System.currentTimeMillis();
                DataTable newValue = deviceReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
                long readTime = System.currentTimeMillis() - readStartTime;

                boolean shouldSaveOnServer = true;

                // A rate of -1 compares the device value with the server value and skips unchanged
                // values; with no server reader the value always counts as changed.
                if (sso.getHistoryRate() == -1)
                    shouldSaveOnServer = serverReader != null && !Util.equals(serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST), newValue);

                // Skipping needs a server time, so a setting never stored on the server is written
                // even if values compare equal.
                if (serverTime != null && !shouldSaveOnServer) {
                    if (log.isDebugEnabled())
                        log.debug("Skipping cache update for '" + vd.getName() + "' as it was already cached and new value is equal to the old one: " + newValue);
                } else {
                    Boolean passedFilter = true;
                    Expression filter = sso.getFilterExpression();

                    if (filter != null)
                        try {
                            // The filter sees the new device value as its default table; the
                            // finally clears it so later evaluations do not see it.
                            evaluator.getDefaultResolver().setDefaultTable(newValue);
                            passedFilter = evaluator.evaluateToBoolean(filter);
                        } catch (Exception ex) {
                            // An evaluation error is logged and passedFilter stays true, so the
                            // value is written as if the filter passed.
                            log.warn("Error evaluating filter expression for '" + vd.getName() + "'", ex);
                        } finally {
                            evaluator.getDefaultResolver().setDefaultTable(null);
                        }

                    if (passedFilter) {
                        serverWriter.write(newValue, ioCaller, DEVICE_CONTROLLER_REQUEST);
                    } else if (log.isDebugEnabled())
                        log.debug("Device value for variable '" + vd.getName() + "' doesn't pass the filter: " + newValue.dataAsString());
                }

                // The status records a device-to-server sync even when the write was skipped or
                // filtered out.
                settingStatus.setDirection(1);
                settingStatus.setTime(thisTime);
                settingStatus.setDuration(readTime);
                settingStatus.setError(null);

                synched = true;
            } else
                log.info("Need to sync variable '" + vd.getName() + "' from device to server but server operation is not allowed");
        }

        // Finalizing synchronization
        if (synched) {
            // The counter feeds the history thinning above on the next run.
            sso.incrementSynchronizationsCounter();
            updateVariableSyncStatus(vd.getName(), false);
        } else if (log.isDebugEnabled()) {
            DateFormat formatter = DateUtils.createDateFormatter();
            log.debug("Skipping synchronization of variable '" + vd.getName() + "' in context '" + getPath() + "': server time '" + (serverTime != null ? formatter.format(serverTime) : serverTime) + "', device time '" + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + "', updated in cache: '" + updatedInServerCache + "'");
        }

        Long syncEndTime = System.currentTimeMillis();
        // Example: 45 s gives a DEBUG performance line, 200 s an INFO line, 20 s none.
        if (syncEndTime - syncStartTime > LOW_PERFORMANCE_THRESHOLD) {
            Level level = syncEndTime - syncStartTime > VERY_LOW_PERFORMANCE_THRESHOLD ? Level.INFO : Level.DEBUG;

            Log.PERFORMANCE.log(level, "Synchronization of variable '" + vd.getName() + "' of '" + toString() + "' took " + (syncEndTime.longValue() - syncStartTime) + " milliseconds");
        }

        return synched ? thisTime : null;
    }

    /**
     * Evaluates the status, color, latitude and longitude expressions after each synchronization;
     * an "updated" status event is fired only when status text or color changed, while location is
     * always written.
     */
    private void processStatusExpressions() throws SyntaxErrorException, EvaluationException, ContextException {
        boolean statusChanged = false;

        String oldStatus = currentStatus;
        String statusExpression = getGenericProperties().getStatus();

        // Without a status expression the previous status text is kept; the same applies to color.
        if (statusExpression != null && statusExpression.length() > 0)
            currentStatus = evaluator.evaluateToString(new Expression(statusExpression));

        statusChanged |= !Util.equals(currentStatus, oldStatus);

        Color oldColor = currentColor;
        String colorExpression = getGenericProperties().getColor();

        if (colorExpression != null && colorExpression.length() > 0)
            currentColor = evaluator.evaluateToColor(new Expression(colorExpression));

        statusChanged |= !Util.equals(oldColor, currentColor);

        if (statusChanged)
            fireEvent("updated", new Object[]{"status", getVariable("status", getContextManager().getCallerController())});

        Double currentLatitude = null;
        Double currentLongitude = null;

        String latitudeExpression = getGenericProperties().getLatitude();

        if (latitudeExpression != null && latitudeExpression.length() > 0) {
            // A null number result leaves the coordinate null.
            Number cl = evaluator.evaluateToNumber(new Expression(latitudeExpression), false, true);
            currentLatitude = cl != null ? cl.doubleValue() : null;
        }

        String longitudeExpression = getGenericProperties().getLongitude();

        if (longitudeExpression != null && longitudeExpression.length() > 0) {
            Number cl = evaluator.evaluateToNumber(new Expression(longitudeExpression), false, true);
            currentLongitude = cl != null ? cl.doubleValue() : null;
        }

        // Written with the server's caller controller; when no expression is set both coordinates
        // are null.
        setVariable("location", Server.getCallerController(), new Object[]{currentLatitude, currentLongitude});
    }

    private void logConnectionError(int level, Exception ex) {
        // The event level comes from the caller: error for full runs, notice otherwise.
        EventHelper.fireInfoEvent(this, level, Lsres.get().getString("devFailedToConnect") + ": " + ex.getMessage());
        Log.DEVICE_SYNCHRONIZATION.debug(Lsres.get().getString("devFailedToConnect"), ex);
    }

    /**
     * Applies a value pushed by the device: it runs syncVariable with the value as device reader,
     * the current time as device time and no device writer, under the synchronization lock.
     */
    public void asyncVariableUpdate(final String variable, DataTable value) throws DisconnectionException, ContextException, DeviceException {
        Log.DEVICE_SYNCHRONIZATION.debug("Variable updated asynchronously: " + variable);

        ValueReader deviceReader = new AbstractValueReader(Cres.get().getString("device")) {

            @Override
            public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException {
                return value;
            }

        };

        SettingSynchronizationOptions sso = getSynchronizationOptions(variable);
        SynchronizationHandler sh = sso.getSynchronizationHandler();
        ValueReader serverReader = sh.createServerReader();
        ValueWriter serverWriter = sh.createServerWriter();
        VariableDefinition vd = getVariableDefinition(variable);
        getSynchronizationLock().lock();

        try {
            // A device time of now makes the device side newer than any earlier server time,
            // giving device to server; a server-to-device decision finds no device writer and only
            // logs.
            syncVariable(vd, sso, 0, sh.getServerModificationTime(), new Date(), sh.isUpdatedOnTheServer(null), serverReader, serverWriter, deviceReader, null);
        } finally {
            getSynchronizationLock().unlock();
        }
    }

    /**
     * Returns an existing definition immediately without taking the lock; otherwise asks the
     * driver to discover it under the lock and adds it as a partial update, or returns null when
     * the driver finds nothing.
     */
    public VariableDefinition discoverDeviceVariable(final String name, int timeout, final Object helper) throws ContextException {
        VariableDefinition existing = getVariableDefinition(name);

        if (existing != null)
            return existing;

        Callable<VariableDefinition> task = new Callable<VariableDefinition>() {
            @Override
            public VariableDefinition call() throws Exception {
                VariableDefinition vd = driver.discoverVariable(name, helper);

                if (vd == null)
                    return null;

                updateDeviceSettingsCache(Collections.singletonList(vd), true);

                return vd;
            }

        };

        // The timeout is in milliseconds; if the lock is not obtained in time a ContextException
        // is thrown.
        return executeInSyncLock(task, timeout);
    }

    /**
     * Same pattern as discoverDeviceVariable for functions; the discovered function gets the
     * driver-backed implementation through updateDeviceOperationsCache.
     */
    public FunctionDefinition discoverDeviceFunction(final String name, int timeout, final Object helper) throws ContextException {
        FunctionDefinition existing = getFunctionDefinition(name);

        if (existing != null)
            return existing;

        Callable<FunctionDefinition> task = new Callable<FunctionDefinition>() {
            @Override
            public FunctionDefinition call() throws Exception {
                FunctionDefinition fd = driver.discoverFunction(name, helper);

                if (fd == null)
                    return null;

                updateDeviceOperationsCache(Collections.singletonList(fd), true);

                return fd;
            }

        };

        return executeInSyncLock(task, timeout);
    }

    /**
     * Same pattern for events; the event is added as a partial update, so the events cache
     * variable is not rewritten.
     */
    public EventDefinition discoverDeviceEvent(final String name, int timeout, final Object helper) throws ContextException {
        EventDefinition existing = getEventDefinition(name);

        if (existing != null)
            return existing;

        Callable<EventDefinition> task = new Callable<EventDefinition>() {
            @Override
            public EventDefinition call() throws Exception {
                EventDefinition ed = driver.discoverEvent(name, helper);

                if (ed == null)
                    return null;

                updateDeviceEventsCache(Collections.singletonList(ed), true);

                return ed;
            }
        };

        return executeInSyncLock(task, timeout);
    }

    /**
     * Runs the task while holding the synchronization lock, releasing it in all cases; lock
     * timeouts, task exceptions and interruption all become ContextException.
     */
    private <T> T executeInSyncLock(Callable<T> task, int timeout) throws ContextException {
        try {
            if (!getSynchronizationLock().tryLock(timeout, TimeUnit.MILLISECONDS))
                throw new ContextException(Cres.get().getString("devAccessNotPossible"));

            try {
                return task.call();
            } catch (Exception ex) {
                throw new ContextException(ex.getMessage(), ex);
            } finally {
                getSynchronizationLock().unlock();
            }
        } catch (InterruptedException ex) {
            throw new ContextException(ex.getMessage(), ex);
        }
    }

    /**
     * Creates a writer that sends the value to the driver together with the device-side snapshot
     * when the driver uses that cache, then empties the slot so the next user write may take a new
     * snapshot.
     */
    protected ValueWriter createDeviceWriter(final VariableDefinition vd) {
        return new AbstractValueWriter(Cres.get().getString("device")) {
            @Override
            public void write(DataTable value, CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException {
                DataTable deviceValue = deviceValuesCache.get(vd.getName());
                getDriver().writeVariableValue(vd, value, driver.isUseDeviceSideValuesCache() ? deviceValue : null);
                deviceValuesCache.put(vd.getName(), null);
            }

        };
    }

    /**
     * Each read goes to the driver; no caching happens here.
     */
    protected ValueReader createDeviceReader(final VariableDefinition vd) {
        return new AbstractValueReader(Cres.get().getString("device")) {
            @Override
            public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException {
                return getDriver().readVariableValue(vd);
            }

        };
    }

    /**
     * Creates the manager when absent, then starts it with the main period and the first delay,
     * both in milliseconds.
     */
    protected void startSynchronizationManager(long syncPeriod, long firstSyncDelay) {
        ensureSynchronizationManager();

        getSynchronizationManager().start(syncPeriod, firstSyncDelay);
    }

    protected void stopSynchronizationManager() {
        if (synchronizationManager != null) {
            // After stop the field is cleared, so later requests are dropped until
            // startSynchronizationManager creates a new manager.
            synchronizationManager.stop();
            synchronizationManager = null;
        }
    }

    private void ensureSynchronizationManager() {
        // The manager is created with this context's current path and this context as the
        // Synchronizable it calls back.
        if (getSynchronizationManager() == null)
            synchronizationManager = new SynchronizationManager(getPath(), this);
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    protected SynchronizationManager getSynchronizationManager() {
        return synchronizationManager;
    }

    public GenericProperties getGenericProperties() {
        return genericProperties;
    }

    @Override
    public UserContext getUserContext() {
        return userContext;
    }

    public CallerController getCallerController() {
        // Uses the user context's caller controller when a user context exists, else the context
        // manager's.
        return getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();
    }

    public ServerDeviceController getController() {
        return controller;
    }

    public void setDriver(DeviceDriver driver) {
        // A driver can be set only once; constructing with a driver and then calling this throws.
        if (this.driver != null)
            throw new IllegalStateException("Device driver already set");

        this.driver = driver;
    }

    public DeviceDriver getDriver() {
        return driver;
    }

    protected String getDefaultStatusExpression() {
        return defaultStatusExpression;
    }

    public void setDefaultStatusExpression(String defaultStatusExpression) {
        this.defaultStatusExpression = defaultStatusExpression;
    }

    public String getDefaultColorExpression() {
        return defaultColorExpression;
    }

    public void setDefaultColorExpression(String defaultColorExpression) {
        this.defaultColorExpression = defaultColorExpression;
    }

    protected String getDefaultLatitudeExpression() {
        return defaultLatitudeExpression;
    }

    public void setDefaultLatitudeExpression(String defaultLatitudeExpression) {
        this.defaultLatitudeExpression = defaultLatitudeExpression;
    }

    protected String getDefaultLongitudeExpression() {
        return defaultLongitudeExpression;
    }

    public void setDefaultLongitudeExpression(String defaultLongitudeExpression) {
        this.defaultLongitudeExpression = defaultLongitudeExpression;
    }

    public String getDescription(boolean useFullNames) {
        return useFullNames ? getFullDescription() : getSimpleDescription();
    }

    public void setDefaultSynchronizationPeriod(long defaultSynchronizationPeriod) {
        this.defaultSynchronizationPeriod = defaultSynchronizationPeriod;
    }

    protected void setSynchronizationPeriod(long syncPeriod) throws ContextException {
        // Throws NullPointerException when the manager is absent, that is before setup or after
        // stop.
        getSynchronizationManager().setMainSynchronizationPeriod(syncPeriod);

        // Statistics are saved only when the main channel's sync period changed.
        if (getContextStatistics().updateSyncPeriodFor(null, this))
            saveStatistics();
    }

    @Override
    public ReentrantLock getSynchronizationLock() {
        return synchronizationLock;
    }

    public void setAccessSettingReinitializer(String variable, AccessSettingReinitializer reinitializer) {
        // Called from setupMyself; the map is an instance field initialized before construction
        // finishes, so it exists by then.
        accessSettingReinitializers.put(variable, reinitializer);
    }

    DataTable convertAssetsToDataTable(List<DeviceAssetDefinition> assets) throws DataTableException {
        // Inverse of fetchAssets: converts the bean list back into a table of
        // DeviceAssetDefinition.FORMAT.
        return DataTableConversion.beansToTable(assets, DeviceAssetDefinition.FORMAT, true);
    }

    @Override
    public boolean isOnline() {
        // The unknown state is reported as offline.
        return online != null ? online : false;
    }

    public void setOnline(boolean online) {
        Boolean previous = this.online;
        this.online = online;

        // The connection status is recomputed only when the value changed, avoiding repeated
        // online or offline events on every run.
        if (!Util.equals(previous, online))
            updateGlobalOnlineStatus();
    }

    @Override
    protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException {
        super.moveInternal(oldPath, oldName, newPath, newName);
        // After the context moves, the device manager is told the old and new paths.
        Server.getDeviceManager().contextRenamed(oldPath, newPath);
    }

    /**
     * Returns the new name only for a genericProperties write whose name field is non-empty and
     * differs from the current name; example: current "dev1" and value "dev2" give "dev2", an
     * equal or empty name gives null.
     */
    private String getNewDeviceName(VariableDefinition def, DataTable value) {
        String oldName = getName();
        String newName = def.getName().equals("genericProperties") && value.rec().getFormat().hasField(DefaultDeviceContext.FIELD_NAME) ? value.rec().getString(DefaultDeviceContext.FIELD_NAME) : null;
        boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);

        return renaming ? newName : null;
    }

    @Override
    protected void finishMakeCopy(String newName, String newDescription) throws ContextException {
        // The copy's new description is stored in genericProperties, which getSimpleDescription
        // reads first.
        setVariableField("genericProperties", "description", newDescription, getCallerController());
    }

    /**
     * Keyed by access variable name; setAccessVariableImpl uses the entry, if any, to decide
     * whether to reconnect and resynchronize.
     */
    private final Map<String, AccessSettingReinitializer> accessSettingReinitializers = new Hashtable<String, AccessSettingReinitializer>();

    /**
     * After a genericProperties write: renames the context through move when the name changed,
     * then reapplies all properties; always asks for reconnection and resynchronization.
     */
    private final AccessSettingReinitializer genericPropertiesReinitializer = new AccessSettingReinitializer() {

        @Override
        @SuppressWarnings("unchecked")
        public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException {
            String newName = getNewDeviceName(def, value);

            if (newName != null) {
                // setAccessVariableImpl has already checked that no sibling uses the new name.
                move(getParent(), newName);
                updateDescription();
                updateGlobalSyncStatus();
            }

            reinitializeGenericProperties();
            return true;
        }
    };

    /**
     * After an assets write, replaces the in-memory list with the stored value converted to beans
     * and requests resynchronization.
     */
    private final AccessSettingReinitializer assetsReinitializer = new AccessSettingReinitializer() {

        @Override
        public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException {
            assets = DataTableConversion.beansFromTable(value, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
            return true;
        }
    };

    /**
     * Implementation given to every remote function: the call goes to the driver with the
     * function's definition and parameters, and any exception is wrapped in ContextException.
     */
    private final FunctionImplementation deviceFunctionImplementation = new FunctionImplementation() {

        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
            try {
                return getDriver().executeFunction(def, parameters);
            } catch (Exception ex) {
                throw new ContextException(ex.getMessage(), ex);
            }
        }
    };

}

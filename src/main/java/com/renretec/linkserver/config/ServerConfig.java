/*
 * Holds every link server setting as a plain mutable bean: the constructor gives each field a
 * working default, and paired getters and setters read and replace values with no validation or
 * cross-field checks. Out of the box the defaults describe a standalone server with an embedded
 * Derby database, no cluster role, DDNS, mail or SMS, and the web server enabled. Thread, timer
 * and queue sizes start from the public constants and are copied into ext fields, so a stored
 * configuration can override them without touching the constants. Only two reads are derived:
 * getServerDescription falls back to a localized product name when the description is empty, and
 * isClusterReadOnlyFailover combines the role with the read-only flag.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.linkserver.Server;

public class ServerConfig {
    /**
     * Class name of the Derby embedded JDBC driver; the constructor pairs it with a Derby URL and
     * a Derby dialect name, so the three database defaults agree with each other.
     */
    public static final String EMBEDDED_DATABASE_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Intended values of clusterRole. Nothing enforces them: setClusterRole stores any int, and
     * isClusterReadOnlyFailover only tests for CLUSTER_ROLE_FAILOVER.
     */
    public static final int CLUSTER_ROLE_NONE = 0;
    public static final int CLUSTER_ROLE_MASTER = 1;
    public static final int CLUSTER_ROLE_FAILOVER = 2;

    /**
     * Default sizes only; the constructor copies each one into its matching ext field and the
     * getters return those fields, so editing a constant changes the defaults of new instances and
     * nothing already built.
     */
    public static final int SYNC_TIMERS = 10;
    public static final int CORE_SYNC_THREADS = 10;
    public static final int MAX_SYNC_THREADS = 500;
    public static final int CORE_CONTEXT_OPERATION_THREADS = 200;
    public static final int MAX_CLIENT_COMMAND_THREADS = 1000;
    public static final int MAX_EVENT_QUEUE_LENGTH = 1000000;

    public static final String DEFAULT_GUI_MODE = "auto";

    /**
     * True on every new instance and stays true until setFirstLaunch(false) is called; nothing
     * else in this class changes it.
     */
    private boolean firstLaunch = true;

    /**
     * Field initializers run before the constructor body, so a freshly built config reports the
     * running server's version as its previous version until setPreviousVersion replaces it.
     */
    private int previousVersion = Server.getVersionAsNumber();

    /**
     * An empty string here means the description falls back to the product name; see
     * getServerDescription.
     */
    private String serverDescription;
    private String timezone;
    private String serverIp;
    private String serverHostName;
    private String statisticsFolder;

    private boolean usersSelfRegistration;
    private String configGuiMode;

    private int clientPort;
    private int netAdminPort;
    private boolean netAdminEnabled;

    private boolean databaseCluster;
    private String databaseDriver;
    private String databaseUrl;
    private String databaseUsername;
    private String databasePassword;
    private String databaseSqlDialect;
    private int databaseMinimumPoolSize;
    private int databaseMaximumPoolSize;
    private long databaseCheckoutTimeout;
    private int databaseBatchSize;
    private boolean databaseDisablePooling;

    /**
     * Raw int meant to hold one of the CLUSTER_ROLE_* values; it is independent of
     * databaseCluster, and setting one never changes the other.
     */
    private int clusterRole;
    private boolean clusterFailoverReadonly;
    private long clusterFailureDetectionTime;

    /**
     * DDNS settings. The two host patterns are stored verbatim, and this class never expands their
     * $ tokens.
     */
    private boolean ddnsEnabled;
    private String ddnsZone;
    private String ddnsHostPatternForExtIp;
    private String ddnsHostPatternForIntIp;
    private String ddnsServerIp;
    private int ddnsServerPort;
    private boolean ddnsUseTsigKeys;
    private String ddnsTsigKeyName;
    private String ddnsTsigKeyValue;
    private boolean ddnsTcpMode;
    private int ddnsTimeout;
    private int ddnsTtl;

    private boolean webServerEnabled;
    private boolean webDesktopEnabled;
    private boolean webServiceEnabled;
    private boolean webNonSecureAccessEnabled;
    private String webAppsAliases;
    private int webAppsSslPort;
    private int webAppsNonSslPort;

    private boolean mailSendingEnabled;
    private String mailOutgoingAddress;
    private String mailOutgoingUsername;
    private String mailOutgoingPassword;
    private String mailSenderAddress;
    private String mailSenderName;
    private String mailIncomingAddress;
    private String mailIncomingUsername;
    private String mailIncomingPassword;

    private boolean smsSendingEnabled;
    /**
     * SMS gateway credentials and sender; all default to empty strings and sending starts
     * disabled.
     */
    private String smsClickatellUsername;
    private String smsClickatellPassword;
    private String smsClickatellApiId;
    private String smsSender;

    private String pluginsAdditionalDirs;

    /**
     * Overrides for pool, timer and queue sizes. Six of them default to the public constants,
     * while tracker timers, alert timers and query data sources use literal defaults with no
     * matching constant.
     */
    private boolean extBatchPropertyLoading;
    private int extSyncTimers;
    private int extCoreSyncThreads;
    private int extMaxSyncThreads;
    private int extCoreContextOperationThreads;
    private int extMaxClientCommandThreads;
    private int extTrackerTimers;
    private int extAlertTimers;
    private int extMaxEventQueueLength;
    private int extQueryDataSources;

    /**
     * Assigns a default to every field. The one lookup that may fail, the timezone, is guarded,
     * while the two Cres lookups (here and in getServerDescription) need localized resources to be
     * available.
     */
    public ServerConfig() {
        // Any exception from the timezone lookup is caught so construction never fails on it; the
        // id then becomes GMT.
        try {
            timezone = TimeZones.getDefaultTimezoneId();
        } catch (Exception ex) {
            timezone = "GMT";
        }
        // Most text fields start as "" instead of null, so their getters return non-null strings
        // unless a setter stores null; getServerDescription depends on this.
        serverDescription = "";
        serverIp = "";
        serverHostName = "";
        usersSelfRegistration = true;
        configGuiMode = DEFAULT_GUI_MODE;
        // Ports are plain ints; nothing here range-checks them or ensures the client, admin and
        // web ports differ.
        clientPort = 6460;
        netAdminEnabled = true;
        netAdminPort = 6440;
        // A relative name, not an absolute path.
        statisticsFolder = "statistics";
        databaseCluster = false;
        databaseDriver = EMBEDDED_DATABASE_DRIVER;
        // With create=true, Derby creates the database named "database" on first connect if it is
        // missing. This URL is accepted only by a Derby driver, so driver, URL and dialect must be
        // changed together.
        databaseUrl = "jdbc:derby:database;create=true";
        databaseUsername = "";
        databasePassword = "";
        databaseSqlDialect = "DerbyTenSevenDialect";
        // Minimum and maximum pool sizes are separate fields; nothing keeps the minimum at or
        // below the maximum.
        databaseMinimumPoolSize = 10;
        databaseMaximumPoolSize = 500;
        databaseCheckoutTimeout = 30000L;
        databaseBatchSize = 100;
        databaseDisablePooling = false;

        // With role NONE, isClusterReadOnlyFailover returns false whatever clusterFailoverReadonly
        // holds.
        clusterRole = CLUSTER_ROLE_NONE;
        clusterFailoverReadonly = false;
        clusterFailureDetectionTime = 20000L;

        ddnsEnabled = false;
        ddnsZone = "";
        ddnsHostPatternForExtIp = "$o.$n.ext";
        ddnsHostPatternForIntIp = "$o.$n.int";
        ddnsServerIp = "";
        // 53 is the standard DNS port; TCP mode is on by default, and timeout and TTL are stored
        // as given with no unit conversion here.
        ddnsServerPort = 53;
        ddnsUseTsigKeys = false;
        ddnsTsigKeyName = "";
        ddnsTsigKeyValue = "";
        ddnsTcpMode = true;
        ddnsTimeout = 10;
        ddnsTtl = 600;

        // Web server, desktop and service start enabled; non-secure access starts disabled even
        // though its port is still filled in.
        webServerEnabled = true;
        webDesktopEnabled = true;
        webServiceEnabled = true;
        webNonSecureAccessEnabled = false;
        webAppsAliases = "";
        webAppsSslPort = 8443;
        webAppsNonSslPort = 8080;

        mailSendingEnabled = false;
        mailOutgoingAddress = "localhost";
        mailOutgoingUsername = "";
        mailOutgoingPassword = "";
        mailSenderAddress = "server@your-domain.com";
        // Resolved once at construction: later changes to what Cres returns do not reach this
        // field, whereas getServerDescription looks the same string up on every call.
        mailSenderName = Cres.get().getString("productServer");
        mailIncomingAddress = "localhost";
        mailIncomingUsername = "";
        mailIncomingPassword = "";

        smsSendingEnabled = false;
        smsClickatellUsername = "";
        smsClickatellPassword = "";
        smsClickatellApiId = "";
        smsSender = "";
        
        pluginsAdditionalDirs = "";

        // Batch property loading starts off; the next six assignments copy the public constants.
        extBatchPropertyLoading = false;
        extSyncTimers = SYNC_TIMERS;
        extCoreSyncThreads = CORE_SYNC_THREADS;
        extMaxSyncThreads = MAX_SYNC_THREADS;
        extCoreContextOperationThreads = CORE_CONTEXT_OPERATION_THREADS;
        extMaxClientCommandThreads = MAX_CLIENT_COMMAND_THREADS;
        // Literal defaults that have no public constant behind them.
        extTrackerTimers = 5;
        extAlertTimers = 10;
        extMaxEventQueueLength = MAX_EVENT_QUEUE_LENGTH;
        extQueryDataSources = 100;
    }

    /**
     * Returns the stored description unless it is empty, in which case the product name is fetched
     * from Cres on each call. Example: after setServerDescription("") the getter returns the
     * product name; after setServerDescription("Plant A") it returns "Plant A". A stored null
     * makes length() throw NullPointerException, so callers must store "" to get the fallback.
     */
    public String getServerDescription() {
        return serverDescription.length() != 0 ? serverDescription : Cres.get().getString("productServer");
    }

    /**
     * Like every setter here, stores the value as given with no trimming, validation or null
     * check.
     */
    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public void setUsersSelfRegistration(boolean usersSelfRegistration) {
        this.usersSelfRegistration = usersSelfRegistration;
    }

    public void setFirstLaunch(boolean firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    /**
     * Independent of clusterRole; the two flags are read and set separately.
     */
    public boolean isDatabaseCluster() {
        return databaseCluster;
    }

    public void setDatabaseCluster(boolean databaseCluster) {
        this.databaseCluster = databaseCluster;
    }

    public void setDatabaseUsername(String databaseUsername) {
        this.databaseUsername = databaseUsername;
    }

    public void setDatabaseUrl(String databaseUrl) {
        this.databaseUrl = databaseUrl;
    }

    public void setDatabaseSqlDialect(String databaseSqlDialect) {
        this.databaseSqlDialect = databaseSqlDialect;
    }

    public void setDatabasePassword(String databasePassword) {
        this.databasePassword = databasePassword;
    }

    public void setDatabaseDriver(String databaseDriver) {
        this.databaseDriver = databaseDriver;
    }

    public int getDatabaseMinimumPoolSize() {
        return databaseMinimumPoolSize;
    }

    /**
     * Not compared with the maximum pool size; callers keep the two consistent.
     */
    public void setDatabaseMinimumPoolSize(int databaseMinimumPoolSize) {
        this.databaseMinimumPoolSize = databaseMinimumPoolSize;
    }

    public int getDatabaseMaximumPoolSize() {
        return databaseMaximumPoolSize;
    }

    public void setDatabaseMaximumPoolSize(int databaseMaximumPoolSize) {
        this.databaseMaximumPoolSize = databaseMaximumPoolSize;
    }

    public int getDatabaseBatchSize() {
        return databaseBatchSize;
    }

    public void setDatabaseBatchSize(int databaseBatchSize) {
        this.databaseBatchSize = databaseBatchSize;
    }

    public long getDatabaseCheckoutTimeout() {
        return databaseCheckoutTimeout;
    }

    /**
     * Stored as a long and returned unchanged; the class applies no unit or bound.
     */
    public void setDatabaseCheckoutTimeout(long databaseCheckoutTimeout) {
        this.databaseCheckoutTimeout = databaseCheckoutTimeout;
    }

    public boolean isDatabaseDisablePooling() {
        return databaseDisablePooling;
    }

    public void setDatabaseDisablePooling(boolean databaseDisablePooling) {
        this.databaseDisablePooling = databaseDisablePooling;
    }

    public int getClusterRole() {
        return clusterRole;
    }

    /**
     * Accepts any int, including values outside the three constants; such a value acts as a
     * non-failover role in isClusterReadOnlyFailover.
     */
    public void setClusterRole(int clusterRole) {
        this.clusterRole = clusterRole;
    }

    public boolean isClusterFailoverReadonly() {
        return clusterFailoverReadonly;
    }

    /**
     * On its own this flag changes nothing here; it only matters through isClusterReadOnlyFailover
     * when the role is CLUSTER_ROLE_FAILOVER.
     */
    public void setClusterFailoverReadonly(boolean clusterFailoverReadonly) {
        this.clusterFailoverReadonly = clusterFailoverReadonly;
    }

    public void setClusterFailureDetectionTime(long clusterFailureDetectionPeriod) {
        this.clusterFailureDetectionTime = clusterFailureDetectionPeriod;
    }

    public long getClusterFailureDetectionTime() {
        return clusterFailureDetectionTime;
    }

    public void setDdnsZone(String ddnsZone) {
        this.ddnsZone = ddnsZone;
    }

    public void setDdnsUseTsigKeys(boolean ddnsUseTsigKeys) {
        this.ddnsUseTsigKeys = ddnsUseTsigKeys;
    }

    public void setDdnsTtl(int ddnsTtl) {
        this.ddnsTtl = ddnsTtl;
    }

    /**
     * The key value is kept as a plain string and returned unchanged by getDdnsTsigKeyValue.
     */
    public void setDdnsTsigKeyValue(String ddnsTsigKeyValue) {
        this.ddnsTsigKeyValue = ddnsTsigKeyValue;
    }

    public void setDdnsTsigKeyName(String ddnsTsigKeyName) {
        this.ddnsTsigKeyName = ddnsTsigKeyName;
    }

    public void setDdnsTimeout(int ddnsTimeout) {
        this.ddnsTimeout = ddnsTimeout;
    }

    public void setDdnsTcpMode(boolean ddnsTcpMode) {
        this.ddnsTcpMode = ddnsTcpMode;
    }

    public void setDdnsServerPort(int ddnsServerPort) {
        this.ddnsServerPort = ddnsServerPort;
    }

    public void setDdnsServerIp(String ddnsServerIp) {
        this.ddnsServerIp = ddnsServerIp;
    }

    /**
     * The pattern is stored verbatim; no token expansion or syntax check happens here.
     */
    public void setDdnsHostPatternForExtIp(String ddnsHostPatternForExtIp) {
        this.ddnsHostPatternForExtIp = ddnsHostPatternForExtIp;
    }

    public void setDdnsEnabled(boolean ddnsEnabled) {
        this.ddnsEnabled = ddnsEnabled;
    }

    public void setDdnsHostPatternForIntIp(String ddnsHostPatternForIntIp) {
        this.ddnsHostPatternForIntIp = ddnsHostPatternForIntIp;
    }

    /**
     * Any string is accepted; the default is DEFAULT_GUI_MODE.
     */
    public void setConfigGuiMode(String configGuiMode) {
        this.configGuiMode = configGuiMode;
    }

    public void setNetAdminPort(int netAdminPort) {
        this.netAdminPort = netAdminPort;
    }

    public void setNetAdminEnabled(boolean netAdminEnabled) {
        this.netAdminEnabled = netAdminEnabled;
    }

    public void setPluginsAdditionalDirs(String pluginsAdditionalDirs) {
        this.pluginsAdditionalDirs = pluginsAdditionalDirs;
    }

    /**
     * Replaces the running-version value that the field initializer gave to a new instance.
     */
    public void setPreviousVersion(int previousVersion) {
        this.previousVersion = previousVersion;
    }

    /**
     * Mail and SMS passwords are held as plain strings and returned as stored.
     */
    public void setMailOutgoingPassword(String mailAccountPassword) {
        this.mailOutgoingPassword = mailAccountPassword;
    }

    public void setMailOutgoingUsername(String mailAccountUsername) {
        this.mailOutgoingUsername = mailAccountUsername;
    }

    public void setMailOutgoingAddress(String mailOutgoingServerAddress) {
        this.mailOutgoingAddress = mailOutgoingServerAddress;
    }

    public void setMailSendingEnabled(boolean mailSendingEnabled) {
        this.mailSendingEnabled = mailSendingEnabled;
    }

    public void setMailSenderAddress(String mailSenderAddress) {
        this.mailSenderAddress = mailSenderAddress;
    }

    /**
     * Overwrites the name the constructor took from Cres; later Cres lookups no longer affect it.
     */
    public void setMailSenderName(String mailSenderName) {
        this.mailSenderName = mailSenderName;
    }

    public void setWebDesktopEnabled(boolean webDesktopEnabled) {
        this.webDesktopEnabled = webDesktopEnabled;
    }

    public void setWebAppsAliases(String webAppsAliases) {
        this.webAppsAliases = webAppsAliases;
    }

    public void setWebAppsNonSslPort(int webAppsNonSslPort) {
        this.webAppsNonSslPort = webAppsNonSslPort;
    }

    public void setWebAppsSslPort(int webAppsSslPort) {
        this.webAppsSslPort = webAppsSslPort;
    }

    public void setWebNonSecureAccessEnabled(boolean webNonSecureAccessEnabled) {
        this.webNonSecureAccessEnabled = webNonSecureAccessEnabled;
    }

    public void setWebServiceEnabled(boolean webServiceEnabled) {
        this.webServiceEnabled = webServiceEnabled;
    }

    /**
     * The id is stored as given; it is not checked against the ids TimeZones knows.
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
    }

    public void setStatisticsFolder(String statisticsFolder) {
        this.statisticsFolder = statisticsFolder;
    }

    public void setSmsClickatellApiId(String smsClickatellApiId) {
        this.smsClickatellApiId = smsClickatellApiId;
    }

    public void setSmsClickatellPassword(String smsClickatellPassword) {
        this.smsClickatellPassword = smsClickatellPassword;
    }

    public void setSmsClickatellUsername(String smsClickatellUsername) {
        this.smsClickatellUsername = smsClickatellUsername;
    }

    public void setSmsSender(String smsSender) {
        this.smsSender = smsSender;
    }

    public void setSmsSendingEnabled(boolean smsSendingEnabled) {
        this.smsSendingEnabled = smsSendingEnabled;
    }

    public String getDatabaseDriver() {
        return databaseDriver;
    }

    public String getDatabasePassword() {
        return databasePassword;
    }

    public String getDatabaseSqlDialect() {
        return databaseSqlDialect;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDatabaseUsername() {
        return databaseUsername;
    }

    /**
     * True for a new instance until setFirstLaunch(false) is called.
     */
    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isUsersSelfRegistration() {
        return usersSelfRegistration;
    }

    public boolean isDdnsEnabled() {
        return ddnsEnabled;
    }
    public String getDdnsHostPatternForExtIp() {
        return ddnsHostPatternForExtIp;
    }
    public String getDdnsServerIp() {
        return ddnsServerIp;
    }
    public int getDdnsServerPort() {
        return ddnsServerPort;
    }
    public boolean isDdnsTcpMode() {
        return ddnsTcpMode;
    }
    public int getDdnsTimeout() {
        return ddnsTimeout;
    }
    public String getDdnsTsigKeyName() {
        return ddnsTsigKeyName;
    }
    public String getDdnsTsigKeyValue() {
        return ddnsTsigKeyValue;
    }
    public int getDdnsTtl() {
        return ddnsTtl;
    }

    public boolean isDdnsUseTsigKeys() {
        return ddnsUseTsigKeys;
    }

    public String getDdnsZone() {
        return ddnsZone;
    }

    public String getDdnsHostPatternForIntIp() {
        return ddnsHostPatternForIntIp;
    }

    public String getConfigGuiMode() {
        return configGuiMode;
    }

    public int getNetAdminPort() {
        return netAdminPort;
    }

    public boolean isNetAdminEnabled() {
        return netAdminEnabled;
    }

    public String getPluginsAdditionalDirs() {
        return pluginsAdditionalDirs;
    }

    /**
     * Equals the running version for a new instance unless setPreviousVersion was called.
     */
    public int getPreviousVersion() {
        return previousVersion;
    }

    public String getMailOutgoingPassword() {
        return mailOutgoingPassword;
    }

    public String getMailOutgoingUsername() {
        return mailOutgoingUsername;
    }

    public String getMailOutgoingAddress() {
        return mailOutgoingAddress;
    }

    public boolean isMailSendingEnabled() {
        return mailSendingEnabled;
    }

    public String getMailSenderAddress() {
        return mailSenderAddress;
    }

    public String getMailSenderName() {
        return mailSenderName;
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        this.webServerEnabled = webServerEnabled;
    }

    public boolean isWebDesktopEnabled() {
        return webDesktopEnabled;
    }

    public String getWebAppsAliases() {
        return webAppsAliases;
    }

    public int getWebAppsNonSslPort() {
        return webAppsNonSslPort;
    }

    public int getWebAppsSslPort() {
        return webAppsSslPort;
    }

    public boolean isWebNonSecureAccessEnabled() {
        return webNonSecureAccessEnabled;
    }

    public boolean isWebServiceEnabled() {
        return webServiceEnabled;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getServerHostName() {
        return serverHostName;
    }

    public String getStatisticsFolder() {
        return statisticsFolder;
    }

    public String getSmsClickatellApiId() {
        return smsClickatellApiId;
    }

    public String getSmsClickatellPassword() {
        return smsClickatellPassword;
    }

    public String getSmsClickatellUsername() {
        return smsClickatellUsername;
    }

    public String getSmsSender() {
        return smsSender;
    }

    public boolean isSmsSendingEnabled() {
        return smsSendingEnabled;
    }

    public String getMailIncomingAddress() {
        return mailIncomingAddress;
    }

    public void setMailIncomingAddress(String mailIncomingAddress) {
        this.mailIncomingAddress = mailIncomingAddress;
    }

    public String getMailIncomingUsername() {
        return mailIncomingUsername;
    }

    public void setMailIncomingUsername(String mailIncomingUsername) {
        this.mailIncomingUsername = mailIncomingUsername;
    }

    public String getMailIncomingPassword() {
        return mailIncomingPassword;
    }

    public void setMailIncomingPassword(String mailIncomingPassword) {
        this.mailIncomingPassword = mailIncomingPassword;
    }

    /**
     * Default 6460, assigned in the constructor; the setter stores any int.
     */
    public int getClientPort() {
        return clientPort;
    }

    public void setClientPort(int clientPort) {
        this.clientPort = clientPort;
    }

    public boolean isExtBatchPropertyLoading() {
        return extBatchPropertyLoading;
    }

    public void setExtBatchPropertyLoading(boolean extBatchPropertyLoading) {
        this.extBatchPropertyLoading = extBatchPropertyLoading;
    }

    public int getExtSyncTimers() {
        return extSyncTimers;
    }

    /**
     * Writes the field that getExtSyncTimers returns; the default is SYNC_TIMERS.
     */
    public void setExtSyncTimers(int extMaxSyncTimers) {
        this.extSyncTimers = extMaxSyncTimers;
    }

    public int getExtCoreSyncThreads() {
        return extCoreSyncThreads;
    }

    public void setExtCoreSyncThreads(int extCoreSyncThreads) {
        this.extCoreSyncThreads = extCoreSyncThreads;
    }

    public int getExtMaxSyncThreads() {
        return extMaxSyncThreads;
    }

    public void setExtMaxSyncThreads(int extMaxSyncThreads) {
        this.extMaxSyncThreads = extMaxSyncThreads;
    }

    public int getExtCoreContextOperationThreads() {
        return extCoreContextOperationThreads;
    }

    /**
     * Writes the field that getExtCoreContextOperationThreads returns; the default is
     * CORE_CONTEXT_OPERATION_THREADS.
     */
    public void setExtCoreContextOperationThreads(int extMaxContextOperationThreads) {
        this.extCoreContextOperationThreads = extMaxContextOperationThreads;
    }

    public int getExtMaxClientCommandThreads() {
        return extMaxClientCommandThreads;
    }

    public void setExtMaxClientCommandThreads(int extMaxClientCommandThreads) {
        this.extMaxClientCommandThreads = extMaxClientCommandThreads;
    }

    public int getExtTrackerTimers() {
        return extTrackerTimers;
    }

    public void setExtTrackerTimers(int extMaxTrackerTimers) {
        this.extTrackerTimers = extMaxTrackerTimers;
    }

    public int getExtAlertTimers() {
        return extAlertTimers;
    }

    public void setExtAlertTimers(int extMaxAlertTimers) {
        this.extAlertTimers = extMaxAlertTimers;
    }

    public int getExtMaxEventQueueLength() {
        return extMaxEventQueueLength;
    }

    public void setExtMaxEventQueueLength(int extMaxEventQueueLength) {
        this.extMaxEventQueueLength = extMaxEventQueueLength;
    }

    public int getExtQueryDataSources() {
        return extQueryDataSources;
    }

    public void setExtQueryDataSources(int extQueryDataSources) {
        this.extQueryDataSources = extQueryDataSources;
    }

    /**
     * True only when both the role is CLUSTER_ROLE_FAILOVER and the read-only flag is set.
     * Example: FAILOVER with true gives true, MASTER with true gives false, and FAILOVER with
     * false gives false.
     */
    public boolean isClusterReadOnlyFailover() {
        return CLUSTER_ROLE_FAILOVER == clusterRole && clusterFailoverReadonly;
    }

}

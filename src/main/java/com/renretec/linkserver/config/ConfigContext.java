/*
 * Presents the server configuration as a set of table-valued variables grouped by area: general,
 * database, cluster, web, dynamic DNS, mail and SMS. When not standalone, it adds event
 * processing, event writers, permissions, event storages, synchronization options, statistics
 * channels and plugins. Static blocks build each variable's table format once, when the class
 * loads. setupMyself registers the variables, takes defaults from the shared ServerConfig bean,
 * and pushes stored event rules, writers, sync options and statistics channels into the running
 * server. Default-group reads and writes map onto that bean and save it through
 * ServerUtils.saveConfig. The getV/setV methods named after single variables add checks or side
 * effects before storing.
 */
package com.renretec.linkserver.config;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.TimeZones;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ConfigContextConstants;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.dao.ClusterHelper;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.DatabaseHelper;
import com.renretec.linkserver.dao.EventDao;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.dao.SchemaHelper;
import com.renretec.linkserver.device.SettingSynchronizationOptionsFormat;
import com.renretec.linkserver.event.EventWriter;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.spc.ChannelData;
import com.renretec.linkserver.spc.ChannelProperties;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.util.PropertiesHelper;
import com.renretec.linkserver.util.ServerUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.sf.hajdbc.DatabaseClusterFactory;
import net.sf.hajdbc.sql.ActiveDriverDatabaseMBean;
import net.sf.hajdbc.sql.DriverDatabaseClusterMBean;
import net.sf.hajdbc.sql.InactiveDriverDatabaseMBean;

import org.hibernate.mapping.PersistentClass;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginPrerequisite;

/**
 * Every variable defined in setupMyself uses group "default", so getVariableImpl and
 * setVariableImpl treat each of them as a view of ServerConfig properties, matched by
 * DataTableConversion against the table format.
 */
public class ConfigContext extends BaseServerContext implements ConfigContextConstants {

  /**
   * Single-record format for the general settings; its defaults are filled from the current
   * ServerConfig values in setupMyself rather than from the literals here.
   */
  private final static TableFormat VFT_GENERAL = new TableFormat(1, 1);
  
  static {
    // The product name and default time zone used as defaults are read from resources and
    // TimeZones once, when the class is loaded.
    FieldFormat ff = FieldFormat.create("<serverDescription><S><A=" + Cres.get().getString("productServer") + "><D=" + Lsres.get().getString("confGenServerDescription") + ">");
    VFT_GENERAL.addField(ff);
    
    ff = FieldFormat.create("<timezone><S><A=" + TimeZones.getDefaultTimezoneId() + "><D=" + Lsres.get().getString("confGenServerTimeZone") + ">");
    ff.setSelectionValues(TimeZones.getSelectionValues(false));
    VFT_GENERAL.addField(ff);
    
    ff = FieldFormat.create("<serverIp><S><A=><D=" + Lsres.get().getString("confGenServerIP") + "><E=ip>");
    // Only serverIp gets an address validator; serverHostName below accepts any string.
    ff.addValidator(ValidatorHelper.IP_ADDRESS_VALIDATOR);
    VFT_GENERAL.addField(ff);
    
    ff = FieldFormat.create("<serverHostName><S><A=><D=" + Lsres.get().getString("confGenServerHostName") + ">");
    VFT_GENERAL.addField(ff);
    
    VFT_GENERAL.addField(FieldFormat.create("<usersSelfRegistration><B><A=1><D=" + Lsres.get().getString("confGenEnableUsersSelfReg") + ">"));
    
    // Restricted to the three selection values auto, yes and no, each shown with a localized
    // label.
    VFT_GENERAL.addField(FieldFormat.create("<configGuiMode><S><A=auto><D=" + Lsres.get().getString("confGenEnableGuiMode") + "><S=<" + Lsres.get().getString("confGenAuto") + "=auto><" + Cres.get().getString("yes") + "=yes><" + Cres.get().getString("no") + "=no>>"));
    
    // Client and network admin ports use the shared port validator, while the DDNS port further
    // down uses an explicit LimitsValidator of 1 to 65535 instead.
    ff = FieldFormat.create("<clientPort><I><A=6460><D=" + Lsres.get().getString("confGenClientPort") + ">");
    ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
    VFT_GENERAL.addField(ff);
    
    VFT_GENERAL.addField(FieldFormat.create("<netAdminEnabled><B><A=1><D=" + Lsres.get().getString("confGenEnableNetAdmin") + ">"));
    
    // Names the folder that setVgeneral creates with mkdirs after every save of the general
    // settings.
    ff = FieldFormat.create("<statisticsFolder><S><A=statistics><D=" + Lsres.get().getString("confStatisticsFolder") + ">");
    VFT_GENERAL.addField(ff);
    
    ff = FieldFormat.create("<netAdminPort><I><A=6440><D=" + Lsres.get().getString("confGenNetAdminPort") + ">");
    ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
    VFT_GENERAL.addField(ff);
    
    // Binds the enabled state of netAdminPort to the netAdminEnabled flag, so the port can only be
    // edited while that flag is true.
    String ref = "netAdminPort#enabled";
    String exp = "{netAdminEnabled}";
    VFT_GENERAL.addBinding(ref, exp);
  }
  
  /**
   * Multi-record table of cluster member databases. It must be declared above the VFT_DATABASE
   * block, because static initializers run in textual order and that block uses this format as a
   * field default.
   */
  private final static TableFormat VFT_DATABASE_CLUSTER_DATABASES = new TableFormat(true);
  
  static {
    FieldFormat ff = FieldFormat.create("<id><S><D=" + Lsres.get().getString("confDatabasesId") + ">");
    ff.addValidator(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
    VFT_DATABASE_CLUSTER_DATABASES.addField(ff);
    
    ff = FieldFormat.create("<url><S><D=" + Lsres.get().getString("confDatabaseUrl") + ">");
    VFT_DATABASE_CLUSTER_DATABASES.addField(ff);
    
    ff = FieldFormat.create("<weight><I><A=1><D=" + Cres.get().getString("weight") + ">");
    VFT_DATABASE_CLUSTER_DATABASES.addField(ff);
    
    ff = FieldFormat.create("<local><B><A=0><D=" + Lsres.get().getString("confClusterLocal") + ">");
    VFT_DATABASE_CLUSTER_DATABASES.addField(ff);
    
    // Read-only because getClusterDatabases fills it from the live cluster (true for active, false
    // for inactive members) and setClusterDatabases never reads it back.
    ff = FieldFormat.create("<active><B><F=R><D=" + Lsres.get().getString("confClusterActive") + ">");
    VFT_DATABASE_CLUSTER_DATABASES.addField(ff);
    
    // Names the table after the id column of its records.
    VFT_DATABASE_CLUSTER_DATABASES.setNamingExpression("print({}, '{id}', ',')");
  }
  
  private final static TableFormat VFT_DATABASE = new TableFormat(1, 1);
  
  static {
    VFT_DATABASE.addField(FieldFormat.create("<databaseCluster><B><A=0><D=" + Lsres.get().getString("confDatabaseCluster") + ">"));
    
    // The listed drivers and URL templates are only offered as choices; the default pair is the
    // embedded Derby driver with a local database that Derby creates on first connect.
    FieldFormat ff = FieldFormat.create("<databaseDriver><S><F=E><A=org.apache.derby.jdbc.EmbeddedDriver><D=" + Lsres.get().getString("confDatabaseDriver") + ">");
    ff.addSelectionValue("com.mysql.jdbc.Driver");
    ff.addSelectionValue("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    ff.addSelectionValue("oracle.jdbc.OracleDriver");
    ff.addSelectionValue("org.postgresql.Driver");
    ff.addSelectionValue("org.firebirdsql.jdbc.FBDriver");
    VFT_DATABASE.addField(ff);
    
    ff = FieldFormat.create("<databaseUrl><S><F=E><A=jdbc:derby:database;create=true><D=" + Lsres.get().getString("confDatabaseUrl") + ">");
    ff.addSelectionValue("jdbc:mysql://host[:port]/database");
    ff.addSelectionValue("jdbc:sqlserver://host\\instanceName[:port]");
    ff.addSelectionValue("jdbc:oracle:thin:@host[:port]:database");
    ff.addSelectionValue("jdbc:postgresql://host[:port]/database");
    ff.addSelectionValue("jdbc:firebirdsql:host[/port]:/path/to/db.fdb");
    VFT_DATABASE.addField(ff);
    
    ff = FieldFormat.create("<databaseClusterDatabases><T><D=" + Lsres.get().getString("confClusterDatabases") + ">");
    // Defaults to an empty table in the member-database format, so the field is never null even
    // when clustering is off.
    ff.setDefault(new DataTable(VFT_DATABASE_CLUSTER_DATABASES));
    VFT_DATABASE.addField(ff);
    
    VFT_DATABASE.addField(FieldFormat.create("<databaseUsername><S><A=><D=" + Lsres.get().getString("confDatabaseUsername") + ">"));
    
    VFT_DATABASE.addField(FieldFormat.create("<databasePassword><S><A=><D=" + Lsres.get().getString("confDatabasePassword") + ">"));
    
    ff = FieldFormat.create("<databaseSqlDialect><S><F=E><A=DerbyTenSevenDialect><D=" + Lsres.get().getString("confDatabaseSqlDialect") + ">");
    // Dialect choices come from DatabaseHelper; setVdatabase compares this value with the saved
    // one to refuse cluster changes made together with a dialect change.
    ff.setSelectionValues(DatabaseHelper.getSqlDialects());
    VFT_DATABASE.addField(ff);
    
    ff = FieldFormat.create("<databaseMinimumPoolSize><I><A=10><D=" + Lsres.get().getString("confDatabaseMinimumPoolSize") + ">");
    // Both pool sizes carry the same validator; nothing here checks that the minimum does not
    // exceed the maximum.
    ff.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
    VFT_DATABASE.addField(ff);
    
    ff = FieldFormat.create("<databaseMaximumPoolSize><I><A=500><D=" + Lsres.get().getString("confDatabaseMaximumPoolSize") + ">");
    ff.getValidators().add(ValidatorHelper.NON_ZERO_LENGTH_VALIDATOR);
    VFT_DATABASE.addField(ff);
    
    // The checkout timeout is a long edited with the period editor, with a default of 30000.
    ff = FieldFormat.create("<databaseCheckoutTimeout><L><A=30000><D=" + Lsres.get().getString("confDatabaseCheckoutTimeout") + "><H=" + Lsres.get().getString("confDatabaseCheckoutTimeoutHelp") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 2) + ">");
    VFT_DATABASE.addField(ff);
    
    ff = FieldFormat.create("<databaseBatchSize><I><A=50><D=" + Lsres.get().getString("confDatabaseBatchSize") + ">");
    VFT_DATABASE.addField(ff);
    
    VFT_DATABASE.addField(FieldFormat.create("<databaseDisablePooling><B><A=0><D=" + Lsres.get().getString("confDatabaseDisablePooling") + ">"));
    
    // These two bindings are inverses. While databaseCluster is true the single URL is hidden;
    // while it is false the member list is hidden. This matches the branch taken in setVdatabase.
    String ref = "databaseUrl#hidden";
    String exp = "{databaseCluster}";
    VFT_DATABASE.addBinding(ref, exp);
    
    ref = "databaseClusterDatabases#hidden";
    exp = "!{databaseCluster}";
    VFT_DATABASE.addBinding(ref, exp);
  }
  
  private final static TableFormat VFT_CLUSTER = new TableFormat(1, 1);
  
  static {
    // Role choices use ServerConfig constants, and the default is 0.
    FieldFormat ff = FieldFormat.create("<clusterRole><I><A=0><D=" + Lsres.get().getString("confClusterRole") + ">");
    ff.addSelectionValue(ServerConfig.CLUSTER_ROLE_NONE, Lsres.get().getString("confClusterRoleNone"));
    ff.addSelectionValue(ServerConfig.CLUSTER_ROLE_MASTER, Lsres.get().getString("confClusterRoleMaster"));
    ff.addSelectionValue(ServerConfig.CLUSTER_ROLE_FAILOVER, Lsres.get().getString("confClusterRoleFailover"));
    VFT_CLUSTER.addField(ff);
    
    ff = FieldFormat.create("<clusterFailoverReadonly><B><A=0><D=" + Lsres.get().getString("confClusterFailoverMode") + ">");
    ff.addSelectionValue(true, Lsres.get().getString("confClusterFailoverReadOnly"));
    ff.addSelectionValue(false, Lsres.get().getString("confClusterFailoverNormal"));
    VFT_CLUSTER.addField(ff);
    
    // Upper limit is 1000·60·60·24 = 86,400,000, which is 24 hours counted in milliseconds; lower
    // limit 4000; default 20000.
    ff = FieldFormat.create("<clusterFailureDetectionTime><L><A=20000><D=" + Lsres.get().getString("confClusterFailureDetectionPeriod") + "><E=period>");
    ff.setEditorOptions(LongFieldFormat.encodePeriodEditorOptions(1, 2));
    ff.addValidator(new LimitsValidator(4000L, 1000L * 60 * 60 * 24));
    VFT_CLUSTER.addField(ff);
    
    // The binding compares against the literal 2 rather than a ServerConfig constant, so it has to
    // be kept in step with the role values added above.
    String ref = "clusterFailoverReadonly#enabled";
    String exp = "{clusterRole} == 2";
    VFT_CLUSTER.addBinding(ref, exp);
  }
  
  /**
   * Web settings; the web server flag gates every other field of this table through the bindings
   * below.
   */
  private final static TableFormat VFT_WEBAPPS = new TableFormat(1, 1);
  
  static {
    VFT_WEBAPPS.addField(FieldFormat.create("<webServerEnabled><B><A=1><D=" + Lsres.get().getString("confWebEnableWebServer") + ">"));
    
    VFT_WEBAPPS.addField(FieldFormat.create("<webDesktopEnabled><B><A=1><D=" + Lsres.get().getString("confWebEnableWebDesktop") + ">"));
    
    VFT_WEBAPPS.addField(FieldFormat.create("<webServiceEnabled><B><A=1><D=" + Lsres.get().getString("confWebEnableWebService") + ">"));
    
    VFT_WEBAPPS.addField(FieldFormat.create("<webNonSecureAccessEnabled><B><A=0><D=" + Lsres.get().getString("confWebEnableNonSecureWebAccess") + ">"));
    
    VFT_WEBAPPS.addField(FieldFormat.create("<webAppsAliases><S><A=><D=" + Lsres.get().getString("confWebAppsAliases") + ">"));
    
    FieldFormat ff = FieldFormat.create("<webAppsSslPort><I><A=8443><D=" + Lsres.get().getString("confWebHttpsPort") + ">");
    ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
    VFT_WEBAPPS.addField(ff);
    
    ff = FieldFormat.create("<webAppsNonSslPort><I><A=8080><D=" + Lsres.get().getString("confWebHttpPort") + ">");
    ff.getValidators().add(ValidatorHelper.PORT_VALIDATOR);
    VFT_WEBAPPS.addField(ff);
    
    // Six identical bindings make each web field editable only while webServerEnabled is true; a
    // new web field needs its own binding to behave the same way.
    String ref = "webDesktopEnabled#enabled";
    String exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
    
    ref = "webServiceEnabled#enabled";
    exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
    
    ref = "webNonSecureAccessEnabled#enabled";
    exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
    
    ref = "webAppsAliases#enabled";
    exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
    
    ref = "webAppsSslPort#enabled";
    exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
    
    ref = "webAppsNonSslPort#enabled";
    exp = "{webServerEnabled}";
    VFT_WEBAPPS.addBinding(ref, exp);
  }
  
  /**
   * Dynamic DNS settings, all stored directly on ServerConfig through the default-group path.
   */
  private final static TableFormat VFT_DDNS = new TableFormat(1, 1);
  static {
    VFT_DDNS.addField(FieldFormat.create("<ddnsEnabled><B><A=0><D=" + Lsres.get().getString("confDnsEnableDdns") + ">"));
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsZone><S><A=><D=" + Lsres.get().getString("confDnsZoneName") + ">"));
    
    FieldFormat ff = FieldFormat.create("<ddnsServerIp><S><A=><D=" + Lsres.get().getString("confDnsIp") + ">");
    VFT_DDNS.addField(ff);
    
    ff = FieldFormat.create("<ddnsServerPort><I><A=53><D=" + Lsres.get().getString("confDnsPort") + ">");
    // Explicit range check 1..65535 for the DNS server port, default 53.
    ff.getValidators().add(new LimitsValidator(1, 65535));
    VFT_DDNS.addField(ff);
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsUseTsigKeys><B><A=0><D=" + Lsres.get().getString("confDnsEnableTsig") + ">"));
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsTsigKeyName><S><A=><D=" + Lsres.get().getString("confDnsTsigKeyName") + ">"));
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsTsigKeyValue><S><A=><D=" + Lsres.get().getString("confDnsTsigKeyValue") + ">"));
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsTcpMode><B><A=1><D=" + Lsres.get().getString("confDnsEnableTcpMode") + ">"));
    
    // Timeout and TTL are plain integers with no validators, so zero or negative values are
    // accepted by the format.
    VFT_DDNS.addField(FieldFormat.create("<ddnsTimeout><I><A=10><D=" + Lsres.get().getString("confDnsTimeoutForDnsOps") + ">"));
    
    VFT_DDNS.addField(FieldFormat.create("<ddnsTtl><I><A=600><D=" + Lsres.get().getString("confDnsTtlForNewDnsRecs") + ">"));
    
    ff = FieldFormat.create("<ddnsHostPatternForExtIp><S><A=$n.$n.ext><D=" + Lsres.get().getString("confDnsExtIpHostPattern") + ">");
    VFT_DDNS.addField(ff);
    
    ff = FieldFormat.create("<ddnsHostPatternForIntIp><S><A=$n.$n.int><D=" + Lsres.get().getString("confDnsIntIpHostPattern") + ">");
    VFT_DDNS.addField(ff);
  }
  
  /**
   * Mail settings. The advanced free-form mail properties live in the separate mailProperties
   * variable, which is defined only outside standalone mode.
   */
  private final static TableFormat VFT_MAIL = new TableFormat(1, 1);
  
  static {
    VFT_MAIL.addField(FieldFormat.create("<mailSendingEnabled><B><A=0><D=" + Lsres.get().getString("confMailEnableSending") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailOutgoingAddress><S><A=localhost><D=" + Lsres.get().getString("confMailOutgoingAddr") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailOutgoingUsername><S><D=" + Lsres.get().getString("confMailOutgoingUsername") + ">"));
    
    // Both mail password fields use the password editor; the SMS password below does not.
    VFT_MAIL.addField(FieldFormat.create("<mailOutgoingPassword><S><D=" + Lsres.get().getString("confMailOutgoingPassword") + "><E=password>"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailSenderAddress><S><A=server@your-domain.com><D=" + Lsres.get().getString("confMailSenderAddr") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailSenderName><S><A=" + Cres.get().getString("productServer") + "><D=" + Lsres.get().getString("confMailSenderName") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailIncomingAddress><S><A=localhost><D=" + Lsres.get().getString("confMailIncomingAddr") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailIncomingUsername><S><D=" + Lsres.get().getString("confMailIncomingUsername") + ">"));
    
    VFT_MAIL.addField(FieldFormat.create("<mailIncomingPassword><S><D=" + Lsres.get().getString("confMailIncomingPassword") + "><E=password>"));
    
  }
  
  /**
   * SMS settings, stored on ServerConfig like the other single-record groups.
   */
  private final static TableFormat VFT_SMS = new TableFormat(1, 1);

  static {
    VFT_SMS.addField(FieldFormat.create("<smsSendingEnabled><B><A=0><D=" + Lsres.get().getString("confSmsEnableSending") + ">"));
    
    VFT_SMS.addField(FieldFormat.create("<smsClickatellUsername><S><A=><D=" + Lsres.get().getString("confSmsClickatellUsername") + ">"));
    
    VFT_SMS.addField(FieldFormat.create("<smsClickatellPassword><S><A=><D=" + Lsres.get().getString("confSmsClickatellPassword") + ">"));
    
    VFT_SMS.addField(FieldFormat.create("<smsClickatellApiId><S><A=><D=" + Lsres.get().getString("confSmsClickatellApiId") + ">"));
    
    VFT_SMS.addField(FieldFormat.create("<smsSender><S><A=><D=" + Lsres.get().getString("confSmsSender") + ">"));
  }
  
  /**
   * Multi-record table of context masks and permission levels applied to new users.
   */
  private final static TableFormat VFT_ADDITIONAL_PERMISSIONS = new TableFormat(true);
  static {
    VFT_ADDITIONAL_PERMISSIONS.addField(FieldFormat.create("<mask><S><D=" + Cres.get().getString("conContextMask") + " (" + Lsres.get().getString("confUsePercentForUsername") + ")>"));
    
    FieldFormat ff = FieldFormat.create("<type><S><D=" + Lsres.get().getString("userPermissions") + ">");
    // Permission levels are read from Server.getPermissionChecker() while this class initializes,
    // so the checker must be available before ConfigContext is first loaded, and later changes to
    // the levels are not reflected in this format.
    ff.setSelectionValues(Server.getPermissionChecker().getPermissionLevels());
    VFT_ADDITIONAL_PERMISSIONS.addField(ff);
  }
  
  /**
   * Rows for this format are generated from the plugin registry by getVplugins; only the enabled
   * column carries user input.
   */
  private static final TableFormat VFT_PLUGINS = new TableFormat();
  static {
    VFT_PLUGINS.addField(FieldFormat.create("<id><S><F=RKH>"));
    VFT_PLUGINS.addField(FieldFormat.create("<name><S><F=R><D=" + Cres.get().getString("plugin") + ">"));
    VFT_PLUGINS.addField(FieldFormat.create("<enabled><B><A=1><D=" + Cres.get().getString("enabled") + ">"));

  }
  
  /**
   * Shared configuration bean read and mutated by the default-group accessors and by setVdatabase
   * and setClusterDatabases.
   */
  private final ServerConfig config;
  /**
   * When true, setupMyself skips mail properties and every variable from event processing rules
   * onward.
   */
  private final boolean standalone;
  
  /**
   * Registers under the context name "config" with a fixed sort index of -100.
   */
  public ConfigContext(ServerConfig config, boolean standalone) {
    super("config");
    this.config = config;
    this.standalone = standalone;
    
    setDescription(Lsres.get().getString("confConfig"));
    setIndex(-100);
  }
  
  /**
   * The whole context, and so every variable in it, gets administrator permissions.
   */
  @Override
  public void setupPermissions() {
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();
    
    VariableDefinition vd = new VariableDefinition("general", VFT_GENERAL, true, true, Lsres.get().getString("confGeneralSettings"), "default");
    // Each default is a snapshot of the ServerConfig bean taken at setup time; later reads go
    // through getVariableImpl and see the live bean.
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_GENERAL));
    vd.setHelpId("ls_config_general");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("database", VFT_DATABASE, true, true, Lsres.get().getString("confDatabaseSettings"), "default");
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_DATABASE));
    vd.setHelpId("ls_config_db");
    vd.setHelp(Lsres.get().getString("confDatabaseHelp"));
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("cluster", VFT_CLUSTER, true, true, Lsres.get().getString("confClusterSettings"), "default");
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_CLUSTER));
    vd.setHelpId("ls_config_cluster");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("webapps", VFT_WEBAPPS, true, true, Lsres.get().getString("confWebAppsSettings"), "default");
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_WEBAPPS));
    vd.setHelpId("ls_config_webapps");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("ddns", VFT_DDNS, true, true, Lsres.get().getString("confDnsDynamicDnsSettings"), "default");
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_DDNS));
    vd.setHelpId("ls_config_ddns");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("mail", VFT_MAIL, true, true, Lsres.get().getString("confMailSettings"), "default");
    vd.setHelp(Lsres.get().getString("confMailHelp"));
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_MAIL));
    vd.setHelpId("ls_config_mail");
    addVariableDefinition(vd);
    
    // Standalone mode stops here apart from the SMS block, which is always defined.
    if (!standalone) {
      vd = new VariableDefinition("mailProperties", PropertiesHelper.FORMAT, true, true, Lsres.get().getString("confMailSettingsAdvanced"), "default");
      vd.setHelpId("ls_config_mail_advanced");
      addVariableDefinition(vd);
    }
    
    vd = new VariableDefinition("sms", VFT_SMS, true, true, Lsres.get().getString("confSmsSendingSettings"), "default");
    vd.setHelp(Lsres.get().getString("confSmsHelp"));
    vd.setDefaultValue(DataTableConversion.beanToTable(config, VFT_SMS));
    vd.setHelpId("ls_config_sms");
    addVariableDefinition(vd);
    
    if (!standalone) {
      vd = new VariableDefinition("eventProcessingRules", EventProcessingRule.FORMAT, true, true, Lsres.get().getString("confEventProcessingRules"), "default");
      vd.setHelpId("ls_config_event_processing");
      
      // The one built-in rule targets the info event and deduplicates on its info reference, with
      // a queue of 10. Its period is 7·24·3600·1000 = 604,800,000, seven days in milliseconds, and
      // duplicate dispatching is on.
      List<EventProcessingRule> defaultRules = new LinkedList<EventProcessingRule>();
      EventProcessingRule infoRule = new EventProcessingRule(null, "info");
      infoRule.setDeduplicator(new Expression(new Reference("info")).getText());
      infoRule.setQueue(10);
      infoRule.setPeriod(7 * 24 * 3600 * 1000l);
      infoRule.setDuplicateDispatching(true);
      defaultRules.add(infoRule);
      
      vd.setDefaultValue(DataTableConversion.beansToTable(defaultRules, EventProcessingRule.FORMAT, true));
      
      addVariableDefinition(vd);
      
      // Must follow addVariableDefinition, since getVariable needs the definition; the stored or
      // default rules are then installed into the runtime config at startup.
      Server.getRuntimeConfig().setEventProcessingRules(getProcessingRules(getVariable("eventProcessingRules", getContextManager().getCallerController())));
      
      vd = new VariableDefinition("eventWriters", EventWriterConfiguration.FORMAT, true, true, Lsres.get().getString("confCustomEventWriters"), "default");
      vd.setHelpId("ls_config_event_writers");
      addVariableDefinition(vd);
      
      // Each stored writer is built separately; a failing one is logged with its name and skipped,
      // so one bad configuration does not stop setup or the other writers.
      List<EventWriterConfiguration> wcList = getEventWriterConfigurations(getVariable("eventWriters", getContextManager().getCallerController()));
      for (EventWriterConfiguration conf : wcList) {
        try {
          EventWriter ew = EventWriterConfiguration.buildWriter(conf);
          Server.getRuntimeConfig().addEventWriter(ew);
        } catch (Exception ex) {
          Log.CONFIG.error("Error configuring event writer: " + conf.getName(), ex);
        }
      }
      
      vd = new VariableDefinition("defaultPermissions", DefaultPermission.FORMAT, true, true, Lsres.get().getString("confDefaultUserPermissions"), "default");
      vd.setHelpId("ls_config_default_permissions");
      addVariableDefinition(vd);
      
      vd = new VariableDefinition("additionalPermissions", VFT_ADDITIONAL_PERMISSIONS, true, true, Lsres.get().getString("confAdditionalPermsForNewUsers"), "default");
      vd.setHelpId("ls_config_additional_permissions");
      addVariableDefinition(vd);
      
      vd = new VariableDefinition("eventStorages", EventStorage.FORMAT, true, true, Lsres.get().getString("confEventStorages"), "default");
      addVariableDefinition(vd);
      
      // Cloned so the shared SettingSynchronizationOptionsFormat.FORMAT is not changed. Here name
      // becomes editable and labelled as the variable, and description is dropped;
      // getVdefaultSyncOptions must add values in the clone's field order.
      TableFormat format = SettingSynchronizationOptionsFormat.FORMAT.clone();
      FieldFormat ff = format.getField("name");
      ff.setReadonly(false);
      ff.setDescription(Cres.get().getString("variable"));
      format.removeField("description");
      vd = new VariableDefinition("defaultSyncOptions", format, true, true, Lsres.get().getString("confDefaultSyncOptions"), "default");
      vd.setHelpId("ls_config_default_sync_options");
      addVariableDefinition(vd);
      
      // Stored options are read through executeDefaultGetter, not getVariable, and registered with
      // the device manager so they apply from startup.
      initializeDefaultSyncOptions(executeDefaultGetter("defaultSyncOptions", getContextManager().getCallerController()));
      
      vd = new VariableDefinition("statistics", ContextStatistics.VFT_DEFAULT_CHANNEL_STATISTICS_PROPERTIES, true, true, Lsres.get().getString("spcStatistics"), "default");
      vd.setHelpId("ls_config_mail_advanced");
      addVariableDefinition(vd);
      
      // Stored statistics channels are likewise loaded with executeDefaultGetter and defined in
      // the statistics manager during setup.
      initializeStatistics(executeDefaultGetter("statistics", getContextManager().getCallerController()));
      
      vd = new VariableDefinition("plugins", VFT_PLUGINS, true, true, Lsres.get().getString("srvActivePlugins"), "default");
      vd.setHelpId("ls_config_active_plugins");
      addVariableDefinition(vd);
    }
  }
  
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    if (Util.equals(def.getGroup(), "default")) {
      return DataTableConversion.beanToTable(config, def.getFormat());
    } else {
      return super.getVariableImpl(def, caller, request);
    }
  }
  
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    if (Util.equals(def.getGroup(), "default")) {
      DataTableConversion.populateBeanFromRecord(config, value.rec(), def.getFormat(), false);
      
      try {
        ServerUtils.saveConfig();
        return true;
      } catch (AggreGateException ex) {
        throw new ContextException(ex);
      }
    } else {
      return super.setVariableImpl(def, caller, request, value);
    }
  }
  
  @Override
  public void stop() {
    Server.getRuntimeConfig().terminateEventWriters();
    super.stop();
  }
  
  /**
   * The general settings are applied and saved first; the statistics folder is created afterwards,
   * so a folder error is reported after the new settings are already in effect.
   */
  public void setVgeneral(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    setVariableImpl(def, caller, request, value);
    
    createStatisticsFolder(value);
  }
  
  public DataTable getVmailProperties(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // Mail properties are kept in the context's own storage through the default getter and setter,
    // not on the ServerConfig bean.
    return executeDefaultGetter(def.getName(), caller, true);
  }
  
  public void setVmailProperties(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    executeDefaultSetter(def, caller, value);    
  }
  
  /**
   * Conversion failures become an unchecked IllegalStateException, so a malformed rules table
   * aborts setupMyself or setVeventProcessingRules instead of being logged.
   */
  private List<EventProcessingRule> getProcessingRules(DataTable table) {
    try {
      return DataTableConversion.beansFromTable(table, EventProcessingRule.class, null, false);
    } catch (DataTableException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Each record's name is the variable key; the record is converted with the full
   * SettingSynchronizationOptionsFormat.FORMAT even though the stored table uses the clone without
   * description.
   */
  private void initializeDefaultSyncOptions(DataTable value) throws DataTableException {
    for (DataRecord rec : value) {
      String variable = rec.getString("name");
      SettingSynchronizationOptions so = DataTableConversion.beanFromRecord(rec, SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);
      
      Server.getDeviceManager().defineSynchronizationOptions(variable, so, true);
    }
  }
  
  /**
   * Only the first record of each row's nested parameters table is used to build the
   * ChannelProperties; the channel is keyed by name and variable.
   */
  private void initializeStatistics(DataTable value) throws DataTableException {
    for (DataRecord rec : value) {
      String name = rec.getString("name");
      String variable = rec.getString("variable");
      boolean enabled = rec.getBoolean("enabled");
      ChannelProperties properties = new ChannelProperties(rec.getDataTable("parameters").rec());
      
      Server.getStatisticsManager().defineStatisticsChannel(name, variable, enabled, properties, true);
    }
  }
  
  public DataTable getVeventProcessingRules(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    return executeDefaultGetter(def.getName(), caller, true);
  }
  
  /**
   * Rules are converted and installed at runtime before storing, so a table that fails conversion
   * throws and is never stored.
   */
  public void setVeventProcessingRules(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    Server.getRuntimeConfig().setEventProcessingRules(getProcessingRules(value));
    
    executeDefaultSetter(def, caller, value);
  }
  
  public DataTable getVeventStorages(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // Reads the storages the event DAO reports, not the value last stored for this variable, so
    // the list reflects what actually exists.
    try {
      return Server.getDaoFactory().getEventDao().fetchEventStoragesTable();
    } catch (DaoException ex) {
      throw new ContextException(ex);
    }
  }
  
  /**
   * Diffs the previously stored table against the new one by the table column. For example, with
   * old {A, B} and new {B', C}, A's schema and storage are removed, C gets a mapping and is added,
   * and B is re-added if any column of B' differs.
   */
  public void setVeventStorages(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    try {
      DataTable old = executeDefaultGetter(def.getName(), caller);
      for (DataRecord oldRec : old) {
        DataRecord newRec = value.select("table", oldRec.getValue("table"));
        if (newRec == null) {
          EventStorage storage = new EventStorage(oldRec);
          // Drops the storage's database schema through its Hibernate mapping before the DAO
          // forgets the storage.
          PersistentClass pc = Server.getDaoFactory().getConfiguration().createMappings().getClass(storage.getTable());
          SchemaHelper.removeSchema(Server.getDaoFactory().createDialect(), Server.getDaoFactory().getConnectionProvider(), Server.getDaoFactory().getConfiguration(), pc);
          Server.getDaoFactory().getEventDao().removeStorage(storage);
        }
      }
      
      for (DataRecord newRec : value) {
        DataRecord oldRec = old.select("table", newRec.getValue("table"));
        if (oldRec == null) {
          EventStorage storage = new EventStorage(newRec);
          
          if (storage != null) {
            // The event mapping for a new storage is registered with the DAO factory before the
            // storage is added, so its table can be used.
            Server.getDaoFactory().addMapping(EventDao.createEventMapping(Server.getDaoFactory().getConfiguration().createMappings(), storage), true);
          }
          Server.getDaoFactory().getEventDao().addStorage(storage);
        } else {
          // A changed row is removed and added again with the new settings; its schema is neither
          // dropped nor recreated.
          if (!Util.equals(oldRec, newRec)) {
            EventStorage storage = new EventStorage(newRec);
            
            Server.getDaoFactory().getEventDao().removeStorage(storage);
            Server.getDaoFactory().getEventDao().addStorage(storage);
          }
        }
      }
      // The new table is stored only after every DAO change succeeds; a DaoException midway leaves
      // earlier changes applied and the old value stored.
      executeDefaultSetter(def.getName(), caller, value);
    } catch (DaoException ex) {
      throw new ContextException(ex);
    }
  }
  
  public DataTable getVeventWriters(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    return executeDefaultGetter(def.getName(), caller, true);
  }
  
  public void setVeventWriters(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    // Each writer configuration must name an event that exists in at least one context matched by
    // its mask; the first context defining it supplies the event format.
    List<EventWriterConfiguration> wc = getEventWriterConfigurations(value);
    
    for (EventWriterConfiguration config : wc) {
      // Inside this loop, config is the writer configuration, which hides the ServerConfig field
      // of the same name.
      List<Context> contexts = ContextUtils.expandMaskToContexts(config.getMask(), getContextManager(), caller);
      EventDefinition ed = null;
      
      for (Context con : contexts) {
        ed = con.getEventDefinition(config.getEvent());
        if (ed != null) {
          break;
        }
      }
      
      // One unresolved mask/event pair rejects the whole update before anything is stored.
      if (ed == null) {
        throw new ContextException(Cres.get().getString("conEvtNotAvail") + config.getMask() + ":" + config.getEvent());
      }
      
      // The event's format is encoded and kept with the writer configuration, or null when the
      // event defines none.
      config.setFormat(ed.getFormat() != null ? ed.getFormat().encode(false) : null);
    }
    
    // Stores the table rebuilt from the beans so the resolved formats are saved along with the
    // user's rows.
    executeDefaultSetter(def, caller, DataTableConversion.beansToTable(wc, EventWriterConfiguration.FORMAT, true));
  }
  
  private List<EventWriterConfiguration> getEventWriterConfigurations(DataTable table) {
    try {
      // Unlike getProcessingRules, this conversion passes EventWriterConfiguration.FORMAT
      // explicitly.
      return DataTableConversion.beansFromTable(table, EventWriterConfiguration.class, EventWriterConfiguration.FORMAT, true);
    } catch (DataTableException ex) {
      throw new IllegalStateException(ex);
    }
  }
  
  /**
   * Rows come from the security director's current default permissions. Stored rows override only
   * available and enabled, matched by pattern, and stored patterns the director no longer lists
   * are dropped.
   */
  public DataTable getVdefaultPermissions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable table = executeDefaultGetter(def.getName(), caller, true);
    DataTable res = new DataTable(def.getFormat());
    for (DefaultPermission permission : Server.getSecurityDirector().getDefaultPermissions()) {
      DataRecord cur = table.select("pattern", permission.getPattern());
      DataRecord rec = res.addRecord();
      // Values are added positionally (pattern, description, available, enabled), so this order
      // must match DefaultPermission.FORMAT.
      rec.addString(permission.getPattern());
      rec.addString(permission.getDescription());
      rec.addBoolean(cur != null ? cur.getBoolean("available") : permission.isAvailable());
      rec.addBoolean(cur != null ? cur.getBoolean("enabled") : permission.isEnabled());
    }
    // Sorted by description ascending, so row order does not follow the director's list.
    res.sort("description", true);
    return res;
  }
  
  public DataTable getVdatabase(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // Starts from the bean and then replaces the member list with live cluster data from
    // getClusterDatabases.
    DataTable database = DataTableConversion.beanToTable(config, def.getFormat());
    database.rec().setValue("databaseClusterDatabases", getClusterDatabases());
    
    return database;
  }
  
  /**
   * Initializes the cluster from the current config and reads it through a JMX proxy, under the
   * same cluster identifier that setClusterDatabases uses.
   */
  private DataTable getClusterDatabases() throws ContextException {
    DataTable res = new DataTable(VFT_DATABASE_CLUSTER_DATABASES);
    try {
      ClusterHelper.initializeDatabaseCluster(config, Server.getRuntimeConfig());
      
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName clusterName = DatabaseClusterFactory.getObjectName("1");
      DriverDatabaseClusterMBean cluster = JMX.newMBeanProxy(server, clusterName, DriverDatabaseClusterMBean.class);
      
      // Failures while listing members are only logged, and whatever rows were read so far are
      // returned. Failures in initialization or proxy creation are wrapped in a ContextException
      // by the outer catch.
      try {
        for (String databaseId : cluster.getActiveDatabases()) {
          ActiveDriverDatabaseMBean db = cluster.getDatabase(databaseId);
          
          DataRecord rec = res.addRecord();
          rec.addString(databaseId);
          rec.addString(db.getUrl());
          rec.addInt(db.getWeight());
          rec.addBoolean(db.isLocal());
          rec.addBoolean(true);
        }
        
        for (String databaseId : cluster.getInactiveDatabases()) {
          // Inactive members are fetched through the same getDatabase call and cast to the
          // inactive MBean type.
          InactiveDriverDatabaseMBean db = (InactiveDriverDatabaseMBean) cluster.getDatabase(databaseId);
          
          DataRecord rec = res.addRecord();
          rec.addString(databaseId);
          rec.addString(db.getUrl());
          rec.addInt(db.getWeight());
          rec.addBoolean(db.isLocal());
          rec.addBoolean(false);
        }
      } catch (Exception ex) {
        Log.CLUSTER.error("Error reading cluster database list", ex);
      }
      
      return res;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  public void setVdatabase(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    // The submitted record is converted into a separate ServerConfig just for validation; the
    // shared bean is changed only by setVariableImpl at the end.
    ServerConfig cfg = DataTableConversion.beanFromRecord(value.rec(), ServerConfig.class, def.getFormat(), false);
    if (cfg.isDatabaseCluster()) {
      // Compares the saved dialect with the submitted one; when they differ,
      // configureAndActivateDatabase refuses every member that needs reconfiguring.
      boolean dialectChanged = !Util.equals(config.getDatabaseSqlDialect(), cfg.getDatabaseSqlDialect());
      setClusterDatabases(value.rec().getDataTable("databaseClusterDatabases"), cfg.getDatabaseUsername(), cfg.getDatabasePassword(), dialectChanged, caller);
    } else {
      try {
        // Outside cluster mode, the settings are checked by opening and closing one JDBC
        // connection. Any failure rejects the update with the driver's message before anything is
        // saved.
        Connection con = DriverManager.getConnection(cfg.getDatabaseUrl(), cfg.getDatabaseUsername(), cfg.getDatabasePassword());
        con.close();
      } catch (Exception ex) {
        throw new ContextException(Lsres.get().getString("confErrTestingDatabaseConn") + ex.getMessage(), ex);
      }
    }
    
    // Reached only after the cluster update or the connection test succeeds, so a rejected
    // database setting never reaches the saved configuration.
    setVariableImpl(def, caller, request, value);
  }
  
  /**
   * mkdirs' return value is ignored and existence is checked instead, so a folder that already
   * exists passes. A relative path resolves against the process working directory.
   */
  private void createStatisticsFolder(DataTable table) throws ContextException {
    try {
      String statisticsFolder = table.rec().getString("statisticsFolder");
      File file = new File(statisticsFolder);
      file.mkdirs();
      if (!file.exists()) {
        throw new Exception(Lsres.get().getString("confErrStatisticsFolderNotValid") + " " + statisticsFolder);
      }
    } catch (Exception e) {
      throw new ContextException(Lsres.get().getString("confErrStatisticsFolder") + " " + e.getMessage(), e);
    }
  }
  
  private void setClusterDatabases(DataTable value, String username, String password, boolean dialectChanged, CallerController caller) throws ContextException {
    try {
      // An empty member list is refused; the ContextException is caught below and rethrown as a
      // new ContextException carrying the same message.
      if (value.getRecordCount() < 1) {
        throw new ContextException(Lsres.get().getString("confClusterNoDatabases"));
      }
      
      ClusterHelper.initializeDatabaseCluster(config, Server.getRuntimeConfig());
      
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName clusterName = DatabaseClusterFactory.getObjectName("1");
      DriverDatabaseClusterMBean cluster = JMX.newMBeanProxy(server, clusterName, DriverDatabaseClusterMBean.class);
      
      List<String> databases = new LinkedList<String>();
      Set<String> activeDatabases = new LinkedHashSet<String>();
      Set<String> inactiveDatabases = new LinkedHashSet<String>();
      
      // Snapshots of active and inactive ids are taken before any removal and are used later to
      // classify each submitted record.
      activeDatabases = cluster.getActiveDatabases();
      inactiveDatabases = cluster.getInactiveDatabases();
      databases.addAll(activeDatabases);
      databases.addAll(inactiveDatabases);
      
      // Removes members absent from the submitted table, deactivating active ones first. For
      // example, cluster {db1 active, db2 inactive} with submitted {db1} deactivates nothing and
      // removes db2.
      for (String id : databases) {
        if (value.select("id", id) == null) {
          if (cluster.getActiveDatabases().contains(id)) {
            cluster.deactivate(id);
          }
          cluster.remove(id);
        }
      }
      
      for (DataRecord rec : value) {
        String id = rec.getString("id");
        String url = rec.getString("url");
        int weight = rec.getInt("weight");
        boolean local = rec.getBoolean("local");
        
        // Active and unchanged members are skipped. An active member with a changed URL, weight or
        // local flag is deactivated and reconfigured, a known inactive member is reconfigured
        // directly, and an unknown id is added first.
        if (activeDatabases.contains(id)) {
          ActiveDriverDatabaseMBean db = cluster.getDatabase(id);
          // Change detection covers URL, weight and local only; new username or password values
          // alone do not reconfigure an active member.
          if (url.equals(db.getUrl()) && weight == db.getWeight() && local == db.isLocal()) {
            continue;
          }
          cluster.deactivate(id);
          
          configureAndActivateDatabase(cluster, id, url, username, password, weight, local, false, dialectChanged, caller);
        } else if (inactiveDatabases.contains(id)) {
          configureAndActivateDatabase(cluster, id, url, username, password, weight, local, false, dialectChanged, caller);
        } else {
          // New members are added with the driver from the saved ServerConfig bean, because
          // setVdatabase saves the submitted values only after this method returns.
          cluster.add(id, config.getDatabaseDriver(), url);
          configureAndActivateDatabase(cluster, id, url, username, password, weight, local, true, dialectChanged, caller);
        }
      }
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Callers reach this only for members that are inactive at this point: just deactivated, already
   * inactive, or just added.
   */
  private void configureAndActivateDatabase(DriverDatabaseClusterMBean cluster, String id, String url, String username, String password, int weight, boolean local, boolean newDb, boolean newDialect, CallerController caller) throws ContextException {
    // With a dialect change, the first member needing configuration aborts the update with an
    // error; only unchanged active members get through.
    if (newDialect) {
      throw new ContextException(Lsres.get().getString("clusterCannotChangeDialect"));
    }
    
    // The cast to the inactive MBean holds because of the state noted above; URL, weight, local
    // flag and credentials are set before activation.
    InactiveDriverDatabaseMBean idb = (InactiveDriverDatabaseMBean) cluster.getDatabase(id);
    idb.setUrl(url);
    idb.setWeight(weight);
    idb.setLocal(local);
    idb.setUser(username);
    idb.setPassword(password);
    
    // Reports progress with the member id through the caller's feedback at level 2 before starting
    // activation.
    caller.sendFeedback(2, Lsres.get().getString("clusterActivatingDatabase") + id);
    // Newly added members are activated with the "full" synchronization strategy id and existing
    // ones with "partial".
    cluster.activate(id, newDb ? "full" : "partial");
  }
  
  public void setVdefaultPermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    executeDefaultSetter(def, caller, value);
  }
  
  public DataTable getVadditionalPermissions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // Additional permissions are kept only in the context's own storage; nothing in this file
    // pushes them anywhere when set.
    return executeDefaultGetter(def.getName(), caller, true);
  }
  
  public void setVadditionalPermissions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    executeDefaultSetter(def, caller, value);
  }
  
  /**
   * Built from the device manager's live options, one row per variable. Values are added
   * positionally, so their order must match the cloned format from setupMyself: name, mode,
   * storage time, history rate, sync period, master.
   */
  public DataTable getVdefaultSyncOptions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable res = new DataTable(def.getFormat());
    for (Map.Entry<String, SettingSynchronizationOptions> entry : Server.getDeviceManager().getSynchronizationOptions().entrySet()) {
      DataRecord rec = res.addRecord();
      rec.addString(entry.getKey());
      rec.addInt(entry.getValue().getMode());
      rec.addLong(entry.getValue().getUpdateHistoryStorageTime());
      rec.addInt(entry.getValue().getHistoryRate());
      rec.addLong(entry.getValue().getSyncPeriod());
      rec.addString(entry.getValue().getMaster());
    }
    
    return res;
  }
  
  /**
   * Stores first and then registers every submitted record with the device manager. Options for
   * variables removed from the table are not undefined here.
   */
  public void setVdefaultSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    executeDefaultSetter(def, caller, value);
    
    initializeDefaultSyncOptions(value);
  }
  
  /**
   * Flattens the manager's map of variable to channel name to ChannelData into one row per
   * channel. For example, {v1: {a, b}} yields two rows, both with variable v1.
   */
  public DataTable getVstatistics(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable res = new DataTable(def.getFormat());
    for (Map.Entry<String, Map<String, ChannelData>> ve : Server.getStatisticsManager().getStatisticsChannels().entrySet()) {
      for (Map.Entry<String, ChannelData> fe : ve.getValue().entrySet()) {
        DataRecord rec = res.addRecord();
        rec.setValue("name", fe.getKey());
        rec.setValue("variable", ve.getKey());
        rec.setValue("enabled", fe.getValue().getDefinition().isEnabled());
        rec.setValue("parameters", fe.getValue().getProperties().toDataTable());
      }
    }
    
    return res;
  }
  
  /**
   * Stores the table, then defines each channel again through initializeStatistics with the same
   * parameters-first-record rule.
   */
  public void setVstatistics(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    executeDefaultSetter(def, caller, value);
    
    initializeStatistics(value);
  }

  /**
   * Lists registry plugins and takes the enabled flag from the stored table, defaulting to true
   * for plugins with no stored row.
   */
  public DataTable getVplugins(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable current = executeDefaultGetter(def.getName(), caller, true);

    DataTable res = new DataTable(def.getFormat());
    for (PluginDescriptor pd : Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptors()) {
      // Plugins without documentation text are left out entirely, because that text is used as the
      // display name.
      String name = pd.getDocumentation() != null ? pd.getDocumentation().getText() : null;  

      if (name == null)
        continue;
      
      DataRecord curRec = current.select("id", pd.getId());
      DataRecord rec = res.addRecord();
      
      rec.addString(pd.getId());
      rec.addString(name);
      rec.addBoolean(curRec != null ? curRec.getBoolean("enabled") : true);
    }
    
    return res;
  }

  /**
   * Checks dependencies before storing. For each plugin marked enabled, every prerequisite that
   * also appears in the submitted table must be enabled too.
   */
  public void setVplugins(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    for (DataRecord rec : value) {
      String id = rec.getString("id");
      boolean enabled = rec.getBoolean("enabled");
      String desc = rec.getString("name");
      PluginDescriptor pd = Server.getPluginDirector().getPluginManager().getRegistry().getPluginDescriptor(id);
      
      // Looks up the descriptor by the submitted id; the prerequisites are taken from the
      // registry, not from the table.
      Collection<PluginPrerequisite> prereqisites = pd.getPrerequisites();
      
      if (enabled) {
        for (PluginPrerequisite pre : prereqisites) {
          // Prerequisites whose plugin has no row in the submitted table are not checked.
          DataRecord depRec = value.select("id", pre.getPluginId());
          
          if (depRec != null) {
            boolean depEnabled = depRec.getBoolean("enabled");
            String depDesc = depRec.getString("name");
            // For example, if plugin A is enabled and requires B, but B's row has enabled false,
            // the update fails with a message naming A and B by their name column.
            if (!depEnabled) {
              throw new ContextException(MessageFormat.format(Lsres.get().getString("confPluginDependencyViolation"), desc, depDesc));
            }
          }
          
        }
      }
    }
    
    // Stored only when every dependency check passes; this method itself does not start or stop
    // any plugin.
    executeDefaultSetter(def, caller, value);
  }

}

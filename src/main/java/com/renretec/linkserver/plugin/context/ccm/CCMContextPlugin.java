/*
 * Registers configuration backup, restore, comparison, compliance-check and script features on
 * device contexts, together with the matching events, a default event filter, two default alerts
 * and a daily backup job. Static initializers run once when the class loads, in textual order.
 * They build the shared table formats and event definitions and register four resource builders
 * with the repository manager. install attaches functions, actions and variables to each device
 * context and the three event definitions to the administration context. deinstall removes the
 * device entries by the same name constants, and globalInit adds two network-wide baseline
 * functions with confirming actions to a global configuration context.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.event.EventFilter;
import com.renretec.aggregate.common.event.EventFilterRule;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.PrimaryVisibleFields;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionInputHelper;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.AdministrationContext;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.plugin.context.alerts.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.plugin.context.alerts.AlertManager;
import com.renretec.linkserver.plugin.context.alerts.EventTrigger;
import com.renretec.linkserver.plugin.context.filters.EventFilterContext;
import com.renretec.linkserver.plugin.context.filters.EventFilterManager;
import com.renretec.linkserver.plugin.context.filters.FilterParameterizer;
import com.renretec.linkserver.plugin.context.jobs.JobContext;
import com.renretec.linkserver.plugin.context.jobs.JobManager;
import com.renretec.linkserver.plugin.context.jobs.ScheduledJob;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CCMContextPlugin extends AbstractContextPlugin {
  /**
   * Public, so code outside this class can log under the same "ag.ccm" category.
   */
  public static final Logger LOG = Logger.getLogger("ag.ccm");
  
  /**
   * Name of the per-device variable whose rows follow VFT_CONFIGURATIONS. install registers it and
   * deinstall removes it under this same name.
   */
  public static final String V_CONFIGURATIONS = "configurations";
  
  // Backup configuration function (for device)
  public static final String F_BACKUP_CONFIGURATION = "backupConfiguration";
  /**
   * The CallFunctionAction built in install pairs this action with the function of the same name.
   * The default backup job calls the action by this name on every context its mask matches.
   */
  public static final String A_BACKUP_CONFIGURATION = "backupConfiguration"; // Same name for the action
  
  // Restore configuration function (for device)
  public static final String F_RESTORE_CONFIGURATION = "restoreConfiguration";
  public static final String A_RESTORE_CONFIGURATION = "restoreConfiguration"; // Same name for the action
  
  // Compare configurations action (for device)
  public static final String A_COMPARE_CONFIGURATIONS = "compareConfigurations";
  
  // Policy compliance check action (for device)
  public static final String A_POLICY_COMPLIANCE_CHECK = "policyComplianceCheck";

  // Run configuration script function and action (for device)
  public static final String F_RUN_CONFIGURATION_SCRIPT = "runConfigurationScript";
  /**
   * Paired with its function the same way as the backup action, through a CallFunctionAction in
   * install.
   */
  public static final String A_RUN_CONFIGURATION_SCRIPT = "runConfigurationScript"; // Same name for the action

  // Management configuration action (for device)
  public static final String F_MANAGE_CONFIGURATIONS = "manageConfigurations";
  /**
   * install registers this name only as an EditPropertiesAction limited to manager permissions.
   */
  public static final String A_MANAGE_CONFIGURATIONS = "manageConfigurations"; // Same name for the action
  
  // Function for setting baseline configurations for the whole network
  public static final String F_BASELINE_WHOLE_NETWORK = "baselineWholeNetwork";
  /**
   * Both baseline names are registered in globalInit on the global configuration context, not on
   * devices.
   */
  public static final String A_BASELINE_WHOLE_NETWORK = "baselineWholeNetwork";
  
  // Function for clearing all baseline configurations in the network
  public static final String F_CLEAR_ALL_BASELINES = "clearAllBaselines";
  public static final String A_CLEAR_ALL_BASELINES = "clearAllBaselines";
  
  // Event for configuration changing
  public static final String CONFIGURATION_TYPE = "configurationType";
  /**
   * Used both as the default value of the backup input field and as its one predefined selection
   * value.
   */
  public static final String CONFIGURATION_TYPE_DEFAULT = "default"; // default configuration type
  public static final String CONFIGURATION_TIMESTAMP = "timestamp";
  public static final String CONFIGURATION_LABEL = "configurationLabel";
  
  public static final String E_CONFIGURATION_CHANGED = "configurationChanged";
  public static final String EF_CONFIGURATION_DEVICE = "device";
  /**
   * Event field carrying the difference text; its format below uses the html editor.
   */
  public static final String EF_CONFIGURATION_CHANGED_DIFF = "configurationChangedDiff"; // Configuration difference
  
  /**
   * Built with the bounds (1, 1). Its four fields are added in the static block below, and the
   * same field names are listed as the visible columns of the default configuration-changes
   * filter.
   */
  private static final TableFormat EFT_CONFIGURATION_CHANGED = new TableFormat(1, 1);
  
  /**
   * Not final because it is assigned in the static block. install later sets its level each time
   * an administration context is set up, and that one instance is shared by every such call.
   */
  private static EventDefinition ED_CONFIGURATION_CHANGED;
  
  static
  {
    // The device field takes its description from Cres and the other fields from Lres; all four
    // are 'S' fields.
    EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
    EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString("configurationType")));
    EFT_CONFIGURATION_CHANGED.addField(FieldFormat.create(CONFIGURATION_LABEL, 'S', Lres.get().getString("configurationLabel")));
    // The html editor is set on the field before it is added to the format.
    FieldFormat ff = FieldFormat.create(EF_CONFIGURATION_CHANGED_DIFF, 'S', Lres.get().getString("previousConfigurationDifference"));
    ff.setEditor("html");
    EFT_CONFIGURATION_CHANGED.addField(ff);

    // The event name is E_CONFIGURATION_CHANGED, which the default filter rule and the default
    // alert trigger below both refer to.
    ED_CONFIGURATION_CHANGED = new EventDefinition(E_CONFIGURATION_CHANGED, EFT_CONFIGURATION_CHANGED, Lres.get().getString("configurationChanged"), "default");
  }
  
  // Event for configuration backup failed
  public static final String E_CONFIGURATION_BACKUP_FAILED = "configurationBackupFailed";
  /**
   * Holds a date ('D') field in backup-failed events.
   */
  public static final String EF_CONFIGURATION_LAST_BACKUP_TIMESTAMP = "configurationLastBackupTimestamp";

  private static final TableFormat EFT_CONFIGURATION_BACKUP_FAILED;
  
  private static EventDefinition ED_CONFIGURATION_BACKUP_FAILED;
  
  static {
    
    EFT_CONFIGURATION_BACKUP_FAILED = new TableFormat(1, 1);
    EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
    EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString("configurationType")));
    EFT_CONFIGURATION_BACKUP_FAILED.addField(FieldFormat.create(EF_CONFIGURATION_LAST_BACKUP_TIMESTAMP, 'D', Lres.get().getString("configurationLastBackupTimestamp")));
    // Built by the same CommonFieldFormat.error helper and resource key as the error field of the
    // backup function's output.
    EFT_CONFIGURATION_BACKUP_FAILED.addField(CommonFieldFormat.error("error", Lres.get().getString("backupError")));
    
    ED_CONFIGURATION_BACKUP_FAILED = new EventDefinition(E_CONFIGURATION_BACKUP_FAILED, EFT_CONFIGURATION_BACKUP_FAILED, Lres.get().getString("configurationBackupFailed"), "default");
  }
  
  // Event for policy violation
  public static final String E_POLICY_VIOLATION = "policyViolation";
  public static final String EF_VIOLATIONS = "violations";

  private static final TableFormat EFT_POLICY_VIOLATION;

  private static EventDefinition ED_POLICY_VIOLATION;

  static {

    EFT_POLICY_VIOLATION = new TableFormat(1, 1);
    EFT_POLICY_VIOLATION.addField(FieldFormat.create(EF_CONFIGURATION_DEVICE, 'S', Cres.get().getString("device")));
    EFT_POLICY_VIOLATION.addField(FieldFormat.create(CONFIGURATION_TYPE, 'S', Lres.get().getString("configurationType")));
    // The violations field is of type 'T', carrying a table rather than a single value.
    EFT_POLICY_VIOLATION.addField(FieldFormat.create(EF_VIOLATIONS, 'T', Lres.get().getString("policyViolations"), null, true));

    // The description reuses the "policyViolations" resource key, the same one used for the
    // violations field above.
    ED_POLICY_VIOLATION = new EventDefinition(E_POLICY_VIOLATION, EFT_POLICY_VIOLATION, Lres.get().getString("policyViolations"), "default");
  }
  
  /**
   * Resource name of the default event filter registered below.
   */
  public static final String CONFIGURATION_CHANGES_FILTER_NAME = "configurationChanges";

  public static final String ALERT_CONFIGURATION_CHANGED = "configurationChanged";
  public static final String ALERT_CONFIGURATION_BACKUP_FAILED = "configurationBackupFailed";
  
  public static final String JOB_BACKUP_CONFIGURATION = "backupConfiguration";
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms. This int product stays under Integer.MAX_VALUE
   * (2,147,483,647), so it is computed without overflow before widening to long.
   */
  public static final long BACKUP_CONFIGURATION_PERIOD = 24 * 60 * 60 * 1000; // Once a day
  
  // Default resources: event filter, alerts and scheduled backup job
  static {
    // Runs at class load, so the four builders are registered with the repository manager before
    // any plugin instance exists. Each build(username) creates its resource through the matching
    // manager as that user.
    String filtersPattern = ContextUtils.eventFiltersContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(filtersPattern, CONFIGURATION_CHANGES_FILTER_NAME, Cres.get().getString("efEventFilter"), Cres.get().getString("rcNM"), Lres.get().getString("configurationChanges"), true) {
      public void build(String username) throws ContextException {
        EventFilterManager eventFilterManager = EventFilterManager.get();
        EventFilter filter = new EventFilter(getName(), getDescription());
        // The filter is created first because the rule, the visible-field settings and the
        // parameterization all operate on the returned EventFilterContext.
        EventFilterContext fc = eventFilterManager.create(username, filter);
        
        // Matches configurationChanged events from contexts under the "administration" mask, where
        // install adds that event definition; the rule level is NONE.
        EventFilterRule rule = new EventFilterRule(getDescription(), "administration", E_CONFIGURATION_CHANGED);
        rule.setLevel(EventLevel.NONE);
        eventFilterManager.addRule(fc, rule);
        
        // All five primary columns are switched off, so the filter view relies on the additional
        // fields set below.
        PrimaryVisibleFields pf = new PrimaryVisibleFields();
        pf.setContext(false);
        pf.setEvent(false);
        pf.setData(false);
        pf.setLevel(false);
        pf.setAcknowledgements(false);
        eventFilterManager.setPrimaryVisibleFields(fc, pf);
        
        // LinkedHashMap keeps insertion order, so the columns come out as device, type, label,
        // diff. The keys must match the field names of EFT_CONFIGURATION_CHANGED.
        Map<String, Boolean> fields = new LinkedHashMap<>();
        fields.put(EF_CONFIGURATION_DEVICE, true);
        fields.put(CONFIGURATION_TYPE, true);
        fields.put(CONFIGURATION_LABEL, true);
        fields.put(EF_CONFIGURATION_CHANGED_DIFF, true);
        eventFilterManager.setAdditionalVisibleFields(fc, fields);
        
        // Parameterization runs last, after the rule and the visible fields are in place, using
        // the server's caller controller.
        FilterParameterizer.parameterize(fc, Server.getCallerController());
      }
    });
    
    String changedAlertPattern = ContextUtils.alertsContextPath("%");
    // Alert for configurationChanged events. The failed-backup alert below has the same steps and
    // differs only in name, description and event.
    RepositoryManager.get().add(new DefaultResourceBuilder(changedAlertPattern, ALERT_CONFIGURATION_CHANGED, Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString("configurationChanged"), true) {
      public void build(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());
        AlertContext ac = alertManager.create(username, alert);
        
        EventTrigger trigger = new EventTrigger();
        trigger.setMask("administration");
        trigger.setEvent(E_CONFIGURATION_CHANGED);
        // INFO matches the level install sets on the configurationChanged event definition.
        trigger.setLevel(EventLevel.INFO);
        alertManager.addEventTrigger(ac, trigger);
        
        // Sets notifyOwner in the alert's notifications variable to false.
        ac.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
      }
    });
    
    String backupFailedAlertPattern = ContextUtils.alertsContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(backupFailedAlertPattern, ALERT_CONFIGURATION_BACKUP_FAILED, Cres.get().getString("alert"), Cres.get().getString("rcNM"), Lres.get().getString("configurationBackupFailed"), true) {
      public void build(String username) throws ContextException {
        AlertManager alertManager = AlertManager.get();
        Alert alert = new Alert(getName(), getDescription());
        AlertContext ac = alertManager.create(username, alert);
        
        EventTrigger trigger = new EventTrigger();
        trigger.setMask("administration");
        trigger.setEvent(E_CONFIGURATION_BACKUP_FAILED);
        // Same INFO level that install gives the backup-failed event definition.
        trigger.setLevel(EventLevel.INFO);
        alertManager.addEventTrigger(ac, trigger);
        
        ac.setVariableField("notifications", "notifyOwner", false, Server.getCallerController());
      }
    });
    
    String jobsPattern = ContextUtils.jobsContextPath("%");
    RepositoryManager.get().add(new DefaultResourceBuilder(jobsPattern, JOB_BACKUP_CONFIGURATION, Lsres.get().getString("schedScheduledJob"), Cres.get().getString("rcNM"), Lres.get().getString("backupConfiguration"), true) {
      public void build(String username) throws ContextException {
        JobManager jobManager = JobManager.get();
        // Joins the parts users, *, devices, * into one context mask through the ContextUtils
        // helper.
        String mask = ContextUtils.createName(new String[] { "users", "*", "devices", "*" });
        // The backup action's input table is computed once, at build time, for the mask and stored
        // in the job.
        DataTable input = ActionInputHelper.getActionInput(mask, A_BACKUP_CONFIGURATION, false, null, Server.getCallerController());
        ScheduledJob job = new ScheduledJob(getName(), getDescription(), mask, A_BACKUP_CONFIGURATION, input);
        JobContext jc = jobManager.create(username, job);
        // Only the period is derived here, BACKUP_CONFIGURATION_PERIOD (86,400,000 ms); the null,
        // null and 0 arguments are passed as they stand.
        jobManager.addSimpleTrigger(jc, null, null, 0, BACKUP_CONFIGURATION_PERIOD);
      }
    });
  }
  
  /**
   * Input format of the backup function, assigned in the static block below.
   */
  public static TableFormat FIFT_BACKUP_CONFIGURATION_DEFAULT;
  public static final String F_GET_BACKUP_CONFIGURATION_TYPES = "getBackupConfigurationTypes";
  public static final String F_GET_DEFAULT_CONFIGURATION_TYPE = "getDefaultConfigurationType";
  

  /**
   * The output field names continue with FOF_POLICIES_VIOLATIONS and FOF_CONFIGURATION. All three
   * become fields of FOFT_BACKUP_CONFIGURATION.
   */
  public static final String FOF_BACKUP_CONFIGURATION_WAS_CHANGED = "configurationWasChanged";
  public static final String FOF_POLICIES_VIOLATIONS = "policyViolations";
  public static final String FOF_CONFIGURATION = "configuration";
  
  /**
   * Output format of the backup function, assigned in the static block below together with the
   * restore output format.
   */
  public static TableFormat FOFT_BACKUP_CONFIGURATION;
  
  /**
   * Boolean field of each configurations row; it defaults to false.
   */
  public static final String VF_BASELINE = "baseline";
  
  /**
   * Row format of the configurations variable. Unlike the (1, 1) formats, it uses the no-argument
   * constructor, so it takes one row per stored configuration.
   */
  public static TableFormat VFT_CONFIGURATIONS;
  
  public static final String RESTORE = "restore";
  public static final String F_GET_RESTORE_CONFIGURATION_TYPES = "getRestoreConfigurationTypes";

  public static TableFormat FOFT_RESTORE_CONFIGURATION;
  
  public static final String V_CCM_COMMON = "ccmCommon"; // common variable for information about backup/restore policies
  public static final String VF_CCM_EXPRESSION_BACKUP = "ccmExpressionBackup";
  public static final String VF_CCM_EXPRESSION_RESTORE = "ccmExpressionRestore";
  /**
   * Field for the number of stored configurations. It defaults to 8 and is validated against the
   * range 0 to Integer.MAX_VALUE.
   */
  public static final String VF_CCM_MAX_CONFIGURATIONS_NUMBER = "ccmMaxConfigurationsNumber";

  public static final TableFormat VFT_CCM_COMMON; // description of common variable V_CCM_COMMON
  
  static {
    
    
    // Single-row input with one configurationType field whose default is "default".
    FIFT_BACKUP_CONFIGURATION_DEFAULT = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create(CONFIGURATION_TYPE, FieldFormat.STRING_FIELD, Lres.get().getString("configurationType"), CONFIGURATION_TYPE_DEFAULT);
    ff.addSelectionValue(CONFIGURATION_TYPE_DEFAULT, Lres.get().getString("configurationTypeDefault"));
    // The selection list is marked extendable after its one value, "default", has been added.
    ff.setExtendableSelectionValues(true);
    FIFT_BACKUP_CONFIGURATION_DEFAULT.addField(ff);
    
    // Output fields in order: successful, error, timestamp, type, configurationWasChanged (default
    // false), the policy violations table and the configuration text.
    FOFT_BACKUP_CONFIGURATION = new TableFormat(1, 1);
    FOFT_BACKUP_CONFIGURATION.addField(CommonFieldFormat.FF_SUCCESSFUL);
    FOFT_BACKUP_CONFIGURATION.addField(CommonFieldFormat.error("error", Lres.get().getString("backupError")));
    FOFT_BACKUP_CONFIGURATION.addField('D', CONFIGURATION_TIMESTAMP, Lres.get().getString("timestamp"));
    FOFT_BACKUP_CONFIGURATION.addField(FieldFormat.create(CONFIGURATION_TYPE, FieldFormat.STRING_FIELD, Lres.get().getString("backupConfigurationType")));
    FOFT_BACKUP_CONFIGURATION.addField(FieldFormat.create(FOF_BACKUP_CONFIGURATION_WAS_CHANGED, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("configurationWasChanged"), false));
    ff = FieldFormat.create(FOF_POLICIES_VIOLATIONS, 'T', Lres.get().getString("policiesViolations"), null, true);
    FOFT_BACKUP_CONFIGURATION.addField(ff);
    // The configuration output uses the html editor, like the diff field of the
    // configurationChanged event.
    ff = FieldFormat.create(FOF_CONFIGURATION, FieldFormat.STRING_FIELD, Lres.get().getString("configuration"));
    ff.setEditor("html");
    FOFT_BACKUP_CONFIGURATION.addField(ff);

    
    VFT_CONFIGURATIONS = new TableFormat();
    
    // Timestamp and type are read-only; the label field is left editable.
    ff = FieldFormat.create(CONFIGURATION_TIMESTAMP, 'D', Lres.get().getString("timestamp"));
    ff.setReadonly(true);
    VFT_CONFIGURATIONS.addField(ff);
    
    ff = FieldFormat.create(CONFIGURATION_TYPE, FieldFormat.STRING_FIELD, Lres.get().getString("configurationType"));
    ff.setReadonly(true);
    VFT_CONFIGURATIONS.addField(ff);
    
    ff = FieldFormat.create(CONFIGURATION_LABEL, FieldFormat.STRING_FIELD, Lres.get().getString("configurationLabel"));
    VFT_CONFIGURATIONS.addField(ff);
    
    // The literal name "configuration" equals FOF_CONFIGURATION. The field type is 'A' and it uses
    // the dtext editor.
    ff = FieldFormat.create("configuration", 'A', Lres.get().getString("configuration"));
    ff.setEditor("dtext");
    VFT_CONFIGURATIONS.addField(ff);
    
    ff = FieldFormat.create(VF_BASELINE, FieldFormat.BOOLEAN_FIELD, Lres.get().getString("baseline"), false);
    VFT_CONFIGURATIONS.addField(ff);
    
    // The restore output carries only the success flag and an error field built from the
    // "restoreError" key.
    FOFT_RESTORE_CONFIGURATION = new TableFormat(1, 1);
    FOFT_RESTORE_CONFIGURATION.addField(CommonFieldFormat.FF_SUCCESSFUL);
    FOFT_RESTORE_CONFIGURATION.addField(CommonFieldFormat.error("error", Lres.get().getString("restoreError")));
    
    VFT_CCM_COMMON = new TableFormat(1, 1);
    
    // The concatenation gives the default "{readConfiguration({configurationType})}", because
    // CONFIGURATION_TYPE is "configurationType". The field uses the expression editor, like the
    // restore expression below.
    ff = FieldFormat.create(VF_CCM_EXPRESSION_BACKUP, FieldFormat.STRING_FIELD, Lres.get().getString("backupExpression"), "{readConfiguration({" + CONFIGURATION_TYPE + "})}");
    ff.setEditor("expression");
    VFT_CCM_COMMON.addField(ff);
    
    ff = FieldFormat.create(VF_CCM_EXPRESSION_RESTORE, FieldFormat.STRING_FIELD, Lres.get().getString("restoreExpression"), "{writeConfiguration()}");
    ff.setEditor("expression");
    VFT_CCM_COMMON.addField(ff);
    
    // Default 8. The LimitsValidator with bounds 0 and Integer.MAX_VALUE rejects negative counts.
    ff = FieldFormat.create(VF_CCM_MAX_CONFIGURATIONS_NUMBER, FieldFormat.INTEGER_FIELD, Lres.get().getString("maxConfigurationsNumber"), 8);
    ff.addValidator(new LimitsValidator(0, Integer.MAX_VALUE));
    VFT_CCM_COMMON.addField(ff);
    
    
  }
  
  public static final String V_CCM_COMPLIANCE_POLICIES = "ccmCompliancePolicies"; // list of context masks for compliance policies
  public static final String VF_CCM_COMPLIANCE_POLICY = "ccmCompliancePolicy";
  
  public static final TableFormat VFT_CCM_COMPLIANCE_POLICIES;
  
  static {
    // Multi-row format with one context-mask field per compliance policy.
    VFT_CCM_COMPLIANCE_POLICIES = new TableFormat();
    
    FieldFormat ff = FieldFormat.create(VF_CCM_COMPLIANCE_POLICY, FieldFormat.STRING_FIELD, Lres.get().getString("ccmCompliancePolicy"));
    ff.setEditor("contextmask");
    VFT_CCM_COMPLIANCE_POLICIES.addField(ff);
  }
  
  public CCMContextPlugin() {
    // Passes the localized plugin description to AbstractContextPlugin.
    super(Lres.get().getString("configurationAndChangeManagement"));
  }
  
  @Override
  public void install(ContextManager cm) throws ContextException, PluginException {
    // Only delegates to the superclass and adds no CCM entries.
    super.install(cm);
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException {
    // Device contexts get functions, actions and variables; the administration context gets
    // events. Any other context type gets nothing here.
    if(context instanceof DeviceContext)  {
      // Backup configuration function
      FunctionDefinition fd = new FunctionDefinition(F_BACKUP_CONFIGURATION, FIFT_BACKUP_CONFIGURATION_DEFAULT, FOFT_BACKUP_CONFIGURATION, Lres.get().getString("backupConfiguration"));
      // A new BackupImplementation is created on each install call, so each device context holds
      // its own instance.
      fd.setImplementation(new BackupImplementation());
      context.addFunctionDefinition(fd);
      
      // The action is bound to this context and to F_BACKUP_CONFIGURATION. It shows a parameters
      // dialog and the result, but not in a dockable frame.
      CallFunctionAction action = new CallFunctionAction(A_BACKUP_CONFIGURATION, Lres.get().getString("backupConfiguration"), context, F_BACKUP_CONFIGURATION);
      action.setGroup(Lres.get().getString("configurationManagementGroup"));
      action.setShowParamsDialog(true);
      action.setShowResult(true);
      action.setShowResultInDockableFrame(false);
      context.addActionDefinition(action);
      
      // Restore configuration action
      ServerActionDefinition sad = new ServerActionDefinition(A_RESTORE_CONFIGURATION, Lres.get().getString("restoreConfiguration"), RestoreConfigurationAction.class);
      sad.setGroup(Lres.get().getString("configurationManagementGroup"));
      context.addActionDefinition(sad);
      
      // Compare configurations action
      sad = new ServerActionDefinition(A_COMPARE_CONFIGURATIONS, Lres.get().getString("compareConfigurations"), CompareConfigurationsAction.class);
      sad.setGroup(Lres.get().getString("configurationManagementGroup"));
      context.addActionDefinition(sad);

      // Policy compliance check action
      sad = new ServerActionDefinition(A_POLICY_COMPLIANCE_CHECK, Lres.get().getString("policyComplianceCheck"), PolicyComplianceCheckAction.class);
      sad.setGroup(Lres.get().getString("configurationManagementGroup"));
      context.addActionDefinition(sad);
      
      // Run configuration script
      fd = new FunctionDefinition(F_RUN_CONFIGURATION_SCRIPT, RunConfigurationScriptImplementation.getRunConfigurationScriptFunctionInputFormat((DeviceContext) context), RunConfigurationScriptImplementation.FOFT_RUN_CONFIGURATION_SCRIPT, Lres.get().getString("runConfigurationScript"));
      fd.setImplementation(new RunConfigurationScriptImplementation());
      context.addFunctionDefinition(fd);
      
      action = new CallFunctionAction(A_RUN_CONFIGURATION_SCRIPT, Lres.get().getString("runConfigurationScript"), context, F_RUN_CONFIGURATION_SCRIPT);
      action.setGroup(Lres.get().getString("configurationManagementGroup"));
      action.setShowParamsDialog(true);
      action.setShowResult(true);
      action.setShowResultInDockableFrame(false);
      context.addActionDefinition(action);
      
      // Management configuration action
      EditPropertiesAction ep = new EditPropertiesAction(A_MANAGE_CONFIGURATIONS, Lres.get().getString("manageConfigurations"), Lres.get().getString("manageConfigurations"), context, Lres.get().getString("configurationManagementGroup"));
      ep.setGroup(Lres.get().getString("configurationManagementGroup"));
      ep.setPermissions(ServerPermissionChecker.getManagerPermissions());
      context.addActionDefinition(ep);
      
      // Both ccmCommon and the compliance-policies variable are in the "access" group, and writing
      // them requires manager permissions.
      VariableDefinition vd = new VariableDefinition(V_CCM_COMMON, VFT_CCM_COMMON, true, true, Lres.get().getString("ccmCommon"), "access");
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      context.addVariableDefinition(vd);
      
      vd = new VariableDefinition(V_CCM_COMPLIANCE_POLICIES, VFT_CCM_COMPLIANCE_POLICIES, true, true, Lres.get().getString("ccmCompliancePolicies"), "access");
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      context.addVariableDefinition(vd);
      
      // This definition gets no group argument; its group is set through setGroup instead.
      vd = new VariableDefinition(V_CONFIGURATIONS, VFT_CONFIGURATIONS, true, true, Lres.get().getString("configurations"));
      vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
      vd.setGroup(Lres.get().getString("configurationManagementGroup"));
      context.addVariableDefinition(vd);
      
      // Uses the literal name "policyViolations", which deinstall also removes by literal. Its
      // second flag is false where the other variables pass true, and it gets no write
      // permissions.
      vd = new VariableDefinition("policyViolations", PolicyViolations.VFT_POLICY_VIOLATIONS, true, false, Lres.get().getString("compliancePolicyViolations"), "status");
      context.addVariableDefinition(vd);
    } else if (context instanceof AdministrationContext) {
      // Each level is set on the shared static definition just before it is added: INFO for
      // configuration changed and backup failed, NONE for policy violation.
      ED_CONFIGURATION_CHANGED.setLevel(EventLevel.INFO);
      context.addEventDefinition(ED_CONFIGURATION_CHANGED);
      
      ED_CONFIGURATION_BACKUP_FAILED.setLevel(EventLevel.INFO);
      context.addEventDefinition(ED_CONFIGURATION_BACKUP_FAILED);
      
      ED_POLICY_VIOLATION.setLevel(EventLevel.NONE);
      context.addEventDefinition(ED_POLICY_VIOLATION);
    }
  }
  
  @Override
  public void deinstall(ServerContext context) throws ContextException, PluginException {
    // Removes the device entries by the same name constants install used, then falls through to
    // the superclass for every context type.
    if(context instanceof DeviceContext) {
      context.removeFunctionDefinition(F_BACKUP_CONFIGURATION);
      context.removeFunctionDefinition(A_MANAGE_CONFIGURATIONS);
      context.removeFunctionDefinition(F_RUN_CONFIGURATION_SCRIPT);
      context.removeVariableDefinition(V_CCM_COMMON);
      context.removeVariableDefinition(V_CCM_COMPLIANCE_POLICIES);
      context.removeVariableDefinition(V_CONFIGURATIONS);
      context.removeVariableDefinition("policyViolations");
      context.removeActionDefinition(A_BACKUP_CONFIGURATION);
      context.removeActionDefinition(A_RESTORE_CONFIGURATION);
      context.removeActionDefinition(A_MANAGE_CONFIGURATIONS);
      context.removeActionDefinition(A_COMPARE_CONFIGURATIONS);
      context.removeActionDefinition(A_POLICY_COMPLIANCE_CHECK);
      context.removeActionDefinition(A_RUN_CONFIGURATION_SCRIPT);
    }
    
    super.deinstall(context);
  }
  
  @Override
  public void globalInit(Context rootContext) throws PluginException {
    // Both baseline functions and actions are added to the context returned by
    // createGlobalConfigContext.
    Context configContext = createGlobalConfigContext(rootContext);
    
    // Defined with null input and output formats.
    FunctionDefinition fd = new FunctionDefinition(F_BASELINE_WHOLE_NETWORK, null, null, Lres.get().getString("baselineWholeNetwork"));
    fd.setImplementation(new BaselineWholeNetworkImplementation());
    configContext.addFunctionDefinition(fd);
    
    CallFunctionAction action = new CallFunctionAction(A_BASELINE_WHOLE_NETWORK, Lres.get().getString("baselineWholeNetwork"), configContext, F_BASELINE_WHOLE_NETWORK);
    // The action requires confirmation and shows the given message before it calls the function.
    action.setConfirmationMessage(Lres.get().getString("setBaselineConfigurationsForWholeNetwork"));
    action.setNeedConfirmation(true);
    configContext.addActionDefinition(action);

    // Same shape as the baseline pair: a function with null formats, then a confirming action that
    // calls it.
    fd = new FunctionDefinition(F_CLEAR_ALL_BASELINES, null, null, Lres.get().getString("clearAllBaselines"));
    fd.setImplementation(new ClearAllBaselinesImplementation());
    configContext.addFunctionDefinition(fd);
    
    action = new CallFunctionAction(A_CLEAR_ALL_BASELINES, Lres.get().getString("clearAllBaselines"), configContext, F_CLEAR_ALL_BASELINES);
    action.setConfirmationMessage(Lres.get().getString("confirmClearingOfAllBaselines"));
    action.setNeedConfirmation(true);
    configContext.addActionDefinition(action);
  }
  
}

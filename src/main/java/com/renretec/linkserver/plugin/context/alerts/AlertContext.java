/*
 * Runs one alert of a user as a server context. setupMyself declares the alert's property,
 * trigger, notification and corrective-action variables, two computed status variables and the
 * alert events. start, stop, destroy, moveFinalize and the setters for childInfo and the trigger
 * tables start, stop or rebuild the triggers. Event triggers subscribe listeners through the
 * context manager by mask. Variable triggers are scheduled on one static executor, which also runs
 * mails and corrective actions. raiseAlert is the common exit for every trigger. Both trigger
 * lists are guarded by locking the list itself and are read through copies, and updateStatus
 * recomputes the status after each change.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableFilter;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One alert of a user. It listens to the events named by its event triggers and checks the
 * variables named by its variable triggers periodically. When a trigger fires it raises its "alert"
 * event (kept in the event log), notifies clients by an "alertnotify" event, mails the owner if so
 * configured and runs its corrective actions. Alerts that stay active (correlated event triggers,
 * variable triggers in state mode, flapping) are listed in the "activeAlerts" of the context that
 * raised them until they end.
 */
public class AlertContext extends EditableChildContext
{
  public static final String E_ALERT = "alert";
  public static final String E_ALERT_NOTIFY = "alertnotify";
  
  /**
   * Status codes set by updateStatus; disabled takes precedence over active.
   */
  public static final int STATUS_NORMAL = 0;
  public static final int STATUS_DISABLED = 1;
  public static final int STATUS_ACTIVE = 2;
  
  /**
   * Type of an active alert in the "activeAlerts" of a context: 1 is an active (not pending) one.
   */
  private static final int ACTIVE_ALERT_TYPE_ACTIVE = 1;
  
  /**
   * Starting the product with 30L keeps it in long arithmetic: 30 * 24 * 60 * 60 * 1000 =
   * 2,592,000,000, which is above the int maximum of about 2.147 billion.
   */
  private static final long ALERT_EXPIRATION_PERIOD = 30L * 24 * 60 * 60 * 1000; // 30 days
  
  /**
   * Records of these formats are filled positionally with chained add calls, so the order of the
   * fields added below must match the order of those calls.
   */
  public static final TableFormat EFT_ALERT = new TableFormat(1, 1);
  public static final TableFormat EFT_ALERT_NOTIFY = new TableFormat(1, 1);
  public static final TableFormat VFT_NOTIFICATIONS = new TableFormat(1, 1);
  public static final TableFormat VFT_CORRECTIVE_ACTIONS = new TableFormat();
  private static final TableFormat VFT_DETAILS = new TableFormat();
  private static final TableFormat VFT_EVENT_TRIGGER_STATUS_DETAILS = new TableFormat();
  private static final TableFormat VFT_EVENT_TRIGGER_STATUS = new TableFormat(1, 1);
  private static final TableFormat VFT_VARIABLE_TRIGGER_STATUS_DETAILS = new TableFormat();
  private static final TableFormat VFT_VARIABLE_TRIGGER_STATUS = new TableFormat(1, 1);
  
  static
  {
    VFT_DETAILS.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    VFT_DETAILS.addField("<value><S><D=" + Cres.get().getString("value") + ">");
    
    // Field order here is context, entity, message, trigger, cause, details, data; this matches
    // the addRecord chain in raiseAlert.
    EFT_ALERT.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    EFT_ALERT.addField("<entity><S><F=N><D=" + Lsres.get().getString("alEntity") + ">");
    EFT_ALERT.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
    EFT_ALERT.addField("<trigger><S><F=N><D=" + Cres.get().getString("trigger") + ">");
    EFT_ALERT.addField("<cause><S><F=N><D=" + Cres.get().getString("cause") + ">");
    FieldFormat ff = FieldFormat.create("<details><T><F=N><D=" + Lsres.get().getString("alDetails") + ">");
    EFT_ALERT.addField(ff);
    EFT_ALERT.addField("<data><T><F=N><D=" + Cres.get().getString("data") + ">");
    
    // Field order here is alert, description, level, message, cause, data; this matches the
    // notification record built in raiseAlert.
    EFT_ALERT_NOTIFY.addField("<alert><S><D=" + Cres.get().getString("alert") + ">");
    EFT_ALERT_NOTIFY.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
    EFT_ALERT_NOTIFY.addField("<level><I><D=" + Cres.get().getString("level") + ">");
    EFT_ALERT_NOTIFY.addField("<message><S><F=N><D=" + Cres.get().getString("message") + ">");
    EFT_ALERT_NOTIFY.addField("<cause><S><F=N><D=" + Cres.get().getString("cause") + ">");
    EFT_ALERT_NOTIFY.addField("<data><T><F=N><D=" + Cres.get().getString("data") + ">");
    
    VFT_NOTIFICATIONS.addField("<notifyOwner><B><A=1><D=" + Lsres.get().getString("alNotifyOwner") + ">");
    VFT_NOTIFICATIONS.addField("<mailToOwner><B><A=0><D=" + Lsres.get().getString("alMailToOwner") + ">");
    VFT_NOTIFICATIONS.addField("<mailRecipients><S><D=" + Lsres.get().getString("alMailRecipients") + "><H=" + Lsres.get().getString("alMailRecipientsHelp") + ">");
    
    VFT_CORRECTIVE_ACTIONS.addField("<mask><S><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>");
    VFT_CORRECTIVE_ACTIONS.addField("<action><S><D=" + Cres.get().getString("action") + ">");
    VFT_CORRECTIVE_ACTIONS.addField("<input><T><F=N><D=" + Lsres.get().getString("alActionInput") + ">");
    VFT_CORRECTIVE_ACTIONS.addField("<condition><S><D=" + Lsres.get().getString("alCondition") + "><E=expression>");
    VFT_CORRECTIVE_ACTIONS.addField("<runFromSource><B><D=" + Lsres.get().getString("alRunFromSource") + ">");
    // The choices offered for action are computed from the mask entered in the same record, by the
    // bound expression.
    VFT_CORRECTIVE_ACTIONS.addBinding("action#choices", "{utilities:actionsByMask('{mask}')}");
    
    VFT_EVENT_TRIGGER_STATUS_DETAILS.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    VFT_EVENT_TRIGGER_STATUS_DETAILS.addField("<active><B><D=" + Lsres.get().getString("alTypeActive") + ">");
    VFT_EVENT_TRIGGER_STATUS_DETAILS.addField("<time><D><F=N><D=" + Cres.get().getString("time") + ">");
    
    VFT_EVENT_TRIGGER_STATUS.addField("<active><B><D=" + Lsres.get().getString("alTypeActive") + ">");
    // The details column defaults to an empty table in the details format.
    VFT_EVENT_TRIGGER_STATUS.addField(FieldFormat.create("<details><T><D=" + Lsres.get().getString("alDetails") + ">").setDefault(new DataTable(VFT_EVENT_TRIGGER_STATUS_DETAILS)));
    
    VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField("<context><S><D=" + Cres.get().getString("context") + ">");
    VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
    VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField("<active><B><D=" + Lsres.get().getString("alTypeActive") + ">");
    VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField("<pending><D><F=N><D=" + Lsres.get().getString("alHysteresisStart") + ">");
    VFT_VARIABLE_TRIGGER_STATUS_DETAILS.addField("<flapping><B><D=" + Lsres.get().getString("alFlapping") + ">");
    
    VFT_VARIABLE_TRIGGER_STATUS.addField("<active><B><D=" + Lsres.get().getString("alTypeActive") + ">");
    VFT_VARIABLE_TRIGGER_STATUS.addField(FieldFormat.create("<details><T><D=" + Lsres.get().getString("alDetails") + ">").setDefault(new DataTable(VFT_VARIABLE_TRIGGER_STATUS_DETAILS)));
  }
  
  /**
   * Runs the variable trigger checks, the corrective actions and the mails of all alerts, on as
   * many threads as the server configuration gives alert timers.
   */
  private static ScheduledThreadPoolExecutor executor;
  
  /**
   * The executor is created lazily under the class lock, so concurrent first calls share one pool.
   * Its thread count is read once: no server config gives 1 thread, and a configured value of 0 or
   * -3 is raised to 1. Later config changes do not resize the pool. The remove-on-cancel policy
   * drops a cancelled variable-trigger task from the queue at once instead of leaving it there
   * until its next due time.
   */
  private static synchronized ScheduledExecutorService getExecutor()
  {
    if (executor == null)
    {
      int threads = Server.getConfig() != null ? Math.max(Server.getConfig().getExtAlertTimers(), 1) : 1;
      executor = new ScheduledThreadPoolExecutor(threads, new NamedThreadFactory("AlertTimers"));
      executor.setRemoveOnCancelPolicy(true);
    }
    return executor;
  }
  
  /**
   * May be null; getCallerController then falls back to the context manager's caller.
   */
  private final UserContext userContext;
  
  
  /**
   * Both lists are changed only while locked on the list itself. Readers iterate over copies, so
   * listeners and timer threads never see a list being rebuilt.
   */
  private final List<EventTrigger> eventTriggers = new LinkedList<EventTrigger>();
  private final List<VariableTrigger> variableTriggers = new LinkedList<VariableTrigger>();
  
  public AlertContext(UserContext userContext, String name)
  {
    super(name, true);
    this.userContext = userContext;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // getAlert reads this childInfo variable as an Alert bean.
    addChildInfoVariable(Alert.FORMAT, false, Alert.class, "ls_alerts_properties");
    
    // The four configuration variables below can be written only with manager permissions.
    VariableDefinition vd = new VariableDefinition("eventTriggers", EventTrigger.FORMAT, true, true, Lsres.get().getString("alEventTriggers"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setIconId("st_alert");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("variableTriggers", VariableTrigger.FORMAT, true, true, Lsres.get().getString("alVariableTriggers"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setIconId("st_alert");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("notifications", VFT_NOTIFICATIONS, true, true, Lsres.get().getString("alNotifications"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("correctiveActions", VFT_CORRECTIVE_ACTIONS, true, true, Lsres.get().getString("alCorrectiveActions"), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    // These status variables are computed on each read by the getters below and are never stored.
    vd = new VariableDefinition("eventTriggerStatus", VFT_EVENT_TRIGGER_STATUS, true, false, Lsres.get().getString("alEventTriggerStatus"), "status");
    vd.setPersistent(false);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("variableTriggerStatus", VFT_VARIABLE_TRIGGER_STATUS, true, false, Lsres.get().getString("alVariableTriggerStatus"), "status");
    vd.setPersistent(false);
    addVariableDefinition(vd);
    
    EventDefinition ed = new EventDefinition(E_ALERT, EFT_ALERT, Cres.get().getString("alert"), "default");
    // Alert events expire from the log after 30 days and default to warning level. The notify
    // event is hidden.
    ed.setExpirationPeriod(ALERT_EXPIRATION_PERIOD);
    ed.setLevel(EventLevel.WARNING);
    ed.setIconId("st_alert");
    addEventDefinition(ed);
    
    ed = new EventDefinition(E_ALERT_NOTIFY, EFT_ALERT_NOTIFY, Lsres.get().getString("alNotification"), "default");
    ed.setHidden(true);
    addEventDefinition(ed);
    
    addConfigureAction(true);
    addDeleteAction();
    addReplicateAction(false, getType());
    
    setIconId("st_alert");
    addHelpAction("ls_conref_alerts");
    
    // The status is computed right after it is enabled, so the context shows disabled or normal
    // before any trigger has run.
    enableStatus();
    updateStatus();
  }
  
  @Override
  public void start()
  {
    super.start();
    
    try
    {
      // A failure to start triggers is only logged, so the context still counts as started. Later
      // setter or property changes can then start the triggers.
      startTriggers();
    }
    catch (Exception ex)
    {
      Log.ALERTS.error("Error starting triggers of alert '" + getPath() + "'", ex);
    }
  }
  
  @Override
  public void stop()
  {
    // Listeners and timer tasks are detached before the base stop runs.
    stopTriggers();
    super.stop();
  }
  
  @Override
  public void destroy(boolean moving)
  {
    stopTriggers();
    super.destroy(moving);
  }
  
  @Override
  protected void moveFinalize(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    super.moveFinalize(oldPath, oldName, newPath, newName);
    // Listeners were registered and tasks scheduled while the alert had its old path. They are
    // rebuilt only when the alert is running.
    if (isStarted())
    {
      restartTriggers();
    }
  }
  
  /**
   * The caller controller of the alert's owner: masks are expanded and events received with its
   * rights.
   */
  public CallerController getCallerController()
  {
    // Uses the owner's controller when the user context has one, otherwise the context manager's.
    return userContext != null && userContext.getCallerController() != null ? userContext.getCallerController() : getContextManager().getCallerController();
  }
  
  @Override
  public UserContext getUserContext()
  {
    return userContext;
  }
  
  public Alert getAlert()
  {
    // Read with the context manager's caller controller, not the owner's.
    return (Alert) getVariableObject("childInfo", getContextManager().getCallerController());
  }
  
  @Override
  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    super.setVchildInfo(def, caller, request, value);
    // Any property change, including the enabled flag, rebuilds the triggers. restartTriggers
    // returns at once when the context is not started.
    restartTriggers();
  }
  
  public void setVeventTriggers(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The new table is stored first, so startEventTriggers reads it. Event triggers are always
    // rebuilt from scratch, while variable triggers are reconciled.
    executeDefaultSetter(def, caller, value);
    if (isStarted())
    {
      stopEventTriggers();
      if (isEnabled())
      {
        startEventTriggers();
      }
      updateStatus();
    }
  }
  
  public void setVvariableTriggers(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    executeDefaultSetter(def, caller, value);
    if (isStarted())
    {
      // When the alert is disabled, passing false stops every running variable trigger.
      startVariableTriggers(isEnabled());
      updateStatus();
    }
  }
  
  public DataTable getVeventTriggerStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable details = new DataTable(VFT_EVENT_TRIGGER_STATUS_DETAILS);
    boolean active = false;
    
    // Each context with an active event trigger gives one row with its activation time. One such
    // row is enough to make the summary active.
    for (EventTrigger trigger : copyEventTriggers())
    {
      for (Map.Entry<ServerContext, Date> entry : trigger.getActiveContexts(getCallerController()).entrySet())
      {
        active = true;
        details.addRecord().addString(entry.getKey().toDetailedString()).addBoolean(true).addDate(entry.getValue());
      }
    }
    
    DataTable res = new DataTable(def.getFormat());
    res.addRecord().addBoolean(active).addDataTable(details);
    return res;
  }
  
  public DataTable getVvariableTriggerStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable details = new DataTable(VFT_VARIABLE_TRIGGER_STATUS_DETAILS);
    boolean active = false;
    
    for (VariableTrigger trigger : copyVariableTriggers())
    {
      for (Map.Entry<ServerContext, VariableTriggerStatus> entry : copyStatuses(trigger))
      {
        ServerContext con = entry.getKey();
        VariableTriggerStatus status = entry.getValue();
        
        // Contexts that cannot be resolved under the owner's rights are left out of the table and
        // do not count toward active.
        if (Server.getContextManager().get(con.getPath(), getCallerController()) == null)
        {
          continue;
        }
        
        boolean conActive = status.isActive();
        // Flapping makes the summary active, while the row's active column shows only isActive.
        active |= conActive || status.isFlapping();
        
        DataRecord rec = details.addRecord();
        rec.addString(con.toDetailedString()).addString(trigger.getVariable()).addBoolean(conActive);
        rec.addDate(status.getTime()).addBoolean(status.isFlapping());
      }
    }
    
    DataTable res = new DataTable(def.getFormat());
    res.addRecord().addBoolean(active).addDataTable(details);
    return res;
  }
  
  /**
   * Raises the alert: fires the "alert" event (level as given), notifies the clients, mails the
   * owner if asked to and starts the corrective actions.
   * 
   * @param trigger the trigger that fired
   * @param cause the human-readable cause
   * @param context path of the context that caused the alert
   * @param entity name of the event or variable that caused it
   * @param details extra name/value pairs shown with the alert, or null
   * @param data the data of the event or variable, or null
   * @return the alert event
   */
  public Event raiseAlert(AlertTrigger trigger, String cause, String context, String entity, int level, Map<String, String> details, DataTable data) throws ContextException
  {
    Alert alert = getAlert();
    
    // Choosing and evaluating the message is done in evaluateMessage.
    String message = evaluateMessage(trigger, alert, context, data);
    
    DataTable detailsTable = null;
    // When details is null, the details column of the alert record is null.
    if (details != null)
    {
      detailsTable = new DataTable(VFT_DETAILS);
      for (Map.Entry<String, String> entry : details.entrySet())
      {
        detailsTable.addRecord().addString(entry.getKey()).addString(entry.getValue());
      }
    }
    
    // A mask "users.*.devices.*" with entity "temp" gives "users.*.devices.*: temp"; with a null
    // entity the trigger text is just the mask.
    String triggerDescription = trigger.getMask() + (entity != null ? ": " + entity : "");
    
    DataTable alertData = new DataTable(EFT_ALERT);
    alertData.addRecord().addString(context).addString(entity).addString(message).addString(triggerDescription).addString(cause).addDataTable(detailsTable).addDataTable(data);
    
    Log.ALERTS.info("Alert '" + getPath() + "' raised by '" + context + "': " + cause);
    
    // The event is fired before notifying and mailing so that its data and creation time can be
    // reused in both.
    Event alertEvent = fireEvent(E_ALERT, level, alertData);
    
    if (isNotifyOwner())
    {
      DataTable notification = new DataTable(EFT_ALERT_NOTIFY);
      notification.addRecord().addString(getPath()).addString(toString()).addInt(level).addString(message).addString(cause).addDataTable(alertEvent.getData());
      fireEvent(E_ALERT_NOTIFY, level, notification);
    }
    
    mail(alertEvent, message, cause);
    
    // Actions are read with the context manager's caller and run on the shared executor, so
    // raiseAlert returns without waiting for them. An empty table queues nothing.
    DataTable actions = getVariable("correctiveActions", getContextManager().getCallerController());
    if (actions.getRecordCount() > 0)
    {
      getExecutor().execute(new CorrectiveActionExecutor(this, alertEvent, actions));
    }
    
    return alertEvent;
  }
  
  /**
   * Sets the status from the state of the triggers: disabled, active (some trigger is active or
   * flapping for a context) or normal.
   */
  public void updateStatus()
  {
    // Nothing is set until enableStatus has created a status.
    if (getStatus() == null)
    {
      return;
    }
    
    int status;
    String comment;
    
    if (!isEnabled())
    {
      status = STATUS_DISABLED;
      comment = Cres.get().getString("disabled");
    }
    else if (isActive())
    {
      status = STATUS_ACTIVE;
      comment = Lsres.get().getString("alTypeActive");
    }
    else
    {
      status = STATUS_NORMAL;
      comment = Cres.get().getString("enabled");
    }
    
    // setStatus is called only when the code or the comment differs from the current status.
    if (getStatus().getStatus() != status || !comment.equals(getStatus().getComment()))
    {
      setStatus(status, comment);
    }
  }
  
  /**
   * The alert counts as active when any event trigger or variable trigger is active, or when any
   * variable trigger status is flapping.
   */
  private boolean isActive()
  {
    CallerController caller = getCallerController();
    
    for (EventTrigger trigger : copyEventTriggers())
    {
      if (trigger.isActive(caller))
      {
        return true;
      }
    }
    
    for (VariableTrigger trigger : copyVariableTriggers())
    {
      if (trigger.isActive(caller))
      {
        return true;
      }
      
      for (Map.Entry<ServerContext, VariableTriggerStatus> entry : copyStatuses(trigger))
      {
        if (entry.getValue().isFlapping())
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  private boolean isEnabled()
  {
    // Any failure to read childInfo counts as disabled, so trigger startup is skipped instead of
    // failing.
    try
    {
      Alert alert = getAlert();
      return alert != null && alert.isEnabled();
    }
    catch (Exception ex)
    {
      return false;
    }
  }
  
  private boolean isNotifyOwner() throws ContextException
  {
    // A ContextException from reading the variable propagates to raiseAlert before any
    // notification is fired.
    return getVariable("notifications", getContextManager().getCallerController()).rec().getBoolean("notifyOwner");
  }
  
  private String evaluateMessage(AlertTrigger trigger, Alert alert, String context, DataTable data)
  {
    // The trigger's own non-empty message wins; otherwise the alert's message is used. A null
    // alert gives no expression.
    String expression = trigger.getMessage() != null && trigger.getMessage().length() > 0 ? trigger.getMessage() : alert != null ? alert.getMessage() : null;
    
    if (expression == null || expression.length() == 0)
    {
      // Without an expression, the alert's non-empty description is used, otherwise the context
      // name.
      return alert != null && alert.getDescription() != null && alert.getDescription().length() > 0 ? alert.getDescription() : getName();
    }
    
    try
    {
      // The source context is resolved with the owner's rights, and the event or variable data is
      // passed to the evaluator.
      ServerContext con = Server.getContextManager().get(context, getCallerController());
      Evaluator evaluator = new Evaluator(Server.getContextManager(), con, data, getCallerController());
      Object result = evaluator.evaluate(new Expression(expression));
      return result != null ? result.toString() : null;
    }
    catch (Exception ex)
    {
      Log.ALERTS.warn("Error evaluating message of alert '" + getPath() + "': " + ex.getMessage(), ex);
      // If evaluation fails, the raw expression text becomes the message, so the alert is still
      // raised.
      return expression;
    }
  }
  
  private void mail(Event alertEvent, final String message, final String cause) throws ContextException
  {
    DataRecord notifications = getVariable("notifications", getContextManager().getCallerController()).rec();
    
    final List<String> recipients = new ArrayList<String>();
    
    if (notifications.getBoolean("mailToOwner"))
    {
      User owner = getOwner();
      if (owner != null && owner.getEmail() != null && owner.getEmail().length() > 0)
      {
        recipients.add(owner.getEmail());
      }
    }
    
    String others = notifications.getString("mailRecipients");
    if (others != null)
    {
      // The list is split on runs of commas, semicolons and whitespace, so "first, second;third"
      // gives three recipients. The empty element from a leading separator is dropped by the
      // length check.
      for (String address : others.split("[,;\\s]+"))
      {
        if (address.length() > 0)
        {
          recipients.add(address);
        }
      }
    }
    
    if (recipients.isEmpty())
    {
      return;
    }
    
    // With no mail manager, or with sending disabled, a warning event is fired on this context and
    // no mail is queued.
    if (Server.getMailManager() == null || !Server.getConfig().isMailSendingEnabled())
    {
      EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("alMailSendingDisabled"));
      return;
    }
    
    final String subject = Cres.get().getString("alert") + ": " + toString();
    // The body is the message, a blank line, the cause and then the event's creation time.
    final String body = message + "\n\n" + cause + "\n" + alertEvent.getCreationtime();
    
    // Sending runs on the shared executor. One unparsable recipient ends the task before send, so
    // nobody is mailed for that alert. Failures are only logged.
    getExecutor().execute(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          List<javax.mail.internet.InternetAddress> addresses = new ArrayList<javax.mail.internet.InternetAddress>();
          for (String recipient : recipients)
          {
            addresses.add(new javax.mail.internet.InternetAddress(recipient));
          }
          Server.getMailManager().send(addresses, subject, body, null);
        }
        catch (Exception ex)
        {
          Log.ALERTS.warn("Error mailing alert '" + getPath() + "': " + ex.getMessage(), ex);
        }
      }
    });
  }
  
  /**
   * Event triggers are fully rebuilt, while variable triggers are reconciled so that unchanged
   * ones keep their state.
   */
  private void restartTriggers() throws ContextException
  {
    if (!isStarted())
    {
      return;
    }
    
    stopEventTriggers();
    if (isEnabled())
    {
      startEventTriggers();
    }
    startVariableTriggers(isEnabled());
    updateStatus();
  }
  
  /**
   * When the alert is disabled, nothing is started, but the status is still set to disabled.
   */
  private void startTriggers() throws ContextException
  {
    if (isEnabled())
    {
      startEventTriggers();
      startVariableTriggers(true);
    }
    updateStatus();
  }
  
  private void stopTriggers()
  {
    stopEventTriggers();
    // Stopping is reconciling with an empty wanted list, which cancels and clears every running
    // variable trigger.
    startVariableTriggers(false);
  }
  
  private void startEventTriggers() throws ContextException
  {
    DataTable table = getVariable("eventTriggers", getContextManager().getCallerController());
    
    ContextManager cm = Server.getContextManager();
    
    for (DataRecord rec : table)
    {
      EventTrigger trigger = new EventTrigger(rec);
      
      // Records without a mask or an event name are skipped without any message.
      if (trigger.getMask() == null || trigger.getMask().length() == 0 || trigger.getEvent() == null || trigger.getEvent().length() == 0)
      {
        continue;
      }
      
      // An empty expression gives a null filter for the direct listener.
      DataTableFilter filter = createFilter(trigger.getExpression());
      DirectEventListener direct = new DirectEventListener(this, trigger, filter);
      trigger.setDirectListener(direct);
      // The direct listener receives the trigger's event. When activation is supported, a second
      // listener receives the correlated event through a filter built from the correlator.
      cm.addMaskEventListener(trigger.getMask(), trigger.getEvent(), direct);
      
      if (trigger.isActivationSupported())
      {
        CorrelatedEventListener correlated = new CorrelatedEventListener(this, trigger, createFilter(trigger.getCorrelator()));
        trigger.setCorrelatedListener(correlated);
        cm.addMaskEventListener(trigger.getMask(), trigger.getCorrelated(), correlated);
      }
      
      // Each trigger is listed right after it is registered. If a later registration throws, the
      // earlier triggers are already listed, so stopEventTriggers can still remove them.
      synchronized (eventTriggers)
      {
        eventTriggers.add(trigger);
      }
    }
  }
  
  private void stopEventTriggers()
  {
    ContextManager cm = Server.getContextManager();
    
    for (EventTrigger trigger : copyEventTriggers())
    {
      if (trigger.getDirectListener() != null)
      {
        // Each listener is removed with the same mask and event it was registered with.
        cm.removeMaskEventListener(trigger.getMask(), trigger.getEvent(), trigger.getDirectListener());
      }
      if (trigger.getCorrelatedListener() != null)
      {
        cm.removeMaskEventListener(trigger.getMask(), trigger.getCorrelated(), trigger.getCorrelatedListener());
      }
      trigger.clear();
    }
    
    synchronized (eventTriggers)
    {
      eventTriggers.clear();
    }
  }
  
  /**
   * Brings the running variable triggers in line with the "variableTriggers" variable (or stops
   * them all). A trigger whose settings did not change keeps running with its state.
   */
  private void startVariableTriggers(boolean run)
  {
    // If the table cannot be read, the error is logged and wanted stays empty, so every running
    // trigger is stopped.
    List<VariableTrigger> wanted = new LinkedList<VariableTrigger>();
    
    if (run)
    {
      try
      {
        for (DataRecord rec : getVariable("variableTriggers", getContextManager().getCallerController()))
        {
          wanted.add(new VariableTrigger(rec));
        }
      }
      catch (ContextException ex)
      {
        Log.ALERTS.error("Error reading variable triggers of alert '" + getPath() + "'", ex);
      }
    }
    
    synchronized (variableTriggers)
    {
      // The running triggers are copied and the list is refilled inside the same lock, so
      // copyVariableTriggers never sees a half-built list.
      List<VariableTrigger> running = new LinkedList<VariableTrigger>(variableTriggers);
      variableTriggers.clear();
      
      for (VariableTrigger trigger : wanted)
      {
        // indexOf uses VariableTrigger.equals. A matching running instance is kept with its timer
        // and statuses, and the freshly built one is discarded. If two wanted records are equal,
        // the first takes the running instance and the second is scheduled as a new trigger.
        int index = running.indexOf(trigger);
        
        if (index != -1)
        {
          variableTriggers.add(running.remove(index));
          continue;
        }
        
        // Only new triggers are checked for a mask and an expression; kept ones were already
        // checked when they were scheduled.
        if (trigger.getMask() == null || trigger.getMask().length() == 0 || trigger.getExpression() == null || trigger.getExpression().length() == 0)
        {
          continue;
        }
        
        // The period is floored at 1 ms, so a period of 0 becomes 1. The first check runs one
        // period after scheduling, and later checks run one period after the previous one ends.
        long period = Math.max(trigger.getPeriod(), 1);
        trigger.setTimerTask(getExecutor().scheduleWithFixedDelay(new VariableTriggerTimerTask(this, trigger), period, period, TimeUnit.MILLISECONDS));
        variableTriggers.add(trigger);
      }
      
      // Triggers still left in running are no longer wanted. cancel(false) lets a check that is
      // already running finish, and their statuses are cleared.
      for (VariableTrigger trigger : running)
      {
        if (trigger.getTimerTask() != null)
        {
          trigger.getTimerTask().cancel(false);
        }
        for (Map.Entry<ServerContext, VariableTriggerStatus> entry : copyStatuses(trigger))
        {
          entry.getValue().clear();
        }
      }
    }
  }
  
  private static DataTableFilter createFilter(String expression)
  {
    // A null or empty expression gives a null filter.
    return expression != null && expression.length() > 0 ? new DataTableFilter(new Expression(expression)) : null;
  }
  
  private List<EventTrigger> copyEventTriggers()
  {
    synchronized (eventTriggers)
    {
      return new ArrayList<EventTrigger>(eventTriggers);
    }
  }
  
  private List<VariableTrigger> copyVariableTriggers()
  {
    synchronized (variableTriggers)
    {
      return new ArrayList<VariableTrigger>(variableTriggers);
    }
  }
  
  /**
   * A snapshot of the trigger's statuses; the timer task may change them meanwhile.
   */
  private static List<Map.Entry<ServerContext, VariableTriggerStatus>> copyStatuses(VariableTrigger trigger)
  {
    // The copy is retried when the map changes during iteration. After 11 failed attempts (i from
    // 0 to 10) an empty list is returned. Entries with a null context are skipped, and the status
    // objects themselves are shared, not copied.
    for (int i = 0;; i++)
    {
      try
      {
        List<Map.Entry<ServerContext, VariableTriggerStatus>> res = new ArrayList<Map.Entry<ServerContext, VariableTriggerStatus>>();
        for (Map.Entry<ServerContext, VariableTriggerStatus> entry : trigger.getStatuses().entrySet())
        {
          if (entry.getKey() != null)
          {
            res.add(new java.util.AbstractMap.SimpleEntry<ServerContext, VariableTriggerStatus>(entry.getKey(), entry.getValue()));
          }
        }
        return res;
      }
      catch (ConcurrentModificationException ex)
      {
        if (i >= 10)
        {
          return new ArrayList<Map.Entry<ServerContext, VariableTriggerStatus>>();
        }
      }
    }
  }
  
  /**
   * Only BaseServerContext keeps an active-alert list; for other contexts this call and the one
   * below do nothing.
   */
  static void registerActiveAlert(ServerContext context, Event alert)
  {
    if (context instanceof BaseServerContext)
    {
      ((BaseServerContext) context).alertActivated(alert, ACTIVE_ALERT_TYPE_ACTIVE);
    }
  }
  
  static void unregisterActiveAlert(ServerContext context, Event alert)
  {
    if (context instanceof BaseServerContext)
    {
      ((BaseServerContext) context).alertDeactivated(alert);
    }
  }
}

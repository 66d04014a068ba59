/*
 * Exposes a remote WMI endpoint as a device service. connect builds a WmiProxy from the settings
 * record and stores it in wmiProxy. Every remote operation uses that proxy after ensureConnection.
 * disconnect, and handleException on an I/O cause, clear it. WMI classes become assets, leaf
 * assets become table variables and function groups, and saved WQL queries become read-only
 * variables. Class tables are written back as ChangeSets computed by changeFinder. Event queries
 * feed pollersManager, whose results are fired into wmiEventContext. The usual order is
 * readAssets, then readVariableDefinitionsWithHandlers and readFunctionDefinitions with the chosen
 * assets, then reads, writes and function calls.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethod;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemProperty;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemSet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEvent;
import com.renretec.linkserver.plugin.device.wmi.events.WmiEventPollerManager;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeFinder;
import com.renretec.linkserver.plugin.device.wmi.utilities.ChangeSet;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.JIVariant;

/**
 * Routes each framework call by variable or function group: the result group, the events variable,
 * GROUP_REQUESTS and GROUP_CLASSES for variables, and groups starting with remote|WMI| for
 * functions.
 */
public class WmiService extends ServiceWithStatus {
  
  /**
   * Name of the device variable holding saved WQL queries; both findRequestRecord and
   * addWqlRequestVariableDefinitionsTo read it through getRequestsTable.
   */
  public static final String V_QUERIES = "queries";
  public static final String VF_QUERIES_NAME = "name";
  public static final String VF_QUERIES_DESCRIPTION = "description";
  public static final String VF_QUERIES_EXPRESSIONS = "expressions";
  public static final String VF_QUERIES_QUERY = "query";
  /**
   * Not final; it is assigned once in the static block below, before
   * createQueriesVariableDefinition can use it.
   */
  public static TableFormat VFT_QUERIES;

  public static final String V_EVENT_QUERIES = "eventQueries";
  
  public static final  String GROUP_REQUESTS = ContextUtils.createGroup("remote", "WQL Requests");
  public static final  String GROUP_CLASSES = ContextUtils.createGroup("remote", "WMI Classes");
  public static final  String GROUP_EVENT_REQUESTS = ContextUtils.createGroup("remote", "WQL Event Requests");

  public static final String EVENT_VARIABLE_FIELD_REQUEST = "requestName";
  public static final String EVENT_VARIABLE_FIELD_RESULT = "result";

  public static final String VF_RESULT_SUCCESSFUL = "successful";
  public static final String VF_RESULT_ERROR = "error";
  
  private static final String WMI_FUNCTION_PREFIX = "WMI";

  /**
   * Class names whose assets start out enabled; createAssetDefinitionForClassNamed checks
   * membership, so every other discovered class starts disabled until a user enables it.
   */
  public static final Set<String> ENABLED_BY_DEFAULT_ASSETS = new HashSet() {
    {
      add("Win32_Process");
      add("Win32_LogicalDisk");
      add("Win32_PerfFormattedData_PerfOS_Memory");
      add("Win32_PerfFormattedData_Counters_ProcessorInformation");
      add("Win32_PerfFormattedData_PerfProc_Process");
      add("Win32_Service");
    }
  };

  /**
   * Shared template for the object path column; addPathFieldTo works on a clone so this instance
   * is never marked as a key field.
   */
  public static final FieldFormat<Object> FF_PATH = FieldFormat.create("path", 'S', Lres.get().getString("objectPath")).setReadonly(true);

  static {
    VFT_QUERIES = new TableFormat(true) {
      {
        // Row name, checked for length and syntax; readVariableValue later matches variable names
        // against this value to find the query to run.
        addField(FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + ">").addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR).
                addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));
        // Description text limited by LimitsValidator to between 1 and 200, plus a syntax check.
        addField(FieldFormat.create("<description><S><D=" + Cres.get().getString("description") + ">").addValidator(new LimitsValidator(new Integer(1), new Integer(200))).
                addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR));
        // When this flag is true, extractRequestFrom evaluates the query column as an expression
        // instead of sending it as written.
        addField("<expressions><B><D=" + Lres.get().getString("expressions") + "><H=" + Lres.get().getString("expressionsHelp") + ">");
        addField("<query><S><D=" + Lres.get().getString("readQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
      }
    };
  }

  /**
   * Queries variable is readable and writable, but writes need manager permissions;
   * setupDeviceContext registers it on the device context.
   */
  public static VariableDefinition createQueriesVariableDefinition() {
    VariableDefinition variableDefinition = new VariableDefinition(V_QUERIES, VFT_QUERIES, true, true, Lres.get().getString("queries"), "access");
    variableDefinition.setIconId("st_queries");
    variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return variableDefinition;
  }

  /**
   * Status table limited to exactly one row (minimum 1, maximum 1); getResultValue fills it from
   * isOnline and the outage reason.
   */
  public static TableFormat VFT_RESULT = new TableFormat(1, 1) {
    {
      addField(CommonFieldFormat.FF_SUCCESSFUL);
      addField("<" + VF_RESULT_ERROR + "><S><F=M><D=" + Cres.get().getString(VF_RESULT_ERROR) + ">");
      // Row naming: a successful row is shown as the localized ok string, a failed row as its
      // error text.
      setNamingExpression(new Expression("{" + VF_RESULT_SUCCESSFUL + "} ? '" + Cres.get().getString("ok") + "' : {" + VF_RESULT_ERROR + "}"));
    }
  };

  /**
   * Read-only status variable; readVariableDefinitionsWithHandlers offers it only when the service
   * is not alone, and readVariableValue answers it without touching the connection.
   */
  public static final VariableDefinition RESULT_VARIABLE_DEFINITION = new VariableDefinition("wmi", VFT_RESULT, true, false, Lres.get().getString("wmiResult"), "remote") {
  };

  /**
   * Event query rows have the same four columns as VFT_QUERIES; updatePollers passes the whole
   * table to the poller manager.
   */
  public static TableFormat VFT_EVENT_QUERIES = new TableFormat(true) {
    {
      addField(FieldFormat.create("<name><S><D=" + Cres.get().getString("name") + ">").addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR).
              addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR));
      addField(FieldFormat.create("<description><S><D=" + Cres.get().getString("description") + ">").addValidator(new LimitsValidator(new Integer(1), new Integer(200))).
              addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR));
      addField("<expressions><B><D=" + Lres.get().getString("expressions") + "><H=" + Lres.get().getString("expressionsHelp") + ">");
      addField("<query><S><D=" + Lres.get().getString("readQuery") + "><E=" + "text" + "><O=" + "sql" + ">");
    }
  };

  public static VariableDefinition createEventQueriesVariableDefinition() {
    VariableDefinition variableDefinition = new VariableDefinition(V_EVENT_QUERIES, VFT_EVENT_QUERIES, true, true, Lres.get().getString("eventQueries"), "access");
    variableDefinition.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    return variableDefinition;
  }

  /**
   * One row per event query that produced a poll result: the query name and a localized summary
   * holding the event count.
   */
  public static final TableFormat EVENTS_VARIABLE_FORMAT = new TableFormat() {
    {
      addField(FieldFormat.create(EVENT_VARIABLE_FIELD_REQUEST, 'S', Lres.get().getString("eventsVariableRequestName")));
      addField(FieldFormat.create(EVENT_VARIABLE_FIELD_RESULT, 'S', Lres.get().getString("eventsVariableRequestResult")));
    }
  };

  /**
   * Read-only variable; reading it triggers a poll through readPollingResults instead of a WQL
   * query.
   */
  public static final VariableDefinition EVENTS_VARIABLE_DEFINITION = new VariableDefinition("wmiEvents", EVENTS_VARIABLE_FORMAT, true, false, Lres.get().getString("wmiEventsPollingVariable"), GROUP_EVENT_REQUESTS);
  public static final String FIELD_PATH = "path";
  /**
   * Live connection; null before connect and after disconnect, and shared by every read, write,
   * poll and method call.
   */
  private WmiProxy wmiProxy;
  private WmiEventPollerManager pollersManager;
  private Context wmiEventContext;
  private Evaluator queryTextEvaluator;
  private ChangeFinder changeFinder;
  private WmiProxyFactory proxyFactory;

  /**
   * Wiring order: default proxy factory, change finder, device context setup (evaluator and
   * variable definitions), event context, then poller manager; tests or callers may replace the
   * factory with setProxyFactory before connect.
   */
  public WmiService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAlone) {
    super(aDeviceContext, aServiceDefinition, isAlone);
    setProxyFactory(new WmiProxyFactory() {
      @Override
      public WmiProxy create(String address, String domain, String username, String password, String namespace, Integer timeout) {
        // The boxed timeout is unboxed here, so a null timeout raises a NullPointerException.
        return new WmiProxy(address, domain, username, password, namespace, timeout.intValue());
      }
    });
    changeFinder = new ChangeFinder();
    setupDeviceContext();
    setEventContext(getDeviceContext());
    setPollersManager(new WmiEventPollerManager());
  }
  
  protected void innerStartSynchronization() {
    Logger.getLogger("ag.device.wmi").debug("=====   WMI Sync started for " + getAddress() + " in context " + getDeviceContextAsString());
  }
  
  public void innerFinishSynchronization() {
    Logger.getLogger("ag.device.wmi").debug("=====   WMI Sync finished for " + getAddress() + " in context " + getDeviceContextAsString());
  }
  
  @Override
  public void connect() throws DeviceException {
    super.connect();

    DataRecord connectionProperties = null;
    try {
      // If the settings cannot be extracted the failure is reported and rethrown as a
      // DeviceException, so connectionProperties is never used while null.
      connectionProperties = getConnectionPropertiesRecord();
    } catch (ContextRuntimeException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToConnect"), Lres.get().getString("errorExtractingConnectionParameters")), ex);
      throw new DeviceException(ex.getMessage(), ex);
    }

    String address = getAddress();
    String domain = connectionProperties.getString("domain");
    String username = connectionProperties.getString("username");
    String password = connectionProperties.getString("password");
    String namespace = connectionProperties.getString("namespace");
    // The stored long is narrowed to int, so a value above Integer.MAX_VALUE wraps: 3000000000
    // becomes -1294967296.
    Integer timeout = connectionProperties.getLong("timeout").intValue();

    try {
      // setAndConnectProxy stores the new proxy before connecting it, so after a WmiException
      // wmiProxy still refers to this unconnected proxy.
      setAndConnectProxy(proxyFactory.create(address, domain, username, password, namespace, timeout));
    } catch (WmiException ex) {
      String message = MessageFormat.format(Lres.get().getString("unableToConnect"), Lres.get().getString("errorEstablishingConnection"));
      handleException(message, ex);
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    super.connect();
    
    // A failure while rebuilding event pollers is only reported; the connection itself stays up.
    try {
      updatePollers();
    } catch (Exception ex) {
      handleException(Lres.get().getString("unableToUpdateEvents"), ex);
    }
  }

  @Override
  public void disconnect() {
    try {
      super.disconnect();
      if (getWmiProxy() != null) {
        getWmiProxy().disconnect();
        setWmiProxy(null);
      }
    } catch (Exception ex) {
      handleException(Lres.get().getString("errorDisconnecting"), ex);
    }
  }

  /**
   * Returns an empty list when the service is disabled. Otherwise it ensures a connection and
   * builds either a class hierarchy or a flat list, depending on the assetView setting.
   */
  public List<DeviceAssetDefinition> readAssets() throws DisconnectionException, DeviceException {
    if (!isEnabled())
      return Collections.emptyList();
    
    final String baseErrorMessage = Lres.get().getString("unableToReadAssets");
    
    status.startOperation("Reading assets");
    
    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorEstablishingConnection")), ex);
      throw ex;
    }

    boolean useTreeAssetView;
    try {
      // An assetView value of 1 selects the tree view; any other value selects the flat list.
      useTreeAssetView = getConnectionPropertiesRecord().getInt("assetView").intValue() == 1;
    } catch (ContextRuntimeException ex) {
      String message = MessageFormat.format(baseErrorMessage, Lres.get().getString("errorExtractingConnectionParameters"));
      handleException(message, ex);
      throw new DeviceException(message, ex);
    }

    try {
      if (useTreeAssetView)
        return buildTreeViewAssets();
      return buildFlatViewAssets();
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseErrorMessage, Lres.get().getString("errorBuildingAssets"));
      handleException(message, ex);
      // handleForAndRethrowWithMessage is expected to throw; the following return null is reached
      // only if it returns normally.
      ex.handleForAndRethrowWithMessage(this, message);
      return null;
    }
  }

  /**
   * With an empty asset list, no class variables are produced; only the status, WQL request and
   * event variables are returned.
   */
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException {
    return readVariableDefinitionsWithHandlers(Collections.EMPTY_LIST);
  }

  /**
   * Only the status variable gets a synchronization handler. Class, WQL request and event
   * variables follow with a null handler, in that order.
   */
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> deviceAssetDefinitions) throws ContextException, DeviceException, DisconnectionException {
    if (!isEnabled())
      return Collections.emptyList();
    
    status.startOperation("Reading variable definitions");

    List<VariableDefinitionWithSynchronizationHandler> variableDefinitionsWithHandlers = new LinkedList<>();

    // The status variable is added before the connection check, but a failed check throws, so the
    // partial list is discarded.
    if (!isAlone()) {
      variableDefinitionsWithHandlers.add(new VariableDefinitionWithSynchronizationHandler(RESULT_VARIABLE_DEFINITION, createSynchronizationHandler()));
    }

    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
      throw ex;
    }

    List<VariableDefinition> variableDefinitions = new LinkedList<>();
    addAssetVariableDefinitionsForTo(deviceAssetDefinitions, variableDefinitions);
    addWqlRequestVariableDefinitionsTo(variableDefinitions);
    addWqlEventRequestVariableDefinitionTo(variableDefinitions);

    for (VariableDefinition each : variableDefinitions) {
      variableDefinitionsWithHandlers.add(new VariableDefinitionWithSynchronizationHandler(each, null));
    }

    return variableDefinitionsWithHandlers;
  }

  /**
   * Builds WMI method definitions for the enabled leaf classes under each group. When the service
   * is not alone, only the group whose id equals the service name is processed: with name "wmi", a
   * group "wmi" is expanded and all others are skipped.
   */
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> groups) throws DisconnectionException {
    if (!isEnabled())
      return Collections.emptyList();
    
    Logger.getLogger("ag.device.wmi").debug("Reading functon definitions for " + groups + " from " + getAddress() + " in context " + getDeviceContextAsString());
    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadFunctionDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
      throw ex;
    }

    List<FunctionDefinition> definitions = new LinkedList<>();
    for (DeviceAssetDefinition eachGroup : groups) {
      if (!isAlone() && !eachGroup.getId().equals(getName()))
        continue;

      createAndAddFunctionDefinitions(definitions, eachGroup);
    }

    return definitions;
  }

  /**
   * Dispatches in a fixed order: the status variable, the events variable, GROUP_REQUESTS,
   * GROUP_CLASSES. A null group or an unmatched group yields null.
   */
  public DataTable readVariableValue(VariableDefinition aVariableDefinition, boolean fallback) throws DeviceException, DisconnectionException {
    if (!isEnabled())
      return null;
    
    String name = aVariableDefinition.getName();

    Logger.getLogger("ag.device.wmi").debug("Reading variable value " + name + " from " + getAddress() + " in context " + getDeviceContextAsString());

    // The status variable is served from local state before startOperation and ensureConnection,
    // so it can be read while the device is offline.
    if (name.equals(getResultVariableName()))
      return getResultValue();

    status.startOperation("Reading value of " + name);

    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      String message = Lres.get().getString("unableToReadValuesDisconnected");
      handleException(message, ex);
      throw ex;
    }

    // Reading the events variable performs a poll, which also fires the collected events into the
    // event context.
    if (name.equals(EVENTS_VARIABLE_DEFINITION.getName()))
      try {
        return readPollingResults();
      } catch (WmiException ex) {
        String message = Lres.get().getString("unableToReceiveWmiEvents");
        handleException(message, ex);
        ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      }

    String group = aVariableDefinition.getGroup();

    if (group == null)
      return null;

    if (group.equals(GROUP_REQUESTS)) {
      // The variable name must match the name column of a saved query row; otherwise the read
      // fails with a DeviceException.
      DataRecord requestRecord = findRequestRecord(name);

      if (requestRecord == null) {
        String message = MessageFormat.format(Lres.get().getString("unableToFindWqlRequest"), name);
        handleException(message);
        throw new DeviceException(message);
      }

      try {
        return executeWql(requestRecord);
      } catch (WmiException ex) {
        String message = MessageFormat.format(Lres.get().getString("unableToExecuteRequest"), name);
        handleException(message, ex);
        ex.handleForAndRethrowWithMessage(this, message);
      } catch (Exception ex) {
        String message = MessageFormat.format(Lres.get().getString("unableToExecuteRequest"), name);
        handleException(message, ex);
        throw new DeviceException(message + ": " + ex.getMessage(), ex);
      }
    }

    if (group.equals(GROUP_CLASSES)) {
      try {
        return fetchClassInstanceVariableValue(aVariableDefinition);
      } catch (WmiException ex) {
        String message = MessageFormat.format(Lres.get().getString("unableToFetchInstance"), name);
        handleException(message, ex);
        ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      }
    }

    return null;
  }

  /**
   * Only class variables are writable; any other group returns false without connecting. The
   * result is true once the detected changes have been applied.
   */
  public boolean writeVariableValue(VariableDefinition aVariableDefinition, DataTable newDataTable, DataTable oldDataTable) throws DeviceException, DisconnectionException {
    if (!isEnabled())
      return false;

    if (aVariableDefinition.getGroup() != null && aVariableDefinition.getGroup().equals(GROUP_CLASSES)) {
      try {
        ensureConnection();
      } catch (DisconnectionException ex) {
        String message = MessageFormat.format(Lres.get().getString("unableToWriteVariableValue"), aVariableDefinition.getDescription() + " (" + aVariableDefinition.getName() + ")", Lres.get().getString("errorEstablishingConnection"));
        handleException(message, ex);
        throw ex;
      }

      // If the caller has no previous value, the current instances are read from WMI so the diff
      // has a baseline.
      if (oldDataTable == null)
        oldDataTable = readVariableValue(aVariableDefinition, true);

      // The finder is shared across writes, so it is reset before each diff to keep earlier
      // changes out of this ChangeSet.
      changeFinder.resetChanges();
      ChangeSet changes = changeFinder.findChangesFromTo(oldDataTable, newDataTable);

      try {
        changes.apply(getWmiProxy());
      } catch (WmiException ex) {
        String message = MessageFormat.format(Lres.get().getString("unableToWriteVariableValue"), aVariableDefinition.getDescription() + " (" + aVariableDefinition.getName() + ")", Lres.get().getString("errorApplyingChanges"));
        handleException(message, ex);
        ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      }

      return true;
    }
    
    return false;
  }

  /**
   * Accepts only groups that begin with the literal remote|WMI|: "remote|WMI|Win32_Service"
   * passes, "remote|Win32_Service" and a null group do not.
   */
  public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
    if (aFunctionDefinition.getGroup() == null)
      return false;
    
    return aFunctionDefinition.getGroup().startsWith("remote|" + WMI_FUNCTION_PREFIX + "|");
  }

  /**
   * Invokes a WMI method. The class is resolved from the function group, input arguments are taken
   * from the parameter record in in-parameter order, out-parameter placeholders are appended, and
   * the returned variants are mapped back onto the out-parameter object.
   */
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException, DisconnectionException {
    final String baseMessage = Lres.get().getString("unableToExecuteMethod");

    String methodName = aFunctionDefinition.getName();
    // Only the first parameter record is used.
    DataRecord parametersRecord = parametersDataTable.rec();
    // Group "remote|WMI|Win32_Service" loses "remote|" here to give "WMI|Win32_Service", and when
    // not alone loses "WMI|" next to give "Win32_Service"; in alone mode only "remote|" is
    // stripped.
    String className = aFunctionDefinition.getGroup().replace("remote|", "");
    if (!isAlone)
      className = className.replace(WMI_FUNCTION_PREFIX + "|", "");
    
    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      handleException(MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("errorEstablishingConnection")), ex);
      throw ex;
    }

    SWbemObject wmiClass;
    try {
      wmiClass = getWmiProxy().requestClass(className);
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("classNotFound"));
      handleException(message, ex);
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    SWbemMethod method;
    try {
      method = wmiClass.getMethod(methodName);
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("methodNotFound"));
      handleException(message, ex);
      // The explicit throw after the rethrow helper keeps method definitely assigned for the
      // compiler and still fails if the helper returns.
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    WmiObject inParameters;
    try {
      inParameters = method.getInParameters();
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("inputParametersProblem"));
      handleException(message, ex);
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    WmiObject outParameters;
    try {
      outParameters = method.getOutParameters();
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("outputParametersProblem"));
      handleException(message, ex);
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    // A blank or missing path falls back to the class path, so the method is called on the class
    // itself. If that lookup fails it is only logged, and the blank path is passed on.
    String path = parametersRecord.getString(FIELD_PATH);
    if (path == null || path.isEmpty())
      try {
        path = wmiClass.getPathString();
      } catch (WmiException ex) {
        Logger.getLogger("ag.device.wmi").warn("Exception while obtaining class path for  " + className, ex);
      }

    Object[] allParameters;
    try {
      SWbemSet<SWbemProperty> outProperties = outParameters.getProperties();
      // The first out property gets no placeholder: with 3 out properties, 2 slots follow the
      // inputs, taken from list positions 1 and 2.
      int outParametersSize = outProperties != null ? outProperties.getCount() - 1 : 0;
      SWbemSet<SWbemProperty> inProperties = inParameters.getProperties();
      int inParametersSize = inProperties != null ? inProperties.getCount() : 0;
      allParameters = new Object[inParametersSize + outParametersSize];

      for (int i = 0; i < inParametersSize; i++) {
        if (inProperties != null) {
          String fieldName = inProperties.asList().get(i).getName();
          FieldFormat format = parametersRecord.getFormat(fieldName);
          Object value = parametersRecord.getValue(fieldName);
          // Unsigned integer fields arrive as Long and are narrowed to Integer, so 4294967295
          // becomes -1 in the call.
          if (SWbemProperty.isUIntField(format))
            value = new Integer(((Long)value).intValue());
          allParameters[i] = value;
        }
      }
      
      if (outProperties != null) {
        List<SWbemProperty> outPropertiesList = outProperties.asList();
        for (int i = 0; i < outParametersSize; i++) {
          SWbemProperty outProperty = outPropertiesList.get(i + 1);
          // Array-valued outputs get a variant array placeholder; scalar outputs get an
          // out-parameter variant of the property's Java type.
          allParameters[inParametersSize + i] = outProperty.isArray() ? JIVariant.VARIANTARRAY() : JIVariant.OUTPARAMforType(outProperty.getJavaClass(), false);
        }
      }
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("buildingParametersProblem"));
      handleException(message, ex);
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    WmiVariant[] result;
    try {
      result = getWmiProxy().executeMethod(path, methodName, allParameters);
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("executionError"));
      handleException(message, ex);
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }

    try {
      // A null result from the proxy makes the whole function return null, with no output table.
      if (result == null)
        return null;

      // Out properties, ordered by their id qualifier, are filled from the end of the result
      // array. With 4 results and 2 properties, property 0 takes result[3] and property 1 takes
      // result[2]. The result must have at least as many entries as there are properties.
      List<SWbemProperty> outParameterProperties = outParameters.propertiesOrderedByIdQualifier();
      for (int i = 0; i < outParameterProperties.size(); i++) {
        SWbemProperty eachProperty = outParameterProperties.get(i);
        eachProperty.setValue(result[result.length - i - 1]);
      }

      return outParameters.asDataTable(getWmiProxy());
    } catch (WmiException ex) {
      String message = MessageFormat.format(baseMessage, methodName, className, Lres.get().getString("resultHandlingError"));
      handleException(message, ex);
      ex.handleForAndRethrowWithMessage(this, message + ": " + ex.getMessage());
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }
  }

  @Override
  public void accessSettingUpdated(String nameString) {
    if (nameString.equals(V_EVENT_QUERIES))
      try {
        updatePollers();
      } catch (Exception ex) {
        handleException(Lres.get().getString("unableToUpdateEvents"), ex);
      }

    if (nameString.equals(getServiceVariableName()))
      disconnect();

    super.accessSettingUpdated(nameString);
  }

  public boolean hasConnection() {
    // True only when a proxy exists and reports itself connected.
    return wmiProxy != null && wmiProxy.isConnected();
  }

  /**
   * Rereads the event queries variable through the device's caller controller and hands it to the
   * poller manager, together with the current proxy and the query evaluator.
   */
  private void updatePollers() throws ContextException, SyntaxErrorException, EvaluationException, WmiException {
    DataTable queries = getDeviceContext().getVariable(V_EVENT_QUERIES, getDeviceContext().getContextManager().getCallerController());
    pollersManager.update(queries, getWmiProxy(), queryTextEvaluator);
  }

  /**
   * The proxy is stored before connect is called, so getWmiProxy inside connect-time code already
   * sees it.
   */
  public void setAndConnectProxy(WmiProxy aWmiProxy) throws WmiException {
    setWmiProxy(aWmiProxy);
    getWmiProxy().connect();
  }

  private DataRecord getConnectionPropertiesRecord() throws ContextRuntimeException {
    return getConnectionProperties(getServiceVariableName()).rec();
  }

  public void setWmiProxy(WmiProxy aWmiProxy) {
    wmiProxy = aWmiProxy;
  }

  public WmiProxy getWmiProxy() {
    return wmiProxy;
  }

  public String getEnabledFieldName() {
    return "enabled";
  }

  public String getServiceVariableName() {
    // Assumes the service definition is a WmiServiceDefinition; any other type raises a
    // ClassCastException.
    return ((WmiServiceDefinition) definition).getSettingsVariableName();
  }

  /**
   * Inserts a key column for the object path at position 0, ahead of the class's own properties,
   * so rows can be matched to instances.
   */
  public static void addPathFieldTo(TableFormat format) {
    FieldFormat<Object> pathFF = FF_PATH.clone();
    pathFF.setKeyField(true);
    format.addField(pathFF, 0);
  }

  /**
   * Walks the asset tree depth first. A disabled asset is skipped together with its whole subtree.
   * Only leaf assets produce a variable, and parents are handled through recursion into their
   * children.
   */
  private void addAssetVariableDefinitionsForTo(List<DeviceAssetDefinition> deviceAssetDefinitions, List<VariableDefinition> variableDefinitions) throws DisconnectionException {
    for (DeviceAssetDefinition eachAsset : deviceAssetDefinitions) {
      if (!eachAsset.isEnabled())
        continue;
      
      if (eachAsset.getChildren().isEmpty()) {
        Logger.getLogger("ag.device.wmi").debug("Creating variable definitions for " + eachAsset.getId() + " in " + getDeviceContextAsString());

        String className = eachAsset.getId();
        try {
          VariableDefinition vd = createVariableDefinitionForClass(className);
          if (vd == null)
            continue;
          
          variableDefinitions.add(vd);
        } catch (WmiException ex) {
          Logger.getLogger("ag.device.wmi").warn("Unable to create variable definition for class " + className + " in " + getDeviceContextAsString(), ex);
          if (ex.isCausedByIOException() && !hasConnection())
            throw new DisconnectionException(ex);
        }
      }
      addAssetVariableDefinitionsForTo(eachAsset.getChildren(), variableDefinitions);
    }
  }

  /**
   * Returns null with a warning when there is no proxy; buildTableFormat then turns that null into
   * a WmiException.
   */
  private SWbemObject fetchWmiClass(String className) throws WmiException {
    if (getWmiProxy() == null) {
      Logger.getLogger("ag.device.wmi").warn("WMI proxy is null while fetching WMI class " + className);
      return null;
    }
    
    SWbemObject wmiClass = getWmiProxy().requestClass(className);
    if (wmiClass == null)
      return null;
    
    return wmiClass;
  }

  public VariableDefinition createVariableDefinitionForClass(String classNameString) throws WmiException {
    return createVariableDefinitionFor(fetchWmiClass(classNameString), classNameString);
  }

  /**
   * The class name serves as both variable name and description. The GROUP_CLASSES group routes
   * reads to fetchClassInstanceVariableValue and writes to the change-set path.
   */
  private VariableDefinition createVariableDefinitionFor(WmiObject classObject, String className) throws WmiException {
    String name = className;
    String description = className;
    boolean canRead = true;
    boolean canWrite = true;
    TableFormat format = buildTableFormat(classObject, true);
    return new VariableDefinition(name, format, canRead, canWrite, description, GROUP_CLASSES);
  }
  
  /**
   * Builds the column layout from the WMI object's properties through the proxy; class variables
   * add the key path column, ad hoc WQL results do not.
   */
  private TableFormat buildTableFormat(WmiObject aWmiObject, boolean addPathField) throws WmiException {
    if (aWmiObject == null)
      throw new WmiException("Unable to build table format for null WMI object");
    
    TableFormat format = aWmiObject.buildTableFormat(getWmiProxy());
    if (addPathField)
      addPathFieldTo(format);
    return format;
  }

  /**
   * Each saved query row becomes a read-only variable named by its name column, with a null format
   * because the columns depend on the query result. If the queries variable cannot be read, none
   * are added.
   */
  private void addWqlRequestVariableDefinitionsTo(List<VariableDefinition> variableDefinitions) {
    DataTable requestTable = null;
    try {
      requestTable = getRequestsTable(V_QUERIES);
    } catch (ContextException ex) {
      Logger.getLogger("ag.device.wmi").warn("Unable to get queries value while building variable definitons");
      return;
    }

    for (DataRecord eachRequestRecord : requestTable) {
      String requestName = eachRequestRecord.getString(VF_QUERIES_NAME);
      String requestDescription = eachRequestRecord.getString(VF_QUERIES_DESCRIPTION);
      variableDefinitions.add(new VariableDefinition(requestName, null, true, false, requestDescription, GROUP_REQUESTS));
    }
  }
  
  private void addWqlEventRequestVariableDefinitionTo(List<VariableDefinition> variableDefinitions) {
    variableDefinitions.add(EVENTS_VARIABLE_DEFINITION);
  }

  /**
   * Polls every event query once. Each event is fired into the event context under its query name,
   * and one summary row per query is recorded. For example, 3 events for query "x" give three fire
   * calls and one row "x".
   */
  protected DataTable readPollingResults() throws WmiException {
    Map<String, List<WmiEvent>> pollResults = pollersManager.poll(getWmiProxy());

    DataTable resultsTable = new DataTable(EVENTS_VARIABLE_FORMAT);
    for (Map.Entry<String, List<WmiEvent>> eachResult : pollResults.entrySet()) {
      for (WmiEvent eachEvent : eachResult.getValue()) {
        eachEvent.fireIn(getWmiEventContext(), eachResult.getKey());
      }
      resultsTable.addRecord(eachResult.getKey(), MessageFormat.format(Lres.get().getString("eventsPollingResult"), eachResult.getValue().size()));
    }

    return resultsTable;
  }

  public void setPollersManager(WmiEventPollerManager aPollersManager) {
    pollersManager = aPollersManager;
  }

  public void setEventContext(Context aContext) {
    wmiEventContext = aContext;
  }

  public Context getWmiEventContext() {
    return wmiEventContext;
  }

  public void setQueryTextEvaluator(Evaluator anEvaluator) {
    queryTextEvaluator = anEvaluator;
  }

  public Evaluator getQueryTextEvaluator() {
    return queryTextEvaluator;
  }

  /**
   * Lists every class returned by the meta_class query as a top-level asset; objects whose class
   * name cannot be read are logged and skipped.
   */
  private List<DeviceAssetDefinition> buildFlatViewAssets() throws WmiException {
    List<DeviceAssetDefinition> assets = new LinkedList<>();
    List<SWbemObject> swbemObjects = getWmiProxy().executeQuery("SELECT * FROM meta_class");

    for (WmiObject each : swbemObjects) {
      try {
        String className = each.getClassName();
        assets.add(createAssetDefinitionForClassNamed(className));
      } catch (WmiException ex) {
        Logger.getLogger("ag.device.wmi").warn("Unable to get class name for object " + each.getPathStringSafely(), ex);
      }
    }

    return assets;
  }

  /**
   * Starts from the root classes and recurses through subclasses to build nested assets.
   */
  private List<DeviceAssetDefinition> buildTreeViewAssets() throws WmiException {
    List<SWbemObject> swbemObjects = getWmiProxy().requestRootClasses();
    List<DeviceAssetDefinition> assets = new LinkedList<>();
    buildAssets(swbemObjects, assets);
    return assets;
  }

  private void buildAssets(List<SWbemObject> swbemObjects, List<DeviceAssetDefinition> deviceAssetsDefinitions) throws WmiException {
    for (WmiObject each : swbemObjects) {
      String className = each.getClassName();
      DeviceAssetDefinition asset = createAssetDefinitionForClassNamed(className);
      deviceAssetsDefinitions.add(asset);

      List<SWbemObject> subclasses = getWmiProxy().requestSubclassesOf(className);
      if (subclasses.isEmpty())
        continue;

      // A class with subclasses also gets a child asset of its own name. Only leaves produce
      // variables and functions, so this keeps the parent class's own instances selectable. For
      // Win32_Process with subclass X, the children become [Win32_Process, X].
      asset.getChildren().add(createAssetDefinitionForClassNamed(className));

      buildAssets(subclasses, asset.getChildren());
    }
  }

  private DeviceAssetDefinition createAssetDefinitionForClassNamed(String className) {
    DeviceAssetDefinition asset = new DeviceAssetDefinition(className, className);
    asset.setEnabled(isClassEnabledByDefault(className));
    return asset;
  }

  private boolean isClassEnabledByDefault(String classNameString) {
    return ENABLED_BY_DEFAULT_ASSETS.contains(classNameString);
  }

  /**
   * Returns null when the class no longer exists. Otherwise it builds one row per instance in the
   * variable's declared format.
   */
  public DataTable fetchClassInstanceVariableValue(VariableDefinition aVariableDefinition) throws WmiException {
    String className = aVariableDefinition.getName();
    if (getWmiProxy().requestClassOrNull(className) == null)
      return null;

    List<SWbemObject> instances = getWmiProxy().requestAllInstancesOf(className);
    DataTable table = new DataTable(aVariableDefinition.getFormat());
    for (WmiObject each : instances) {
      each.addTo(table);
    }

    makeUnresizable(table);

    return table;
  }

  /**
   * Sets the unresizable flag on a clone of the format and installs the clone on this table only,
   * leaving the definition's format untouched.
   */
  private void makeUnresizable(DataTable table) {
    TableFormat format = table.getFormat().clone();
    format.setUnresizable(true);
    table.setFormat(format);
  }

  /**
   * Returns the first saved query row whose name equals the requested name, or null if none
   * matches or the queries variable cannot be read.
   */
  private DataRecord findRequestRecord(String queryNameString) {
    DataTable eventQueriesTable = null;
    try {
      eventQueriesTable = getRequestsTable(V_QUERIES);
    } catch (ContextException ex) {
      Logger.getLogger("ag.device.wmi").warn("Unable to get requests table ", ex);
      return null;
    }

    for (DataRecord eachRecord : eventQueriesTable) {
      if (queryNameString.equals(eachRecord.getString(VF_QUERIES_NAME)))
        return eachRecord;
    }

    return null;
  }

  public DataTable getRequestsTable(String variableNameString) throws ContextException {
    return getDeviceContext().getVariable(variableNameString, getDeviceContext().getContextManager().getCallerController());
  }

  /**
   * The column layout comes from the first returned object, and every object is added with it. An
   * empty result gives a DataTable created without a format.
   */
  protected DataTable executeWql(DataRecord requestDataRecord) throws SyntaxErrorException, EvaluationException, WmiException {
    String request = extractRequestFrom(requestDataRecord);
    List<SWbemObject> objects = getWmiProxy().executeQuery(request);

    if (objects.isEmpty())
      return new DataTable();

    DataTable table = new DataTable(buildTableFormat(objects.get(0), false));
    for (WmiObject each : objects) {
      each.addTo(table);
    }

    makeUnresizable(table);

    return table;
  }

  /**
   * Without the expressions flag the query text is sent as stored; with it, the text is evaluated
   * by the evaluator built in setupDeviceContext and the string result is sent.
   */
  protected String extractRequestFrom(DataRecord requestDataRecord) throws SyntaxErrorException, EvaluationException {
    String query = requestDataRecord.getString(VF_QUERIES_QUERY);
    if (!requestDataRecord.getBoolean(VF_QUERIES_EXPRESSIONS))
      return query;
    return getQueryTextEvaluator().evaluateToString(new Expression(query));
  }

  /**
   * Mirrors addAssetVariableDefinitionsForTo: disabled assets prune their subtree, leaves
   * contribute their class's methods, and parents recurse into their children.
   */
  public void createAndAddFunctionDefinitions(List<FunctionDefinition> definitions, DeviceAssetDefinition aDeviceAssetDefinition) {
    if (!aDeviceAssetDefinition.isEnabled())
      return;
    
    if (aDeviceAssetDefinition.getChildren().isEmpty()) {
      createAndAddFunctionDefinitions(aDeviceAssetDefinition.getId(), definitions);
      return;
    }

    for (DeviceAssetDefinition eachSubgroup : aDeviceAssetDefinition.getChildren()) {
      createAndAddFunctionDefinitions(definitions, eachSubgroup);
    }
  }

  /**
   * Failures are logged and swallowed, so one unreadable class does not stop the other function
   * definitions.
   */
  public void createAndAddFunctionDefinitions(String className, List<FunctionDefinition> definitions) {
    Logger.getLogger("ag.device.wmi").debug("Creating function definitions for " + className + " in " + getDeviceContextAsString());
    try {
      Collection<FunctionDefinition> fds = createFunctionDefinitionsFor(fetchWmiClass(className), className);
      if (fds == null)
        return;
      definitions.addAll(fds);
    } catch (WmiException ex) {
      Logger.getLogger("ag.device.wmi").warn("Exception while creating function definitions for class " + className + " in " + getDeviceContextAsString(), ex);
    }
  }

  /**
   * Instances are fetched again for each method, and their ids become the choices offered for the
   * object path. In alone mode the group is remote plus class; otherwise WMI is inserted between
   * them, matching canExecuteFunction. A failing method is logged and skipped.
   */
  private Collection<FunctionDefinition> createFunctionDefinitionsFor(SWbemObject wmiClass, String className) throws WmiException {
    List<FunctionDefinition> definitions = new LinkedList<>();

    List<SWbemMethod> methods = getMethodsOrNull(wmiClass);
    if (methods == null) {
      return null;
    }

    for (SWbemMethod eachMethod : methods) {
      try {
        List<SWbemObject> instances = getWmiProxy().requestAllInstancesOf(className);
        Map<String, String> objectPathSelectionValues = buildObjectPathSelectionValues(instances);
        String group = isAlone() ? 
          ContextUtils.createGroup("remote", className) :
          ContextUtils.createGroup("remote", WMI_FUNCTION_PREFIX, className);
        definitions.add(eachMethod.buildFunctionDefinition(objectPathSelectionValues, getWmiProxy(), group));
      } catch (WmiException ex) {
        Logger.getLogger("ag.device.wmi").warn("Error while building function definitions for method " + eachMethod.getNameSafely() + " of " + className + " class in " + getDeviceContextAsString(), ex);
      }
    }

    return definitions;
  }

  /**
   * Maps each instance id to itself for use as selection values. Duplicate ids collapse into one
   * entry.
   */
  private Map<String, String> buildObjectPathSelectionValues(List<SWbemObject> instances) {
    Map<String, String> objectPathSelectionValues = new HashMap<>();
    for (SWbemObject each : instances) {
      try {
        String id = each.getId();
        objectPathSelectionValues.put(id, id);
      } catch (WmiException ex) {
        // instances without an id are skipped
      }
    }
    return objectPathSelectionValues;
  }

  public List<SWbemMethod> getMethodsOrNull(SWbemObject anSWbemObject) throws WmiException {
    return anSWbemObject.getMethods().asList();
  }

  public void setChangeFinder(ChangeFinder aChangeFinder) {
    changeFinder = aChangeFinder;
  }

  public ChangeFinder getChangeFinder() {
    return changeFinder;
  }

  /**
   * Does nothing without a device context. Otherwise it creates the query evaluator and registers
   * the queries and event queries variables plus the WMI event definition.
   */
  public void setupDeviceContext() {
    if (getDeviceContext() == null)
      return;
    
    setQueryTextEvaluator(new Evaluator(getDeviceContext().getContextManager(), getDeviceContext().getCallerController()));
    getDeviceContext().addVariableDefinition(createQueriesVariableDefinition());
    getDeviceContext().addVariableDefinition(createEventQueriesVariableDefinition());
    getDeviceContext().addEventDefinition(WmiEvent.DEFINITION);
  }

  /**
   * Builds the single status row: successful is the online flag, and error is filled only when an
   * outage reason exists.
   */
  private DataTable getResultValue() {
    DataRecord res = new DataRecord(VFT_RESULT);
    res.addBoolean(isOnline());
        
    final String currentOutageReason = getOutageReason();
    if (currentOutageReason != null)
      res.addString(currentOutageReason);
    
    return res.wrap();
  }

  protected String getLog() {
    return "ag.device.wmi";
  }

  @Override
  protected void handleException(String message, Exception ex) {
    super.handleException(message, ex);
    Throwable cause = ex.getCause();
    if (cause != null && cause instanceof JIException) {
      Throwable realCause = cause.getCause();
      if (realCause != null && realCause instanceof IOException)
        disconnect();
    }
  }

  public void setProxyFactory(WmiProxyFactory aWmiProxyFactory) {
    proxyFactory = aWmiProxyFactory;
  }
}

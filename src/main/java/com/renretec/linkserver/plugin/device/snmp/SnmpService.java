/*
 * Connects a device context to an SNMP agent by way of a long-lived read proxy, which snmpConnect
 * creates and resetProxy discards. Walks or per-asset polls fill the shared snmpData cache, which
 * becomes variable definitions and is stored in the "existingVars" context variable. Value reads
 * use that cache, the stored entities loaded lazily from "existingVars", and the read proxy, in
 * that order. Writes and the snmpSet/snmpGet functions each open a short-lived proxy of their own
 * and close it afterwards. Definitions are expected to be read before values, because the cache
 * and "existingVars" are filled only there. The cache is cleared when a synchronization finishes
 * and again when connection settings change.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServiceFunction;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.aggregate.common.plugin.PluginDirector;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.ServiceWithStatus;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpObjectType;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 * Reports its progress and failures through the inherited status object and handleException, so
 * most read paths return empty or partial results instead of throwing.
 */
public class SnmpService extends ServiceWithStatus {

  /**
   * These two names are the keys under which initializeFunctions registers functions in
   * functionsByName, and they are also the names placed in their function definitions.
   */
  public static final String F_SNMP_SET = "snmpSet";
  public static final String F_SNMP_GET = "snmpGet";
  public static final String F_SNMP_DISCOVER_VARIABLE = "snmpDiscoverVariable";

  /**
   * Field names of FIFT_SNMP_SET records, read back by extractVariableOidsAndValues when an SNMP
   * SET is executed.
   */
  public static final String FIF_SNMP_SET_SYNTAX = "syntax";
  public static final String FIF_SNMP_SET_VALUE = "value";

  /**
   * Builds the "snmp" status variable. readVariableValue recognises that name and answers from
   * getResultDataTable without contacting the device. It is added only when the service is not
   * alone.
   */
  public static VariableDefinition createResultVariableDefinition() {
    VariableDefinition vd = new VariableDefinition("snmp", SnmpServiceDefinition.VFT_RESULT, true, false, "SNMP", "remote");
    vd.setHelpId("ls_drivers_ip_host_snmp_polling_results");
    return vd;
  }

  /**
   * Input format of snmpSet, with one record per OID to set. All three fields are strings: the
   * syntax field offers the names known to SnmpVariableBuilderRepository, and the value text is
   * converted by the builder chosen for that syntax.
   */
  public static final TableFormat FIFT_SNMP_SET = new TableFormat() {{
          addField(FieldFormat.create("<oid><S><D=" + Lres.get().getString("snmpFunctionOid") + ">"));
          addField(FieldFormat.create("<syntax><S><D=" + Lres.get().getString("snmpSetFunctionSyntax") + ">").setSelectionValues(SnmpVariableBuilderRepository.getSyntaxSelectionValues()));
          addField(FieldFormat.create("<value><S><D=" + Lres.get().getString("snmpSetFunctionValue") + ">"));
        }

  };

  /**
   * Output format shared by snmpGet and snmpSet. buildResponseDataTable fills its "name" and
   * "value" fields.
   */
  static final TableFormat FOFT_SNMP_RESPONSE = SnmpData.FOFT_SNMP_RESPONSE;
  /**
   * Long-lived read proxy, where null means not connected. snmpConnect creates it, resetProxy
   * closes and clears it, and hasConnection probes it with a request.
   */
  private SnmpDeviceProxy proxy;
  /**
   * Cache of entities found by walks, polls and single GETs. Entity lookups, definition building,
   * saveSnmpData and selectNextOid all read and change this one instance until resetSnmpData
   * clears it.
   */
  private final SnmpData snmpData;
  /**
   * Stored entities keyed by name, built from "existingVars" on first use through
   * getAggreGatedSnmpEntities. The two OID scans further down read this field directly, so they
   * expect it to be loaded already.
   */
  private Map<String, AggreGatedSnmpEntity> aggreGatedSnmpEntities;
  /**
   * Filled by initializeFunctions in the constructor. executeFunction, canExecuteFunction and
   * readFunctionDefinitions look functions up here.
   */
  private Map<String, ServiceFunction> functionsByName;
  /**
   * Optional. It is only used to reach the PluginDirector for the MIB directory table, and while
   * it is null that table is empty.
   */
  protected BasePlugin plugin;

  /**
   * initializeFunctions runs before snmpData is assigned, so an override of it must not touch the
   * cache. The registered functions only reach it later, when they are executed.
   */
  public SnmpService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition, boolean isAlone) {
    super(aDeviceContext, aServiceDefinition, isAlone);
    initializeFunctions();
    snmpData = new SnmpData();
  }

  @Override
  protected void innerStartSynchronization() {
    SnmpLog.sync().debug("SNMP synchronization started for " + getAddress() + " in context " + getDeviceContextAsString());
  }

  @Override
  public void innerFinishSynchronization() {
    // The cache is cleared so that the next synchronization walks again from scratch. A UDP proxy
    // for SNMP v1/v2c is dropped and rebuilt on the next connect, while a TCP or v3 proxy is kept
    // between synchronizations.
    resetSnmpData();
    if (isUsingUdp() && !isVersion3()) {
      snmpDisconnect();
    }
    SnmpLog.sync().debug("SNMP synchronization finished for " + getAddress() + " in context " + getDeviceContextAsString());
  }

  @Override
  public void connect() throws DeviceException {
    // Any existing proxy is dropped first so that a reconnect always picks up the current
    // settings. snmpConnect(true) then proves the agent answers and clears the proxy again if it
    // does not.
    try {
      snmpDisconnect();
      snmpConnect(true);
    } catch (ContextException ex) {
      // A ContextException here means the settings variable could not be read. It is reported
      // through handleException and then rethrown as a DeviceException.
      handleException(MessageFormat.format(Lres.get().getString("unableToConnect"), Lres.get().getString("errorExtractingConnectionParameters")), ex);
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  @Override
  public List<DeviceAssetDefinition> readAssets() {
    SnmpLog.sync().debug("Assets reading in " + getDescription() + " (" + getName() + ")" + " started");
    if (!isEnabled()) {
      return Collections.<DeviceAssetDefinition>emptyList();
    }

    String baseErrorMessage = Lres.get().getString("unableToReadAssets");
    status.startOperation("Reading assets");
    SnmpDataToProcess whatToProcess;
    try {
      whatToProcess = createWhatToProcess();
    } catch (ContextException ex) {
      handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorExtractingConnectionParameters")), ex);
      return Collections.<DeviceAssetDefinition>emptyList();
    }
    // Without groups there is nothing to build assets from; the asset-aware definition reader
    // falls back to a full walk in the same situation.
    if (whatToProcess == null || !whatToProcess.hasGroups()) {
      return Collections.emptyList();
    }
    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      // The broken proxy is discarded so that the next operation reconnects instead of reusing it.
      resetProxy();
      handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorEstablishingConnection")), ex);
      return Collections.<DeviceAssetDefinition>emptyList();
    }
    DataTable mibDirectoryTable;
    try {
      mibDirectoryTable = getMibDirectoryTable();
    } catch (ContextException ex) {
      handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorReadingMibDirectory")), ex);
      return Collections.<DeviceAssetDefinition>emptyList();
    }
    Set<DeviceAssetDefinition> assets;
    try {
      assets = proxy.buildAssetDefinitions(mibDirectoryTable, getInitialOid());
    } catch (DisconnectionException ex) {
      resetProxy();
      handleException(MessageFormat.format(baseErrorMessage, Lres.get().getString("errorEstablishingConnection")), ex);
      return Collections.<DeviceAssetDefinition>emptyList();
    }
    SnmpLog.sync().debug("Assets reading  in " + getDescription() + " (" + getName() + ")" + " finished successfully");

    return new LinkedList<>(assets);
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() {
    Logger.getLogger("ag.device.snmp").debug("Getting value definitions in context: '" + getDeviceContext().getPath() + "'" + " using " + proxy);

    List<VariableDefinitionWithSynchronizationHandler> results = new LinkedList<VariableDefinitionWithSynchronizationHandler>();

    if (!isEnabled()) {
      return results;
    }

    status.startOperation("Reading variable definitions");
    if (!isAlone()) {
      results.add(new VariableDefinitionWithSynchronizationHandler(this.createResultVariableDefinition(), createSynchronizationHandler()));
    }

    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      resetProxy();
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
      // After a connection failure, the list can still carry the status definition, so the
      // online/error state stays readable.
      return results;
    }

    List<VariableDefinition> variableDefinitions;
    try {
      EventHelper.fireInfoEvent(getDeviceContext(), EventLevel.NOTICE, Lres.get().getString("walkStarted"));
      snmpWalk(null, getInitialOid());
      variableDefinitions = snmpData.buildVariableDefinitions(getDeviceContext(), getServiceVariableName());
      EventHelper.fireInfoEvent(getDeviceContext(), EventLevel.NOTICE, Lres.get().getString("walkFinished"));
    } catch (Exception ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorWalking")), ex);
      // A walk failure returns a new empty list, so the status definition added above is not
      // returned either.
      return Collections.<VariableDefinitionWithSynchronizationHandler>emptyList();
    }

    for (VariableDefinition eachDefinition : variableDefinitions) {
      results.add(new VariableDefinitionWithSynchronizationHandler(eachDefinition, null));
    }

    try {
      saveSnmpData();
    } catch (ContextException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorSavingSnmpData")), ex);
      // When saving fails, the definitions held by the context are appended after those already
      // added from the walk.
      List<VariableDefinition> vds = snmpData.getVariableDefinitionsFrom(getDeviceContext());
      for (VariableDefinition eachDefinition : vds) {
        results.add(new VariableDefinitionWithSynchronizationHandler(eachDefinition, null));
      }
    }

    return results;
  }

  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> deviceAssetDefinitions) {
    SnmpLog.sync().debug("Reading variable definitions for " + getDescription() + " (" + getName() + ") "
            + "started");

    List<VariableDefinitionWithSynchronizationHandler> results = new LinkedList<>();

    if (!isEnabled()) {
      return results;
    }

    status.startOperation("Reading variable definitions");
    if (!isAlone()) {
      results.add(new VariableDefinitionWithSynchronizationHandler(this.createResultVariableDefinition(), createSynchronizationHandler()));
    }

    SnmpDataToProcess whatToProcess;
    try {
      whatToProcess = createWhatToProcess();
    } catch (ContextException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorExtractingConnectionParameters")), ex);
      return results;
    }
    if (!whatToProcess.hasGroups()) {
      return readVariableDefinitionsWithHandlers();
    }

    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      resetProxy();
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), Lres.get().getString("errorEstablishingConnection")), ex);
      return results;
    }

    // Disabled assets are skipped here, and an asset with id "remote" is skipped inside the
    // single-asset overload.
    for (DeviceAssetDefinition each : deviceAssetDefinitions) {
      if (each.isEnabled()) {
        results.addAll(readVariableDefinitionsWithHandlers(each));
      }
    }
    SnmpLog.sync().debug("Variable definitions (" + results.size() + ") for " + getDescription() + " (" + getName() + ") " + " were read successfully");

    return results;
  }

  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws DeviceException {
    String name = vd.getName();
    SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " started");
    if (name.equals("snmp")) {
      DataTable result = getResultDataTable();
      SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " finished with " + result);
      return result;
    }
    if (!fallback) {
      SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " finished with null as it's not fallback");
      return null;
    }
    status.startOperation("Reading value of " + name);

    try {
      ensureConnection();
    } catch (DisconnectionException ex) {
      resetProxy();
      String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), vd.toString()) + Lres.get().getString("errorEstablishingConnection") + ": " + ex.getMessage();
      SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " failed due to " + ex);
      handleException(message, ex);
    }

    try {
      // Any failure while building the value is reported and then thrown as a DeviceException that
      // carries the localized message.
      DataTable result = buildSnmpVariableDataTable(vd);
      SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " results in: " + result);
      return result;
    } catch (Exception ex) {
      String message = MessageFormat.format(Lres.get().getString("unableToReadVariableValue"), name);
      SnmpLog.sync().debug("Value reading of " + name + " in " + getDescription() + " (" + getName() + ")" + " failed due to " + ex);
      handleException(message, ex);
      throw new DeviceException(message + ": " + ex.getMessage(), ex);
    }
  }

  @Override
  public boolean writeVariableValue(VariableDefinition aVariableDefinition, DataTable newDataTable, DataTable oldDataTable) throws DeviceException, DisconnectionException {
    SnmpEntity oldEntity = getEntityOrThrowDeviceException(aVariableDefinition);
    if (oldEntity == null) {
      oldEntity = new SnmpEntity((MibValueSymbol) MIBDirectory.getMibDirectory().findSymbolByName(aVariableDefinition.getName()));
    }

    SnmpDeviceProxy writeProxy = createWriteProxy();

    if (writeProxy == null) {
      return false;
    }

    if (oldEntity.hasCells() || oldEntity.isRealTable()) {
      writeTableValue(aVariableDefinition, newDataTable, oldDataTable, oldEntity, writeProxy);
    } else {
      writeScalarValue(newDataTable, oldEntity, writeProxy);
    }
    return true;
  }

  /**
   * Builds a definition from the MIB symbol of that name alone. It returns null when the MIB
   * directory has no such symbol or the definition cannot be built.
   */
  public VariableDefinition discoverVariable(String variableName) {
    MibValueSymbol symbol = (MibValueSymbol) MIBDirectory.getMibDirectory().findSymbolByName(variableName);

    if (symbol == null) {
      SnmpLog.generic().debug("Unable to find MIB symbol for " + variableName + " while disovering this variable");
      return null;
    }

    SnmpEntity entity = new SnmpEntity(symbol);

    try {
      return entity.buildSnmpVariableDefinition(getDeviceContext(), getServiceVariableName());
    } catch (ContextException ex) {
        SnmpLog.generic().debug("Exception while discovering variable " + variableName, ex);
        return null;
    }
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) {
    return readFunctionDefinitions();
  }

  @Override
  public List<FunctionDefinition> readFunctionDefinitions() {
    if (!isEnabled()) {
      return Collections.emptyList();
    }
    List<FunctionDefinition> defs = new LinkedList<>();
    for (ServiceFunction eachFunction : functionsByName.values()) {
      defs.add(eachFunction.getFunctionDefinition());
    }
    return defs;
  }

  @Override
  public DataTable executeFunction(FunctionDefinition aFunctionDefinition, DataTable parametersDataTable) throws DeviceException {
    return functionsByName.get(aFunctionDefinition.getName()).execute(parametersDataTable);
  }

  @Override
  public boolean canExecuteFunction(FunctionDefinition aFunctionDefinition) {
    return functionsByName.get(aFunctionDefinition.getName()) != null;
  }

  @Override
  public void accessSettingUpdated(String name) {
    if (name.equals("connectionProperties") || name.equals(getServiceVariableName())) {
      reset();
    }
  }

  /**
   * Rows whose "entryIndex" is empty are treated as new rows. The index column is the first INDEX
   * object of the row type, or the AUGMENTS target when the row type has no INDEX. Every other
   * non-null field becomes a write item that uses that row's index value as the instance suffix,
   * and each row goes out as one SET. For example, a new row whose index field holds 5 and which
   * has two non-null fields produces a single SET with two varbinds built for index "5".
   */
  private void writeAddedRecords(DataTable newDataTable, SnmpEntity oldEntity, SnmpDeviceProxy writeProxy) throws DisconnectionException, IOException, IncorrectResponseException {
    SnmpObjectType type = (SnmpObjectType) oldEntity.getSymbol().getChild(0).getType();
    ArrayList indices = type.getIndex();
    String indexFieldName = indices.isEmpty() ? type.getAugments().getName() : MIBDirectory.getMibDirectory().findSymbolByOid(indices.get(0).toString()).getName();
    if (indexFieldName == null) {
      SnmpLog.generic().error("Unable to obtain index entity for " + oldEntity.getOid());
      return;
    }

    for (DataRecord record : newDataTable) {
      // Rows that already have an entryIndex exist on the agent; writeTableValue writes them later
      // by comparing each cell with its old value.
      if (!record.getString("entryIndex").isEmpty()) {
        continue;
      }
      String indexString = record.getValue(indexFieldName).toString();
      SnmpWriteBuffer varsByName = new SnmpWriteBuffer();
      for (FieldFormat fieldFormat : record.getFormat().getFields()) {
        String fieldName = fieldFormat.getName();
        if (fieldName.equals(indexFieldName)) {
          continue;
        }
        Object value = record.getValue(fieldName);
        if (value == null) {
          continue;
        }
        SnmpWriteItem item = SnmpWriteItem.build(oldEntity, indexString, fieldName, value, this);
        // SnmpWriteItem.build may decline a field, and such a field is simply left out of the SET.
        if (item == null) {
          continue;
        }
        varsByName.add(item);
      }
      if (varsByName.isEmpty()) {
        continue;
      }
      writeProxy.setVariables(varsByName.asMap(), this.snmpData);
    }
  }

  /**
   * Converts the first field of the first record with the entity's syntax and sends one SET. The
   * write proxy is closed in every case.
   */
  private void writeScalarValue(DataTable newDataTable, SnmpEntity oldEntity, SnmpDeviceProxy writeProxy) throws DisconnectionException, DeviceException {
    try {
      writeProxy.setVariable(oldEntity.getOid(), SnmpVariableUtils.getNewVariableValue(oldEntity.getSyntax(), newDataTable.rec().getValue(0)), this.snmpData);
    } catch (IOException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (IncorrectResponseException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } finally {
      writeProxy.closeConnectionGuarded();
    }
  }

  /**
   * Uses the same settings record as the read proxy but with the write flag set. IOException and
   * ContextException are logged and null is returned, which writeVariableValue turns into a false
   * result.
   */
  private SnmpDeviceProxy createWriteProxy() {
    SnmpDeviceProxy writeProxy = null;
    try {
      if (Logger.getLogger("ag.device.snmp").isDebugEnabled()) {
        Logger.getLogger("ag.device.snmp").debug("Creating new SNMPDeviceProxy instance for context: '" + getDeviceContext().getPath() + "'");
      }
      DataRecord props = getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec();
      String netAddress = getAddress();
      writeProxy = new SnmpDeviceProxy(netAddress, props, true);
    } catch (IOException ex) {
      Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
    } catch (ContextException ex) {
      Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
    }
    return writeProxy;
  }

  /**
   * An AggregateSnmpException (a name known neither to the stored entities nor to the MIB) is
   * swallowed and leaves null for the caller's MIB fallback. Every other failure becomes a
   * DeviceException.
   */
  private SnmpEntity getEntityOrThrowDeviceException(VariableDefinition aVariableDefinition) throws DeviceException {
    SnmpEntity oldEntity = null;
    try {
      oldEntity = obtainEntityByName(aVariableDefinition.getName());
    } catch (AggregateSnmpException e) {
    } catch (ContextException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (DisconnectionException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (IncorrectResponseException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }
    return oldEntity;
  }

  @Override
  protected boolean hasConnection() {
    SnmpLog.sync().debug("Checking SNMP 'connection' to " + getAddress() + " in context " + getDeviceContextAsString());
    String prefix = "Device " + getDescription() + " (" + getName() + ")";
    if (proxy == null) {
      SnmpLog.sync().debug(prefix + " is NOT connected (proxy is null)");
      return false;
    }
    try {
      checkConnection();
    } catch (Exception ex) {
      SnmpLog.sync().debug(prefix + " is NOT connected (exception thrown while checking connection)", ex);
      return false;
    }
    SnmpLog.sync().debug(prefix + " is connected");
    return true;
  }

  protected void resetSnmpData() {
    Logger.getLogger("ag.device.snmp").debug("Reseting SNMP data in context: '" + getDeviceContext().getPath() + "'");
    snmpData.clear();
  }

  /**
   * Polls the MIB for one asset into the shared cache and saves the cache afterwards. Polling
   * errors are reported and give an empty list, as does a null result from building the
   * definitions.
   */
  protected List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(DeviceAssetDefinition assetDefinition) {
    List<VariableDefinitionWithSynchronizationHandler> variableDefinitions = new LinkedList<>();

    // An asset with id "remote" yields no definitions here.
    if (assetDefinition.getId().equals("remote")) {
      return variableDefinitions;
    }

    List<VariableDefinition> results;
    try {
      results = pollMib(assetDefinition);
    } catch (Exception ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), MessageFormat.format(Lres.get().getString("errorWalkingForAsset"), assetDefinition.getId())), ex);
      return Collections.<VariableDefinitionWithSynchronizationHandler>emptyList();
    }

    if (results == null) {
      return Collections.emptyList();
    }

    for (VariableDefinition vd : results) {
      variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
    }

    try {
      saveSnmpData();
    } catch (ContextException ex) {
      handleException(MessageFormat.format(Lres.get().getString("unableToReadVariableDefinitions"), MessageFormat.format(Lres.get().getString("errorSavingSnmpDataForAsset"), assetDefinition.getId())), ex);
      // When saving fails, the definitions held by the context are appended after the polled ones.
      List<VariableDefinition> vds = snmpData.getVariableDefinitionsFrom(getDeviceContext());
      for (VariableDefinition vd : vds) {
        variableDefinitions.add(new VariableDefinitionWithSynchronizationHandler(vd, null));
      }
    }

    return variableDefinitions;
  }

  /**
   * Replaces the whole map on each call. Both entries build a new FunctionDefinition every time
   * they are asked and delegate execution to the protected methods below, so subclasses can
   * override the behaviour.
   */
  protected void initializeFunctions() {
    functionsByName = new HashMap<>();

    functionsByName.put(F_SNMP_SET, new ServiceFunction() {

      @Override
      public FunctionDefinition getFunctionDefinition() {
        return new FunctionDefinition(F_SNMP_SET, FIFT_SNMP_SET, FOFT_SNMP_RESPONSE, Lres.get().getString("snmpSetFunction"));        
      }

      @Override
      public DataTable execute(DataTable parametersDataTable) throws DeviceException {
        return executeSnmpSet(parametersDataTable);
      }

    });

    functionsByName.put(F_SNMP_GET, new ServiceFunction() {

      @Override
      public FunctionDefinition getFunctionDefinition() {
        return new FunctionDefinition(F_SNMP_GET, SnmpGetFunction.FIFT_SNMP_GET_PARAMETERS, FOFT_SNMP_RESPONSE, Lres.get().getString("snmpGetFunction"));
      }

      @Override
      public DataTable execute(DataTable parametersDataTable) throws DeviceException {
        return executeSnmpGet(parametersDataTable);
      }

    });
  }

  /**
   * All records are converted before any proxy is created, so a bad syntax or value aborts the
   * whole SET without contacting the agent. Every error is thrown as a DeviceException, and the
   * temporary proxy is closed in the finally block.
   */
  protected DataTable executeSnmpSet(DataTable parametersDataTable) throws DeviceException {
    Map<String, Variable> variablesByOid = extractVariableOidsAndValues(parametersDataTable);
    SnmpDeviceProxy writeProxy = createSnmpProxyGuarded(true);
    try {
      SnmpData responseData = new SnmpData();
      writeProxy.setVariables(variablesByOid, responseData);
      return buildResponseDataTable(responseData);
    } catch (Exception ex) {
      // Unlike snmpGet, a failed SET is thrown to the caller rather than returned as an error
      // table.
      throw new DeviceException(MessageFormat.format(Lres.get().getString("snmpSetError"), ex.getMessage()), ex);
    } finally {
      if (writeProxy != null) {
        writeProxy.closeConnectionGuarded();
      }
    }
  }

  /**
   * OIDs are passed on exactly as entered. Failures come back as an error response table rather
   * than an exception, and the temporary proxy is closed in the finally block.
   */
  protected DataTable executeSnmpGet(DataTable parametersDataTable) throws DeviceException {
    List<String> variableOids = extractVariableOids(parametersDataTable);
    SnmpDeviceProxy tempProxy = createSnmpProxyGuarded(false);
    try {
      SnmpData responseData = new SnmpData();
      tempProxy.getVariables(variableOids, responseData);
      return buildResponseDataTable(responseData);
    } catch (Exception ex) {
      return SnmpData.errorResponse(MessageFormat.format(Lres.get().getString("snmpGetError"), ex.getMessage()));
    } finally {
      if (tempProxy != null) {
        tempProxy.closeConnectionGuarded();
      }
    }
  }

  /**
   * One record per entity in the response, with the entity's text as the name. The value is left
   * unset for an entity without a variable.
   */
  protected DataTable buildResponseDataTable(SnmpData responseData) {
    DataTable result = new DataTable(FOFT_SNMP_RESPONSE);
    for (SnmpEntity eachEntity : responseData.getEntities()) {
      DataRecord record = result.addRecord();
      record.setValue("name", eachEntity.toString());
      Variable variable = eachEntity.getVariable();
      if (variable != null) {
        record.setValue("value", variable.toString());
      }
    }
    return result;
  }

  /**
   * The settings are read with the device context's caller controller, and a failure to read them
   * becomes a DeviceException. Building the proxy is left to SnmpDeviceProxy.createGuarded.
   */
  protected SnmpDeviceProxy createSnmpProxyGuarded(boolean writeBoolean) throws DeviceException {
    if (Logger.getLogger("ag.device.snmp").isDebugEnabled()) {
      Logger.getLogger("ag.device.snmp").debug("Creating new SNMPDeviceProxy instance for context: '" + getDeviceContext().getPath() + "'");
    }
    DataRecord properties;
    try {
      properties = getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec();
    } catch (ContextException ex) {
      throw new DeviceException("Unable to obtain SNMP porperties while creating SNMP proxy for SET/GET operation: " + ex.getMessage(), ex);
    }
    String address = getAddress();
    return SnmpDeviceProxy.createGuarded(address, properties, writeBoolean);
  }

  /**
   * Start OID for walks and for the connection probe in checkConnection.
   */
  protected String getInitialOid() {
    return getConnectionProperties(getServiceVariableName()).rec().getString("initialOid");
  }

  private boolean isVersion3() {
    // Only an snmpVersion of exactly 3 counts as v3.
    return getConnectionProperties(getServiceVariableName()).rec().getInt("snmpVersion").intValue() == 3;
  }

  private boolean isUsingUdp() {
    // A protocol code of 0 is what this class treats as UDP when it decides whether to drop the
    // proxy after a synchronization.
    return getConnectionProperties(getServiceVariableName()).rec().getInt("protocol").intValue() == 0;
  }

  /**
   * The LinkedHashMap keeps parameter order, and a repeated OID replaces the earlier value while
   * keeping the first position. For example, records for OIDs A, B and then A again send A with
   * the third record's value, followed by B.
   */
  protected Map<String, Variable> extractVariableOidsAndValues(DataTable parametersDataTable) throws DeviceException {
    Map<String, Variable> variablesByOid = new LinkedHashMap<>();
    for (DataRecord eachRecord : parametersDataTable) {
      String oid = eachRecord.getString("oid");
      String syntax = eachRecord.getString(FIF_SNMP_SET_SYNTAX);
      String value = eachRecord.getString(FIF_SNMP_SET_VALUE);
      Variable variable;
      try {
        variable = SnmpVariableBuilderRepository.createForSyntaxNamed(syntax).createVariableFor(value);
      } catch (SnmpVariableCreationException ex) {
        throw new DeviceException("Unable to create variable: " + oid + " (" + syntax + ") = " + value + ": " + ex.getMessage(), ex);
      }
      variablesByOid.put(oid, variable);
    }
    return variablesByOid;
  }

  /**
   * No validation or de-duplication is done; order and repeats are kept as entered.
   */
  protected List<String> extractVariableOids(DataTable parametersDataTable) {
    List<String> oids = new LinkedList<>();
    for (DataRecord eachRecord : parametersDataTable) {
      String oid = eachRecord.getString("oid");
      oids.add(oid);
    }
    return oids;
  }

  /**
   * Results land in snmpData. A missing proxy is raised as a DisconnectionException, which
   * readVariableDefinitionsWithHandlers reports as a walk error.
   */
  private void snmpWalk(String boundaryOid, String initialOid) throws DisconnectionException {
    Logger.getLogger("ag.device.snmp").debug("Walk procedure for " + boundaryOid + " started in context: '" + getDeviceContext().getPath() + "'" + " using " + proxy);

    if (proxy == null) {
      throw new DisconnectionException("Proxy is null while walking from " + boundaryOid);
    }
    proxy.walk(boundaryOid, initialOid, snmpData);
  }

  /**
   * The poller receives this service and the shared cache, so the definitions built afterwards
   * come from everything the cache holds at that moment.
   */
  private List<VariableDefinition> pollMib(DeviceAssetDefinition aGroupDefinition) throws ContextException, IOException {
    SnmpPoller poller = new SnmpPoller(aGroupDefinition, this, this.snmpData);
    poller.poll();
    return snmpData.buildVariableDefinitions(getDeviceContext(), getServiceVariableName());
  }

  /**
   * When an OID was received and the MIB holds it as tangible, its cached entity is marked used
   * and that OID is returned to continue from. Otherwise its cached entry is removed unless it was
   * already marked used, and the first pending OID is returned, or null when none is left. The
   * pending list is not shortened here. The received OID must already have an entity in snmpData.
   */
  protected OID selectNextOid(OID receivedOid, MibDefinition mib, List<OID> oidsToWalk) {
    if (receivedOid != null) {
      SnmpEntity entity = snmpData.atOid(receivedOid.toString());
      if (mib.containsTangibleOid(receivedOid.toString())) {
        entity.setUsed(true);
        return receivedOid;
      }
      if (!entity.isUsed()) {
        snmpData.removeOid(receivedOid.toString());
      }
    }
    if (oidsToWalk.isEmpty()) {
      return null;
    }
    return oidsToWalk.get(0);
  }

  /**
   * When there is no connection, the last value stored in the context is returned. Lookup failures
   * are split: an incorrect response or an unknown name gives null, a disconnection is rethrown,
   * and anything else becomes a DeviceException. A real table is then built from its cells and a
   * scalar from a cached or freshly fetched value.
   */
  private DataTable buildSnmpVariableDataTable(VariableDefinition aVariableDefinition) throws DeviceException, ContextException, DisconnectionException {
    if (!hasConnection()) {
      return getDeviceContext().getVariable(aVariableDefinition.getName(), getDeviceContext().getContextManager().getCallerController());
    }

    SnmpEntity entity = null;
    try {
      entity = obtainEntityByName(aVariableDefinition.getName());
    } catch (IncorrectResponseException ex) {
      SnmpLog.building().debug("Exception while obtaining stored entity " + aVariableDefinition.getName(), ex);
      return null;
    } catch (DisconnectionException ex) {
      throw ex;
    } catch (AggregateSnmpException ex) {
      SnmpLog.building().warn("Exception while obtaining stored entity " + aVariableDefinition.getName(), ex);
      return null;
    } catch (Exception ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }

    if (entity == null) {
      SnmpLog.building().debug("Unable to obtain stored entity " + aVariableDefinition.getName());
      return null;
    }

    try {
      return entity.isRealTable() ? buildSnmpTableVariableDataTable(entity) : getScalarVariableAsDataTable(aVariableDefinition, entity);
    } catch (IOException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (IncorrectResponseException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }
  }

  /**
   * Builds the table from the entity's own cells, then merges in the table it augments, joining on
   * the external index fields. A null result is logged with a new exception only to capture the
   * stack.
   */
  private DataTable buildSnmpTableVariableDataTable(SnmpEntity anSnmpEntity) {
    DataTable dataTable = buildSeparateSnmpTableVariableDataTable(anSnmpEntity);
    List<FieldFormat> keyFields = anSnmpEntity.getExternalIndexFieldFormatsFrom(dataTable.getFormat());
    DataTable augmentedTable = buildAugmentedTable(anSnmpEntity, dataTable, keyFields);

    if (augmentedTable == null) {
      SnmpLog.building().warn("Null value for " + anSnmpEntity, new Exception("Stack Trake"));
    }
    return augmentedTable;
  }

  /**
   * Only a cache miss costs a GET, and its result is stored in snmpData. The value placed in the
   * single record is the entity's converted value, converted again to the type of the format's
   * first field.
   */
  private DataTable getScalarVariableAsDataTable(VariableDefinition aVariableDefinition, SnmpEntity anSnmpEntity) throws IOException, IncorrectResponseException, DisconnectionException {
    Variable cachedVal = snmpData.variableAtOid(anSnmpEntity.getOid());
    if (cachedVal == null) {
      if (proxy == null) {
        throw new DisconnectionException("Proxy is null while obtaining " + anSnmpEntity);
      }
      proxy.getVariable(anSnmpEntity.getOid(), snmpData);
    }

    DataTable snmpValue = new DataTable(aVariableDefinition.getFormat());
    DataRecord dr = snmpValue.addRecord();

    Object value = DataTableConversion.convertValueToField(dr.getFormat(0), anSnmpEntity.convertSnmpToAggreGate(null));
    dr.setValue(0, value);
    return snmpValue;
  }

  /**
   * Entities without AUGMENTS return their own table. If the augmented table cannot be obtained,
   * the unmerged table is returned instead of failing.
   */
  private DataTable buildAugmentedTable(SnmpEntity anSnmpEntity, DataTable augmentingDataTable, List<FieldFormat> keyFields) {
    if (anSnmpEntity.getAugmentOidString() == null) {
      return augmentingDataTable;
    }
    DataTable augmentableDataTable = getAugmentableDataTable(anSnmpEntity);
    if (augmentableDataTable == null) {
      SnmpLog.building().debug("Unable to get (augmentable) variable with OID = " + anSnmpEntity.getAugmentOidString());
      return augmentingDataTable;
    }

    return new TableAugmentor(augmentableDataTable, augmentingDataTable, keyFields).getAugmentedTable();
  }

  /**
   * Prefers the augmented entity already in the cache. Otherwise it reads that variable through
   * the context, using the stored entities.
   */
  private DataTable getAugmentableDataTable(SnmpEntity anSnmpEntity) {
    SnmpEntity augmentableEntity = getAugmentableEntityOrNull(anSnmpEntity);
    if (augmentableEntity == null) {
      return obtainAugmentableDatatableOld(anSnmpEntity);
    }
    return buildSeparateSnmpTableVariableDataTable(augmentableEntity);
  }

  /**
   * Connects if needed, then resolves the stored entity against the cache and the live read proxy.
   */
  SnmpEntity obtainEntity(AggreGatedSnmpEntity augmented) throws DisconnectionException, IOException, IncorrectResponseException, ContextException {
    ensureConnection();
    return snmpData.obtainEntityByStoredEntity(augmented, proxy, getDeviceContext(), getServiceVariableName());
  }

  /**
   * Finds the stored entity at the augmented OID and reads that variable by name through
   * readVariableValue with fallback set. Read errors are logged and leave null. The stored
   * entities are already loaded here, because this path is reached through obtainEntityByName.
   */
  private DataTable obtainAugmentableDatatableOld(SnmpEntity anSnmpEntity) {
    String augmentOid = anSnmpEntity.getAugmentOidString();
    if (augmentOid == null) {
      return null;
    }
    DataTable augmentableDataTable = null;
    try {
      AggreGatedSnmpEntity augmentStoredEntity = getStoredEntityFromContextByOid(augmentOid);
      if (augmentStoredEntity == null) {
        return null;
      }
      String augmentName = augmentStoredEntity.getName();
      if (augmentName == null) {
        return null;
      }
      try {
        augmentableDataTable = readVariableValue(getDeviceContext().getVariableDefinition(augmentName, getDeviceContext().getContextManager().getCallerController()), true);
      } catch (Exception ex) {
        Logger.getLogger("ag.device.snmp").warn("Exception while reading (augmenting) " + augmentName + "for (augmentable) variable with OID " + augmentOid, ex);
      }
      getDeviceContext().getVariable(augmentName, getDeviceContext().getContextManager().getCallerController());
    } catch (ContextException ex) {
      Logger.getLogger("ag.device.snmp").warn("Exception while reading (augmentable) variable with OID = " + augmentOid, ex);
    }
    return augmentableDataTable;
  }

  /**
   * Stored entities from "existingVars" take precedence, and a MIB lookup by name is used only
   * when none matches. When neither knows the name, an AggregateSnmpException is thrown, which
   * some callers treat as "not found".
   */
  private SnmpEntity obtainEntityByName(String nameString) throws ContextException, DisconnectionException, IOException, IncorrectResponseException, AggregateSnmpException {
    AggreGatedSnmpEntity storedEntity = getStoredEntityFromContextByName(nameString);
    if (storedEntity == null) {
      storedEntity = AggreGatedSnmpEntity.create(nameString, MIBDirectory.getMibDirectory());
    }
    if (storedEntity == null) {
      throw new AggregateSnmpException("Can not find variable: " + nameString + " in context " + getDeviceContext());
    }
    return obtainEntity(storedEntity);
  }

  /**
   * Linear scan that returns the first stored entity with exactly this OID text, or null.
   */
  AggreGatedSnmpEntity obtainAggreGatedEntityByOid(String oidString) {
    for (AggreGatedSnmpEntity each : aggreGatedSnmpEntities.values()) {
      if (each.getOid().equals(oidString)) {
        return each;
      }
    }
    return null;
  }

  private SnmpEntity getAugmentableEntityOrNull(SnmpEntity anSnmpEntity) {
    SnmpEntity augmentedEntity = this.snmpData.atOid(anSnmpEntity.getAugmentOidString());
    if (augmentedEntity != null) {
      return augmentedEntity;
    }
    return null;
  }

  /**
   * Only drops the read proxy. Nothing happens when it is already null.
   */
  protected void snmpDisconnect() {
    SnmpLog.sync().debug("Stopping SNMP 'connection' to " + getAddress() + " in context " + getDeviceContextAsString());
    if (proxy != null) {
      resetProxy();
    }
  }

  /**
   * An existing proxy is reused, so callers that need fresh settings disconnect first, as connect
   * does. A new proxy is always a read proxy (write flag false). When the probe fails, the proxy
   * is discarded before DeviceException is thrown.
   */
  protected void snmpConnect(boolean testConnection) throws ContextException, DeviceException {
    SnmpLog.sync().debug("Starting SNMP 'connection' to " + getAddress() + " in context " + getDeviceContextAsString());
    try {
      if (proxy == null) {
        DataRecord props = getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec();
        String netAddress = getAddress();
        proxy = new SnmpDeviceProxy(netAddress, props, false);
      }
    } catch (IOException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    }
    if (testConnection) {
      try {
        checkConnection();
      } catch (Exception ex) {
        resetProxy();
        throw new DeviceException(ex.getMessage(), ex);
      }
    }
  }

  private void checkConnection() throws IOException, IncorrectResponseException, DisconnectionException {
    if (proxy == null) {
      throw new DisconnectionException("SNMP proxy is null");
    }
    // Uses a throwaway SnmpData so that the probe never adds entries to the shared cache.
    proxy.getNextVariable(getInitialOid(), new SnmpData());
  }

  /**
   * Rebuilds "existingVars" from every cached entity. This is the table that
   * initializeAggreGatedSnmpEntities reads. An already loaded aggreGatedSnmpEntities map is not
   * reloaded here.
   */
  private void saveSnmpData() throws ContextException {
    Logger.getLogger("ag.device.snmp").debug("Saving existing variables list and updating device settings cache");
    DataTable rv = new DataTable(AggreGatedSnmpEntity.VFT_EXISTING_VARIABLES);
    for (SnmpEntity each : snmpData.getEntities()) {
      each.addAsRecordTo(rv);
    }
    getDeviceContext().setVariable("existingVars", getDeviceContext().getContextManager().getCallerController(), rv);
  }

  /**
   * setIndices is called on the entity before the format and cells are taken from it.
   */
  private DataTable buildSeparateSnmpTableVariableDataTable(SnmpEntity anSnmpEntity) {
    anSnmpEntity.setIndices();
    TableFormat format = anSnmpEntity.createTableVariableFormat();
    return SnmpVariableUtils.buildTableVariableDataTable(format, anSnmpEntity.getCells(), anSnmpEntity);
  }

  private AggreGatedSnmpEntity getStoredEntityFromContextByName(String nameString) throws ContextException {
    return this.getAggreGatedSnmpEntities().get(nameString);
  }

  private Map<String, AggreGatedSnmpEntity> getAggreGatedSnmpEntities() throws ContextException {
    if (aggreGatedSnmpEntities == null) {
      initializeAggreGatedSnmpEntities();
    }
    return aggreGatedSnmpEntities;
  }

  /**
   * Records are keyed by their "name" field; with a repeated name the later record replaces the
   * earlier one.
   */
  protected void initializeAggreGatedSnmpEntities() throws ContextException {
    aggreGatedSnmpEntities = new LinkedHashMap<>();

    List<DataRecord> existingVariablesRecords = getDeviceContext().getVariable("existingVars", getDeviceContext().getContextManager().getCallerController()).getRecords();
    for (DataRecord eachDataRecord : existingVariablesRecords) {
      String name = eachDataRecord.getString("name");
      aggreGatedSnmpEntities.put(name, AggreGatedSnmpEntity.readFrom(eachDataRecord));
    }
  }

  /**
   * Same linear first-match scan as obtainAggreGatedEntityByOid, returning null when nothing
   * matches.
   */
  private AggreGatedSnmpEntity getStoredEntityFromContextByOid(String oidString) {
    for (AggreGatedSnmpEntity eachEntity : aggreGatedSnmpEntities.values()) {
      if (eachEntity.getOid().equals(oidString)) {
        return eachEntity;
      }
    }
    return null;
  }

  protected String getEnabledFieldName() {
    return "enabled";
  }

  /**
   * Added rows are written first. Then each existing cell is compared with the old table row that
   * has the same entryIndex, and only changed, non-null new values are kept. For example, if in
   * row "3" field a goes from 5 to 7 and field b is unchanged, only a is sent. Each entry index
   * gets one SET. When no old table can be read, every non-null new value counts as changed.
   */
  private void writeTableValue(VariableDefinition aVariableDefinition, DataTable newDataTable, DataTable oldDataTable, SnmpEntity oldEntity, SnmpDeviceProxy writeProxy) throws DeviceException, DisconnectionException {
    try {
      if (oldDataTable == null) {
        try {
          oldDataTable = readVariableValue(aVariableDefinition, true);
        } catch (DeviceException ex) {
          SnmpLog.generic().warn("Unable to read variable value for " + aVariableDefinition, ex);
        }
      }

      writeAddedRecords(newDataTable, oldEntity, writeProxy);

      Map<String, List<SnmpEntity>> modifications = new LinkedHashMap<>();
      LinkedList<SnmpEntity> cells = oldEntity.obtainAllCells(this);
      for (SnmpEntity eachEntity : cells) {
        String entryIndex = eachEntity.getEntryIndex();
        if (entryIndex == null || entryIndex.isEmpty()) {
          continue;
        }
        if (!modifications.containsKey(entryIndex)) {
          modifications.put(entryIndex, new LinkedList<>());
        }
        // Cells without an entryIndex are skipped above. Each index gets a list before the
        // comparison, so unchanged rows leave empty lists behind.
        DataRecord newRecord = newDataTable.select("entryIndex", entryIndex);
        DataRecord oldRecord = oldDataTable == null ? null : oldDataTable.select("entryIndex", entryIndex);
        Object newValue = newRecord == null ? null : newRecord.getValue(eachEntity.getName());
        Object oldValue = oldRecord == null ? null : oldRecord.getValue(eachEntity.getName());
        if (newValue == null || newValue.equals(oldValue)) {
          continue;
        }
        modifications.get(entryIndex).add(eachEntity);
      }

      for (String entryIndex : modifications.keySet()) {
        Map<String, Variable> varsByName = new LinkedHashMap<>();
        for (SnmpEntity eachEntity : modifications.get(entryIndex)) {
          // Selecting the row again cannot miss, because a cell is only listed when its new row
          // held a non-null value.
          Object newValue = newDataTable.select("entryIndex", entryIndex).getValue(eachEntity.getName());
          varsByName.put(eachEntity.getOid(), SnmpVariableUtils.getNewVariableValue(eachEntity.getSyntax(), newValue));
        }
        // Rows where nothing changed are skipped so that no empty SET is sent.
        if (varsByName.isEmpty()) {
          continue;
        }
        writeProxy.setVariables(varsByName, this.snmpData);
      }
    } catch (IOException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } catch (IncorrectResponseException ex) {
      throw new DeviceException(ex.getMessage(), ex);
    } finally {
      // Errors while closing are logged so that they cannot hide the outcome of the write itself.
      try {
        writeProxy.closeConnection();
      } catch (IOException ex) {
        Logger.getLogger("ag.device.snmp").warn("Error during SNMP disconnection (writing)", ex);
      }
    }
  }

  /**
   * Two fields in format order: whether the device is online, and the current error, or an empty
   * string when there is none.
   */
  private DataTable getResultDataTable() {
    DataRecord resultRecord = new DataRecord(SnmpServiceDefinition.VFT_RESULT);
    resultRecord.addBoolean(isOnline());
    String currentOutageReason = getCurrentError();
    resultRecord.addString(currentOutageReason == null ? "" : currentOutageReason);
    return resultRecord.wrap();
  }

  private String getCurrentError() {
    return status.getCurrentError();
  }

  /**
   * The name of the settings variable, used on every path that reads connection properties.
   */
  public String getServiceVariableName() {
    return definition.createSettingsVariableDefinition().getName();
  }

  /**
   * Used when settings change, so that both the connection and the cached data are rebuilt.
   */
  private void reset() {
    Logger.getLogger("ag.device.snmp").debug("Resetting context: '" + getDeviceContext().getPath() + "'");
    snmpDisconnect();
    resetSnmpData();
  }

  /**
   * Without a plugin an empty table is returned. Otherwise the "mibDirectory" variable is read
   * from the plugin's global configuration context.
   */
  private DataTable getMibDirectoryTable() throws ContextException {
    PluginDirector pluginDirector = getPluginDirector();

    return pluginDirector == null ? new DataTable() : pluginDirector.getContextManager().get(ContextUtils.pluginGlobalConfigContextPath("com.renretec.linkserver.plugin.device.snmp"), pluginDirector.getCallerController()).getVariable("mibDirectory", getDeviceContext().getContextManager().getCallerController());
  }

  /**
   * Wraps the current settings record; its hasGroups result chooses between asset-based reading
   * and a full walk.
   */
  protected SnmpDataToProcess createWhatToProcess() throws ContextException {
    return new SnmpDataToProcess(getDeviceContext().getVariable(getServiceVariableName(), getDeviceContext().getContextManager().getCallerController()).rec());
  }

  protected String getLog() {
    return "ag.device.snmp";
  }

  /**
   * Closes the proxy quietly and then clears the field, so any later read sees a disconnected
   * state.
   */
  private void resetProxy() {
    if (proxy != null) {
      SnmpLog.sync().debug("Reseting SNMP proxy for " + getAddress() + " in context " + getDeviceContextAsString());
      proxy.closeConnectionGuarded();
      proxy = null;
    }
  }

  /**
   * Null plugin yields null, which getMibDirectoryTable turns into an empty table.
   */
  private PluginDirector getPluginDirector() {
    if (plugin == null) {
      return null;
    }
    return plugin.getPluginDirector();
  }

  /**
   * The current proxy is closed and cleared before the new one is stored.
   */
  public void setProxy(SnmpDeviceProxy anSnmpDeviceProxy) {
    resetProxy();
    this.proxy = anSnmpDeviceProxy;
  }

  public void setPlugin(BasePlugin aPlugin) {
    plugin = aPlugin;
  }

  public SnmpDeviceProxy getProxy() {
    return proxy;
  }
}

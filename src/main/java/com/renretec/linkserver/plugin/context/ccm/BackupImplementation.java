/*
 * Backs up a device's configuration and keeps its per-type history. It evaluates the backup
 * expression stored in the ccmCommon variable and checks the result against the compliance
 * policies. It then compares the result with the newest saved record of the same type. Only when
 * the content differs, or no record of that type exists, does it append a record, save violations,
 * trim old entries and write back "configurations". Failures other than expression syntax errors
 * do not propagate: they produce an unsuccessful single-record result and a
 * configurationBackupFailed event on the administration context.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

final class BackupImplementation implements FunctionImplementation {

  @Override
  public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // The evaluator gets the function parameters and the caller, so the backup expression is
    // evaluated against this call's input and caller.
    Evaluator eval = new Evaluator(con.getContextManager(), con, parameters, caller);
    DataTable dt = new DataTable(CCMContextPlugin.FOFT_BACKUP_CONFIGURATION);
    final DataRecord rec = dt.addRecord();
    final DataRecord recParam = parameters.rec();
    String configType = recParam.getString("configurationType");
    // Starts as the requested type. It is replaced by the type the expression result reports, if
    // any, or by the resolved default type on failure.
    String resultConfigType = configType;
    Date date = null;
    DataTable configs = null;
    String errorMsg = null;
    try {
      DataTable settings = con.getVariable("ccmCommon", caller);
      final DataRecord settingsRec = settings.rec();
      // The result may be a DataTable, String or byte[]. Any other type makes configToData return
      // null.
      Object result = eval.evaluate(new Expression(settingsRec.getString("ccmExpressionBackup")));
      // Taken only after evaluation succeeds, then reused for the stored record, the saved
      // violations and the returned timestamp, so all three match.
      date = new Date();
      // Set before the remaining steps. Any later exception is caught below and overwrites this
      // with false.
      rec.setValue("successful", true);
      Data configData = ConfigUtils.configToData(result);
      resultConfigType = ConfigUtils.getConfigType(result);
      if (resultConfigType == null) {
        resultConfigType = configType;
      }
      DataTable policiesTable = con.getVariable("ccmCompliancePolicies", caller);
      // Policies are checked on every successful evaluation, whether or not the configuration
      // changed, and the violations are always returned to the caller.
      DataTable policyViolations = PolicyComplianceCheckAction.getPolicyViolations(con, policiesTable, configData, caller, resultConfigType, getAdministrationContext());
      rec.setValue("policyViolations", policyViolations);
      // Check last config with the same type
      configs = con.getVariable("configurations", Server.getCallerController());
      // Three outcomes: null means the bytes equal the newest saved record of this type, an empty
      // string means no record of this type exists, and any other value is an HTML diff.
      String diff = getConfigDifferenceWithLastSaved(con, configs, resultConfigType, configData);
      if (diff != null) {
        rec.setValue("configurationWasChanged", true);
        // Store config.
        // 1. Add a new record
        final DataRecord newConfig = configs.addRecord();
        newConfig.setValue("timestamp", date);
        newConfig.setValue("configurationType", resultConfigType);
        // The random label links this record to its saved policy violations and to the
        // configurationChanged event.
        String label = (UUID.randomUUID().toString()).toUpperCase(Locale.ENGLISH);
        newConfig.setValue("configurationLabel", label);
        newConfig.setValue("configuration", configData);
        // 2. Store policy violations of this configuration
        if (policyViolations != null && policyViolations.getRecordCount() > 0) {
          PolicyViolations.savePolicyViolations(con, date, resultConfigType, label, policyViolations);
        }

        // 3. Remove oldest configs, if more than allowed
        if (ConfigUtils.cleanupConfigurations(settings, configs) > 0) {
          PolicyViolations.cleanupPolicyViolations(con, configs);
        }
        // 4. Set the config tables
        con.setVariable("configurations", Server.getCallerController(), configs);
        // Also fire an event
        if (diff.length() != 0) { // there are differences between previous and last saved configs
          rec.setValue("configuration", diff);
          fireEventConfigurationChanged(con, 2, resultConfigType, label, diff);
        }
        else { // empty diff means that no previous config of this type was saved
          rec.setValue("configuration", ConfigUtils.configToHTMLString(result));
        }
      }
      else { // no changes since the last saved config of this type
        rec.setValue("configuration", ConfigUtils.configToHTMLString(result));
        rec.setValue("configurationWasChanged", false);
      }

    } catch (SyntaxErrorException ex) {
      throw new ContextException(ex.getMessage(), ex);
    } catch (Exception ex) {
      CCMContextPlugin.LOG.warn("Exception while backing-up", ex);
      errorMsg = ex.getMessage();
      if (errorMsg == null) {
        // Some exceptions carry no message, so the exception's own text keeps the error non-null
        // and still triggers the failure branch.
        errorMsg = ex.toString();
      }
    }
    if (errorMsg != null) { // error occurred
      // retrieve default config type
      if (configType.equals("default")) {
        try {
          DataTable defaultConfigType = con.callFunction("getDefaultConfigurationType", Server.getCallerController());
          resultConfigType = defaultConfigType.rec().getString("configurationType");
          if (resultConfigType == null) {
            resultConfigType = configType;
          }
        }
        catch (Exception ex) {
          errorMsg = errorMsg + ", " + ex.getMessage();
          resultConfigType = configType;
        }
      }
      rec.setValue("successful", false);
      rec.setValue("error", errorMsg);
      fireEventConfigurationBackupFailed(con.getPath(), 2, resultConfigType, getLastConfigTimestamp(configs,
          resultConfigType), errorMsg);
    }
    rec.setValue("configurationType", resultConfigType);
    // The date is null when evaluation itself failed, so the current time is returned instead.
    rec.setValue("timestamp", date == null ? new Date() : date);
    return dt;
  }

  /**
   * The event is fired on the administration context, so the device is identified by its path in
   * the record.
   */
  private void fireEventConfigurationChanged(Context con, int level, String configurationType, String label, String diff) {
    DataTable dt = new DataTable(getAdministrationContext().getEventDefinition("configurationChanged").getFormat());
    final DataRecord rec = dt.addRecord();
    rec.setValue("device", con.getPath());
    rec.setValue("configurationType", configurationType);
    rec.setValue("configurationLabel", label);
    rec.setValue("configurationChangedDiff", diff);
    getAdministrationContext().fireEvent("configurationChanged", level, Server.getCallerController(), dt);
  }

  private void fireEventConfigurationBackupFailed(String devicePath, int level, String configurationType, Date lastBackupTimestamp, String error) {
    DataTable dt = new DataTable(getAdministrationContext().getEventDefinition("configurationBackupFailed").getFormat());
    final DataRecord rec = dt.addRecord();
    rec.setValue("device", devicePath);
    rec.setValue("configurationType", configurationType);
    rec.setValue("configurationLastBackupTimestamp", lastBackupTimestamp);
    rec.setValue("error", error);
    getAdministrationContext().fireEvent("configurationBackupFailed", level, Server.getCallerController(), dt);
  }

  /**
   * Looked up again on every call rather than cached.
   */
  private ServerContext getAdministrationContext() {
    return Server.getContextManager().get("administration", Server.getCallerController());
  }

  /**
   * Returns diff between current configuration and the most recent saved one with the same type.
   * @param con device context
   * @param configs device context variable
   * @param configType configuration type
   * @param configData current configuration
   * @return diff string. Returns null if no changes were found. Empty string returned if no saved configuration of this type exists.
   * @throws ContextException
   */
  private String getConfigDifferenceWithLastSaved(Context con, DataTable configs, String configType, Data configData) throws ContextException {
    // Check last config with the same type
    if (configs != null) {
      // Scans from the end, because new records are appended and the last matching row is the
      // newest of that type.
      for (int i = configs.getRecordCount() - 1; i >= 0; i--) {
        DataRecord rec = configs.getRecord(i);
        if (rec.getString("configurationType").equals(configType)) {
          Data oldConfigData = rec.getData("configuration");
          // The stored content is loaded before its bytes are read for the comparison.
          oldConfigData.fetchData(con.getContextManager(), Server.getCallerController());

          // A byte-for-byte comparison. Any difference, even in whitespace, produces a diff and a
          // new record.
          if (Arrays.equals(oldConfigData.getData(), configData.getData())) {
            return null;
          }
          return ConfigUtils.getConfigsDiff(oldConfigData, configData, true);
        }
      }
    }
    return ""; // so we will know that no previous record was found, and this backup will be the first
  }

  /**
   * Same backward scan as above. It returns new Date(0) when configs is null or holds no record of
   * the type.
   */
  private Date getLastConfigTimestamp(DataTable configs, String configType) {
    if (configs != null) {
      for (int i = configs.getRecordCount() - 1; i >= 0; i--) {
        DataRecord rec = configs.getRecord(i);
        if (rec.getString("configurationType").equals(configType)) {
          return rec.getDate("timestamp");
        }
      }
    }
    return new Date(0);
  }
}

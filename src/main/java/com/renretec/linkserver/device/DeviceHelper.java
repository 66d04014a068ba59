/*
 * Static helpers shared by device code. They provide the driver selection field and a ready-made
 * creation format, read a device's connection address, and convert synchronization options to a
 * record. They also copy asset enable flags from server-side definitions onto freshly read ones.
 * Two nested classes plug into context variables: one reads and validates a server context's
 * statistics properties, and one produces its statistics results.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceUtils;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.service.CommonFieldFormat;
import com.renretec.linkserver.spc.ContextStatistics;

import java.util.List;

public class DeviceHelper
{
  public static final FieldFormat<Object> DRIVER_FIELD = FieldFormat.create("<driver><S><D=" + Lsres.get().getString("devDeviceDriver") + "><H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");
  
  /**
   * Static initializers run in textual order, so DRIVER_FIELD is already assigned here and before
   * DEVICE_CREATION_FORMAT adds it below.
   */
  static
  {
    DRIVER_FIELD.setSelectionValues(Server.getPluginDirector().getDevicePluginsMap());
  }
  
  public static final TableFormat DEVICE_CREATION_FORMAT;
  
  static
  {
    DEVICE_CREATION_FORMAT = new TableFormat(1, 1);
    DEVICE_CREATION_FORMAT.addField(DRIVER_FIELD);
    DEVICE_CREATION_FORMAT.addField(DeviceUtils.NAME_FIELD);
    DEVICE_CREATION_FORMAT.addField(DeviceUtils.DESCRIPTION_FIELD);
    
    addDevicePropertiesBinding(DEVICE_CREATION_FORMAT);
  }
  
  /**
   * The address field of a device's connection properties, trimmed, or null when there is no
   * context, the address is empty or the variable cannot be read.
   */
  public static String getConnectionAddress(Context deviceContext, String connectionPropertiesVariable)
  {
    if (deviceContext == null)
    {
      return null;
    }
    
    try
    {
      DataTable properties = deviceContext.getVariable(connectionPropertiesVariable, deviceContext.getContextManager().getCallerController());
      // An empty table yields no address; a null table throws, lands in the catch and gives null.
      // For example, "  host1 " comes back as "host1", and "   " as null.
      String address = properties.getRecordCount() > 0 ? properties.rec().getString(CommonFieldFormat.VF_ADDRESS) : null;
      return address != null && address.trim().length() > 0 ? address.trim() : null;
    }
    catch (Exception ex)
    {
      Log.DEVICE.debug("Unable to read address of " + deviceContext, ex);
      return null;
    }
  }
  
  public static void addDevicePropertiesBinding(TableFormat format)
  {
    Reference ref = new Reference();
    ref.setSchema("table");
    // The binding targets the whole table through the "table" schema. While no driver is selected,
    // the expression gives null; otherwise it evaluates the creationProperties reference.
    Expression expression = new Expression("{driver} != null ? {.:creationProperties({})} : null");
    format.addBinding(ref, expression);
  }
  
  public static DataRecord convertSyncOptionsToRecord(String variable, String description, SettingSynchronizationOptions syncOptions)
  {
    TableFormat format = SettingSynchronizationOptionsFormat.FORMAT;
    DataRecord rec = new DataRecord(format);
    
    // Values are added by position, so this order must match the field order of
    // SettingSynchronizationOptionsFormat.FORMAT. Any change to the fields there needs the same
    // change here.
    rec.addString(variable);
    rec.addString(description);
    rec.addInt(syncOptions.getMode());
    rec.addLong(syncOptions.getUpdateHistoryStorageTime());
    rec.addInt(syncOptions.getHistoryRate());
    rec.addLong(syncOptions.getSyncPeriod());
    rec.addString(syncOptions.getFilter());
    rec.addString(syncOptions.getMaster());
    
    return rec;
  }
  
  public static void mergeAssetsDefinitions(List<DeviceAssetDefinition> deviceAssets, List<DeviceAssetDefinition> serverAssets)
  {
    // Only the enabled flag is copied, from the server asset with the same id, and the children of
    // each matched pair are merged recursively. Device assets without a server match keep their
    // own flag, and server assets absent from the device list are ignored.
    for (DeviceAssetDefinition deviceAsset : deviceAssets)
    {
      DeviceAssetDefinition serverAsset = findAssetDefinition(serverAssets, deviceAsset.getId());
      
      if (serverAsset != null)
      {
        deviceAsset.setEnabled(serverAsset.isEnabled());
        
        mergeAssetsDefinitions(deviceAsset.getChildren(), serverAsset.getChildren());
      }
    }
  }
  
  private static DeviceAssetDefinition findAssetDefinition(List<DeviceAssetDefinition> assets, String id)
  {
    for (DeviceAssetDefinition asset : assets)
    {
      // Linear search by id; when ids repeat, the first match wins.
      if (Util.equals(id, asset.getId()))
        return asset;
    }
    
    return null;
  }
  
  public static class StatisticsPropertiesAccessors implements VariableGetter, VariableSetter
  {
    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
      // Casts without a check, so this accessor must only be attached to variables of a
      // BaseServerContext, unlike StatisticsResultGetter, which returns null for other contexts.
      return ((BaseServerContext) con).getContextStatistics().getStatisticsProperties();
    }
    
    @Override
    public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable statisticsProperties) throws ContextException
    {
      BaseServerContext context = (BaseServerContext) con;
      
      // If validation throws, the properties are neither replaced nor saved.
      ContextStatistics.validateStatisticsProperties(context, statisticsProperties);
      
      context.getContextStatistics().setStatisticsProperties(statisticsProperties);
      context.saveStatistics();
      
      return true;
    }
  }
  
  public static class StatisticsResultGetter implements VariableGetter
  {
    @Override
    public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException
    {
      if (!(con instanceof BaseServerContext))
        return null;
      
      return ((BaseServerContext) con).getContextStatistics().results(con);
    }
  }
}

/*
 * Runs the interactive creation of a device. A form asking for the driver and device properties
 * repeats until a device is created or the user cancels. The new device's driver is then connected
 * and its assets are read and edited; after each failed connection the user may fix the connection
 * properties. Whatever happens, the driver is disconnected and the device started. The action then
 * redirects to the device's setup action if one exists.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CreateActionResult;
import com.renretec.linkserver.action.ServerAction;

public class CreateDeviceAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    DevicesContext ctx = (DevicesContext) getDefiningContext();
    DefaultDeviceContext deviceContext = null;
    
    DataTable res = new DataTable(getCreationFormat(), true);
    
    boolean error;
    
    do
    {
      error = false;
      
      // The previous result is passed back in, so after a failed creation the form reopens with
      // what the user entered. A cancelled form, or one without a name field, ends the action with
      // null.
      res = getProcessor().editData(Lsres.get().getString("devAddDevice"), res, false, false, "st_device", "ls_devices_adding", null, ctx, null, null, null);
      
      if (res == null || !res.getFormat().hasField("name"))
        return null;
      
      String name = res.rec().getString("name");
      String description = res.getFormat().hasField("description") ? res.rec().getString("description") : "";
      
      try
      {
        // Only creation errors are shown with the form repeated; other exceptions propagate.
        deviceContext = ctx.createDevice(name, description, getCallerController(), res, false);
      }
      catch (ContextException ex)
      {
        getProcessor().showError(ex);
        error = true;
      }
    }
    while (error);
    
    if (deviceContext == null)
      return null;
    
    // Execute interactive device configuration
    
    try
    {
      boolean connectionError;
      
      do
      {
        connectionError = false;
        
        // Try to connect
        
        if (deviceContext.getDriver().isUsesConnections())
        {
          try
          {
            getCallerController().sendFeedback(2, Lsres.get().getString("devConnectingToDevice"));
            deviceContext.getDriver().connect();
            getCallerController().sendFeedback(2, Lsres.get().getString("devConnectionSuccessful"));
          }
          catch (Exception ex)
          {
            connectionError = true;
            
            // In a do-while, continue jumps to the condition, which is true here, so the
            // connection is retried after the properties were edited. A false result abandons
            // configuration, but the device is kept.
            if (!handleConnectionError(deviceContext, ex))
              break;
            
            continue;
          }
        }
        
        // Read device assets
        
        if (deviceContext.getDriver().isUsesAssets())
        {
          // A cancelled asset editor or a read failure stops configuration without a retry.
          if (!editDeviceAssets(deviceContext))
            break;
        }
      }
      while (connectionError);
    }
    finally
    {
      if (deviceContext.getDriver().isUsesConnections())
      {
        try
        {
          // A disconnect failure is only logged, so it cannot stop start() from running.
          deviceContext.getDriver().disconnect();
        }
        catch (Exception ex)
        {
          Log.DEVICE.error("Error disconnecting from device during account creation", ex);
        }
      }
      
      // (Re-)start in any case
      
      deviceContext.start();
    }
    
    CreateActionResult result = new CreateActionResult(deviceContext);
    
    ActionDefinition setupAction = deviceContext.getActionDefinition("setup");
    if (setupAction == null)
      return result;
    
    // The creation result is returned either way; the redirect only adds the setup step.
    redirect(deviceContext, setupAction, parameters);
    
    return result;
  }
  
  private boolean editDeviceAssets(DefaultDeviceContext deviceContext)
  {
    try
    {
      getCallerController().sendFeedback(2, Lsres.get().getString("devReadingAssets"));
      
      // The edited table, not the raw read, becomes the assets variable.
      DataTable assets = deviceContext.convertAssetsToDataTable(deviceContext.getDriver().readAssets());
      
      assets = getProcessor().editData(Cres.get().getString("assets"), assets, false, false, "st_device", "ls_devices_adding", null, deviceContext, null, null, null);
      
      if (assets == null)
        return false;
      
      deviceContext.setVariable("assets", Server.getCallerController(), assets);
      
      return true;
    }
    catch (Exception ex)
    {
      getProcessor().showError(Cres.get().getString("error"), 4, Lsres.get().getString("devErrReadingAssets") + ex.getMessage(), ex);
      return false;
    }
  }
  
  /**
   * Returns true when the user has edited the connection properties, so the connection is tried
   * again; false when the user cancels or the device has no connection properties to edit.
   */
  private boolean handleConnectionError(DefaultDeviceContext deviceContext, Exception ex) throws ContextException
  {
    Log.DEVICE.error(Lsres.get().getString("devConnectionError"), ex);
    
    getProcessor().showMessage(Lsres.get().getString("devConnectionError"), ex.getMessage() != null ? ex.getMessage() : ex.toString(), 4);
    
    DataTable connectionProperties = null;
    
    // The variable is read only when the device defines it. Otherwise connectionProperties stays
    // null and the method returns false, which ends the retry loop.
    if (deviceContext.getVariableDefinition("connectionProperties", getCallerController()) != null)
      connectionProperties = deviceContext.getVariable("connectionProperties", getCallerController());
    
    if (connectionProperties != null)
    {
      connectionProperties = getProcessor().editData(Cres.get().getString("connectionProperties"), connectionProperties, false, false, "st_device", "ls_devices_adding", null, deviceContext, null, null, null);
      
      if (connectionProperties == null)
        return false;
      
      deviceContext.setVariable("connectionProperties", getCallerController(), connectionProperties);
    }
    
    return connectionProperties != null;
  }
  
  private TableFormat getCreationFormat()
  {
    TableFormat format = new TableFormat(1, 1);
    
    FieldFormat ff = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + "><H=" + Lsres.get().getString("devDeviceDriverHelp") + ">");
    
    // A null entry comes first as the prompt option, ahead of the drivers supplied by plugins.
    ff.addSelectionValue(null, Lsres.get().getString("devSelectDriver"));
    ff.getSelectionValues().putAll(Server.getPluginDirector().getDevicePluginsMap());
    
    format.addField(ff);
    
    // The binding recomputes the table once a driver is chosen.
    DeviceHelper.addDevicePropertiesBinding(format);
    
    return format;
  }
}

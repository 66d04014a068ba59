/*
 * Acts as a user's container of device contexts. It declares the "add" and "creationProperties"
 * functions and the create and guide actions, and builds each child as a DefaultDeviceContext
 * backed by a newly created driver plugin. Device creation reaches createDevice from callFadd or
 * from DeviceManager.create. createDevice calls createChild with the driver id read from the
 * creation table, then sets the description, fills connection properties from that table and lets
 * the driver configure the device account. callFcreationProperties prepares, for a chosen driver,
 * the record a client fills in before adding a device.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.user.UserContext;

/**
 * Type-specific user context.
 */
public class DevicesContext<C extends ServerContext> extends EditableChildrenContext<C>
{
  public static final String F_ADD = "add";

  /**
   * Result format of "add": one string field holding the new device's path, as built in callFadd.
   */
  public static final TableFormat FOFT_ADD = new TableFormat(FieldFormat.create("path", 'S'));

  public static final String F_CREATION_PROPERTIES = "creationProperties";

  private static final String A_GUIDE = "guide";

  /**
   * Owner passed to every DefaultDeviceContext that buildChild creates.
   */
  private final UserContext userContext;

  public DevicesContext(UserContext userContext)
  {
    super("devices", Lsres.get().getString("devDevice"), ContextUtils.getTypeForClass(DeviceContext.class), null);

    setIndex(300);

    this.userContext = userContext;

    setDescription(Lsres.get().getString("devDevices"));
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    // "add" takes a table in DEVICE_CREATION_FORMAT and returns FOFT_ADD; like the create action
    // below, it is limited to manager permissions.
    FunctionDefinition fd = new FunctionDefinition(F_ADD, DeviceHelper.DEVICE_CREATION_FORMAT, FOFT_ADD, Lsres.get().getString("devAddDevice"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
  
    addFunctionDefinition(fd);

    // Declared without input or output formats; callFcreationProperties builds its result format
    // anew from the chosen driver on each call.
    addFunctionDefinition(new FunctionDefinition(F_CREATION_PROPERTIES, null, null));

    // The create action runs CreateDeviceAction, is marked as the container's default action and
    // needs manager permissions.
    ServerActionDefinition add = new ServerActionDefinition("create", CreateDeviceAction.class);

    add.setDescription(Lsres.get().getString("devAddDevice"));
    add.setIcon("cm_create");
    add.setDefault(true);
    add.setPermissions(ServerPermissionChecker.getManagerPermissions());

    addActionDefinition(add);

    addActionDefinition(new ShowGuideAction(A_GUIDE, Lsres.get().getString("devTutorialConnectDataTerminal"), this, "3_connectdt"));

    setIconId("st_devices");

    addHelpAction("ls_conref_devices");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    try
    {
      // type is a plugin id. Any failure here, including an unknown id or a plugin that isn't a
      // DeviceDriver, is rethrown as a ContextException that keeps the original message and cause.
      DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin(type);

      return new DefaultDeviceContext(driver, userContext, cname);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  @Override
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException
  {
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) context;

    // Only the source's driver id is reused; the copy gets the new name and description through
    // the same creation-table shape that createDevice uses.
    return createChild(caller, newName, false, new DataTable(DeviceHelper.DEVICE_CREATION_FORMAT, deviceContext.getDriver().getId(), newName, newDescription));
  }

  DefaultDeviceContext createDevice(String name, String description, CallerController caller, DataTable childInfo, boolean start) throws ContextException
  {
    // The child type comes from the "driver" field of childInfo through getChildTypeByChildInfo;
    // the start flag is passed straight to createChild.
    DefaultDeviceContext deviceContext = (DefaultDeviceContext) createChild(caller, name, false, getChildTypeByChildInfo(childInfo), childInfo, start);

    VariableDefinition vd = deviceContext.getVariableDefinition("genericProperties", caller);

    // The description is written only when the device has a genericProperties variable and the
    // description is non-empty, so "" leaves the current value untouched.
    if (vd != null && description != null && description.length() > 0)
    {
      deviceContext.setVariableField("genericProperties", "description", description, caller);
    }

    // Only devices that define connectionProperties get this step: the current table is read,
    // values from the creation table are copied into it, and the result is written back.
    if (deviceContext.getVariableDefinition("connectionProperties", caller) != null)
    {
      // Copying connection properties.

      DataTable connectionProperties = deviceContext.getVariable("connectionProperties", caller);

      DataTableReplication.copy(childInfo, connectionProperties);

      deviceContext.setVariable("connectionProperties", caller, connectionProperties);
    }
    
    // Account configuration runs after the description and connection properties are stored, so
    // the driver works with those values.
    deviceContext.getDriver().configureDeviceAccount(deviceContext);
    
    return deviceContext;
  }

  @Override
  protected String getChildTypeByChildInfo(DataTable childInfo)
  {
    // The child type is the driver plugin id held in the "driver" field of the first record.
    return childInfo.rec().getString("driver");
  }

  public DataTable callFadd(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
      throws ContextException
  {
    String name = parameters.rec().getString("name");
    
    // The description field is optional in the incoming table. When it is missing, "" is used and
    // createDevice skips setting the description.
    String description = parameters.getFormat().hasField("description") ? parameters.rec().getString("description") : "";
    
    DefaultDeviceContext deviceContext = createDevice(name, description, caller, parameters, true);
    
    // Returns a single-row FOFT_ADD table holding the new device's context path.
    return new DataTable(FOFT_ADD, deviceContext.getPath());
  }
  
  public DataTable callFcreationProperties(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
      throws ContextException
  {
    DataRecord cur = parameters.rec();
    
    // The driver instance is local and used only to get its connection properties format.
    DeviceDriver driver = (DeviceDriver) Server.getPluginDirector().createNewPlugin(cur.getString("driver"));
    
    TableFormat connectionProperties = driver.createConnectionPropertiesFormat();
    
    // The driver field is inserted at index 0 so the record starts with it, and then DeviceHelper
    // adds its bindings.
    connectionProperties.addField(DeviceHelper.DRIVER_FIELD, 0);
    
    DeviceHelper.addDevicePropertiesBinding(connectionProperties);
   
    DataRecord rec = new DataRecord(connectionProperties);
    
    // Incoming values, such as the driver, are copied first; name is then overwritten with a name
    // generated from the driver's short id, so any name the client sent is replaced.
    DataTableReplication.copyRecord(cur, rec);
    
    rec.setValue("name", generateChildName(driver.getShortId()));
    
    return rec.wrap();
  }
}

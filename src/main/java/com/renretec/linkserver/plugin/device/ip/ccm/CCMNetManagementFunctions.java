/*
 * Registers two manager-only functions on a net-management context.
 * getConfigurationReadWriteSettings resolves a device path to its IpHostDeviceDriver and hands a
 * device type and a settings table to that driver's CCM. references finds a named script in a
 * supplied scripts table. For a script table, it lists each variable referenced by a send
 * expression that the device's script variables do not define. For a parameterizer, it returns an
 * empty table in the parameterizer's format. The static initializer fills the input and output
 * formats before install builds definitions from them.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.parameterization.Parameterizer;
import com.renretec.linkserver.parameterization.ParameterizerException;
import com.renretec.linkserver.parameterization.ParameterizerFactory;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.util.List;

public class CCMNetManagementFunctions
{
  public static final String F_GET_CONFIGURATION_READ_WRITE_SETTINGS = "getConfigurationReadWriteSettings";
  /**
   * This field is public, mutable and not final; its three fields are added in the static block
   * below.
   */
  public static TableFormat FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS = new TableFormat(1, 1);
  public static final String F_REFERENCES = "references";
  public static final String FIF_REFERENCES_SCRIPTS = "scripts";
  public static final String FIF_REFERENCES_SCRIPT_NAME = "scriptName";
  public static final String FOF_REFERENCES_NAME = "name";
  public static final String FOF_REFERENCES_VALUE = "value";
  public static final TableFormat FIFT_REFERENCES;
  public static final TableFormat FOFT_REFERENCES;
  
  
  /**
   * FIFT_REFERENCES takes the scripts table, the name of the script to inspect and the path of the
   * device whose variables count as defined.
   */
  static
  {
    FieldFormat ff = FieldFormat.create("ccmDevicePath", 'S', Lres.get().getString("ccmDevicePath"));
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff);
    ff = FieldFormat.create("ccmDeviceType", 'S', Lres.get().getString("ccmDeviceType"));
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff);
    ff = FieldFormat.create("ccmReadWriteSettings", 'T', Lres.get().getString("ccmReadWriteSettings"));
    FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS.addField(ff);
    FIFT_REFERENCES = new TableFormat(1, 1);
    FieldFormat ff1 = FieldFormat.create(FIF_REFERENCES_SCRIPTS, 'T');
    FIFT_REFERENCES.addField(ff1);
    ff1 = FieldFormat.create(FIF_REFERENCES_SCRIPT_NAME, 'S');
    FIFT_REFERENCES.addField(ff1);
    ff1 = FieldFormat.create("ccmDevicePath", 'S');
    FIFT_REFERENCES.addField(ff1);
    // Output rows have a read-only name and an editable value; the script-table path fills only
    // name.
    FOFT_REFERENCES = new TableFormat();
    FieldFormat ff2 = FieldFormat.create(FOF_REFERENCES_NAME, 'S', Cres.get().getString("name"));
    ff2.setReadonly(true);
    FOFT_REFERENCES.addField(ff2);
    ff2 = FieldFormat.create(FOF_REFERENCES_VALUE, 'S', Cres.get().getString("value"));
    FOFT_REFERENCES.addField(ff2);
  }
  
  public static void install(BaseServerContext netmanagementContext)
  {
    // Both definitions get manager permissions and are added to the context in this order.
    FunctionDefinition fd = new FunctionDefinition(F_GET_CONFIGURATION_READ_WRITE_SETTINGS, FIFT_GET_CONFIGURATION_READ_WRITE_SETTINGS, null, null);
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(new FunctionImplementation()
    {
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        DataRecord rec = parameters.rec();
        // Null covers three cases: no context at the path, a context that is not a
        // DefaultDeviceContext, or a driver whose class is not exactly IpHostDeviceDriver.
        IpHostDeviceDriver driver = CCMNetManagementFunctions.getDriver(rec.getString("ccmDevicePath"), caller);
        if(driver == null)
        {
          throw new ContextException("Function " + F_GET_CONFIGURATION_READ_WRITE_SETTINGS + " supported only for " + IpHostDeviceDriver.class.getSimpleName() + " context");
        }
        String deviceType = rec.getString("ccmDeviceType");
        DataTable deviceSettings = rec.getDataTable("ccmReadWriteSettings");
        return driver.getCcm().getDeviceConfigurationReadWriteSettings(deviceType, deviceSettings);
      }
    });
    netmanagementContext.addFunctionDefinition(fd);
    fd = new FunctionDefinition(F_REFERENCES, FIFT_REFERENCES, null, null);
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    fd.setImplementation(
        new FunctionImplementation()
        {
          public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
          {
            try
            {
              // An unknown script name yields an empty references table rather than an error.
              DataTable scripts = parameters.rec().getDataTable(FIF_REFERENCES_SCRIPTS);
              String scriptName = parameters.rec().getString(FIF_REFERENCES_SCRIPT_NAME);
              DataRecord srec = getScriptRecord(scripts, scriptName);
              if(srec == null)
              {
                return new DataTable(FOFT_REFERENCES);
              }
              Integer scriptType = srec.getInt("ccmScriptType");
              // 0 is a script table, 1 is a parameterizer
              if(scriptType == CCMContext.VF_CCM_SCRIPT_TYPE_SCRIPT)
              {
                // Script-table rows are checked against the device's variables, while
                // parameterizer scripts do not look at the device or the caller.
                return processScriptTable(srec, parameters, caller, request);
              }
              else if(scriptType == CCMContext.VF_CCM_SCRIPT_TYPE_PARAMETERIZER)
              {
                return processParameterizer(srec);
              }
              else
              {
                throw new ContextException("Unknown script type: " + scriptType);
              }
            }
            catch(Exception ex)
            {
              // Every failure, including the ContextException for an unknown type and any
              // SyntaxErrorException from parsing, is rewrapped with its message, so callers see
              // only ContextException.
              throw new ContextException(ex.getMessage(), ex);
            }
          }
          
          // For each row of the script's ccmScript table, parses the scriptTableSend text as an
          // expression and adds a row for each referenced field not named in the device's
          // variables. Nothing is deduplicated, so {password} in two rows with no password
          // variable gives two rows. With the variables password and commandPrompt, a send of
          // 'show ' + {configurationType} + '-config' adds one row, configurationType.
          private DataTable processScriptTable(DataRecord srec, DataTable parameters, CallerController caller, RequestController request) throws SyntaxErrorException
          {
            DataTable result = new DataTable(FOFT_REFERENCES);
            String columnName = "scriptTableSend";
            DataTable variables = getVariables(parameters.rec().getString("ccmDevicePath"), caller, request);
            for(DataRecord rec : srec.getDataTable("ccmScript"))
            {
              Expression exp = new Expression(rec.getString(columnName));
              List<Reference> refs = ExpressionUtils.findReferences(exp);
              for(Reference ref : refs)
              {
                String field = ref.getField();
                if(!hasInVariables(field, variables))
                {
                  DataRecord r = result.addRecord();
                  r.setValue(FOF_REFERENCES_NAME, field);
                }
              }
            }
            return result;
          }
          
          // Parses the script's XML with ParameterizerFactory and returns a new table built from
          // the parameterizer's format; a ParameterizerException is turned into a
          // ContextException.
          private DataTable processParameterizer(DataRecord srec) throws ContextException
          {
            try
            {
              Parameterizer par = ParameterizerFactory.fromXML(srec.getString("ccmScriptParameterizer"));
              return new DataTable(par.getFormat(), true);
            }
            catch(ParameterizerException ex)
            {
              throw new ContextException(ex);
            }
          }
          
          // A linear scan returns the first row whose ccmScriptName equals scriptName; a null
          // scriptName throws NullPointerException, which the catch in execute wraps.
          private DataRecord getScriptRecord(DataTable scripts, String scriptName)
          {
            for(DataRecord rec : scripts)
            {
              if(scriptName.equals(rec.getString("ccmScriptName")))
              {
                return rec;
              }
            }
            return null;
          }
          
          // Walks the device variable ccmConfigReadWrite, then its ccmReadWriteSettings subtable,
          // then ccmScriptVariables. A missing step, a context that is not a DeviceContext, or a
          // ContextException gives null, which hasInVariables treats as having no variables, so
          // every reference is reported. This accepts any DeviceContext, whereas getDriver
          // requires a DefaultDeviceContext.
          private DataTable getVariables(String devicePath, CallerController caller, RequestController request)
          {
            ServerContext con = Server.getContextManager().get(devicePath, caller);
            if(con != null && con instanceof DeviceContext)
            {
              try
              {
                DataTable config = con.getVariable("ccmConfigReadWrite", caller, request);
                if(config == null)
                {
                  return null;
                }
                DataTable rwSettings = config.rec().getDataTable("ccmReadWriteSettings");
                if(rwSettings == null)
                {
                  return null;
                }
                return rwSettings.rec().getDataTable("ccmScriptVariables");
              }
              catch(ContextException ex)
              {
                return null;
              }
            }
            return null;
          }
          
          // Uses a case-sensitive exact match against scriptTableVariableName.
          private boolean hasInVariables(String field, DataTable variables)
          {
            if(variables == null)
            {
              return false;
            }
            for(DataRecord rec : variables)
            {
              if(field.equals(rec.getString("scriptTableVariableName")))
              {
                return true;
              }
            }
            return false;
          }
        });
    netmanagementContext.addFunctionDefinition(fd);
  }
  
  /**
   * Resolves the path with the server's default caller controller instead of a supplied one.
   */
  public static IpHostDeviceDriver getDriver(String devicePath)
  {
    return getDriver(devicePath, Server.getCallerController());
  }
  
  private static IpHostDeviceDriver getDriver(String devicePath, CallerController caller)
  {
    ServerContext sContext = Server.getContextManager().get(devicePath, caller);
    if(sContext != null && sContext instanceof DefaultDeviceContext)
    {
      DefaultDeviceContext deviceContext = (DefaultDeviceContext)sContext;
      DeviceDriver driver = deviceContext.getDriver();
      // This compares classes for equality, so a subclass of IpHostDeviceDriver is rejected and
      // null is returned.
      if(driver.getClass().equals(IpHostDeviceDriver.class))
      {
        return (IpHostDeviceDriver)driver;
      }
      else
      {
        return null;
      }
    }
    else
    {
      return null;
    }
  }
}

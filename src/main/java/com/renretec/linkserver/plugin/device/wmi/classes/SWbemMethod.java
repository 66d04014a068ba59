/*
 * Wraps one WMI method and builds from it the function definition through which the method is
 * called. buildFunctionDefinition reads the name and the in and out parameter objects, turns each
 * parameter property into a field with WmiObject.buildTableFormat, and puts those fields behind a
 * path field in a one-record input.
 */
package com.renretec.linkserver.plugin.device.wmi.classes;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.wmi.Lres;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

import java.util.Map;

/**
 * A method of a WMI class (SWbemMethod), with its in and out parameters given as objects whose
 * properties are the parameters.
 */
public class SWbemMethod extends WmiObject
{
  public SWbemMethod(WmiVariant value)
  {
    super(value);
  }
  
  public String getName() throws WmiException
  {
    // A missing name gives null, not the text "null".
    Object name = get("Name").toJava();
    return name == null ? null : name.toString();
  }
  
  public String getNameSafely()
  {
    try
    {
      return getName();
    }
    catch (Exception ex)
    {
      // Any failure, runtime ones included, gives the placeholder, so logging with it never
      // throws.
      return "<unknown method>";
    }
  }
  
  /**
   * The in parameters; a null object if the method takes none.
   */
  public SWbemObject getInParameters() throws WmiException
  {
    return new SWbemObject(get("InParameters"));
  }
  
  /**
   * The out parameters (ReturnValue among them); a null object if the method has none.
   */
  public SWbemObject getOutParameters() throws WmiException
  {
    return new SWbemObject(get("OutParameters"));
  }
  
  /**
   * A function named as the method. Its input is the path of the object to call the method on
   * (chosen among the given paths; empty calls it on the class) followed by the in parameters, all
   * editable; its output is the out parameters.
   */
  public FunctionDefinition buildFunctionDefinition(Map<String, String> objectPathSelectionValues, WmiProxy proxy, String group) throws WmiException
  {
    String name = getName();
    
    TableFormat input = new TableFormat(1, 1);
    FieldFormat path = FieldFormat.create(WmiService.FIELD_PATH, FieldFormat.STRING_FIELD, Lres.get().getString("objectPath"));
    path.setSelectionValues(objectPathSelectionValues);
    // Paths outside the offered list may also be typed in.
    path.setExtendableSelectionValues(true);
    input.addField(path);
    
    SWbemObject inParameters = getInParameters();
    // With no in parameters the input holds only the path field.
    if (!inParameters.isNull())
    {
      for (FieldFormat each : inParameters.buildTableFormat(proxy))
      {
        // Cloned so the parameter object's field is left unchanged, then made editable:
        // createFieldFormat marks a field read-only unless the property carries the write
        // qualifier, yet every call argument must be settable.
        FieldFormat parameter = each.clone();
        parameter.setReadonly(false);
        input.addField(parameter);
      }
    }
    
    SWbemObject outParameters = getOutParameters();
    // A method without out parameters gets an empty output format rather than null.
    TableFormat output = outParameters.isNull() ? new TableFormat() : outParameters.buildTableFormat(proxy);
    
    // The method name doubles as the function's description; the group is passed through
    // unchanged.
    return new FunctionDefinition(name, input, output, name, group);
  }
}

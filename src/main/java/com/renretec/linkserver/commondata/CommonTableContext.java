/*
 * Keeps two variables in step: "fields" defines the columns, and "value" holds records whose
 * format getValueFormat derives from the current fields on every call. setVfields, getVvalue and
 * setVvalue wrap the default setter and getter. Setting the fields stores the old records again,
 * so they are reshaped to the new columns. Setting the value always copies the input into the
 * derived format first. The "view" function just returns the value as the caller sees it.
 */
package com.renretec.linkserver.commondata;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;

/**
 * One common table: its "fields" variable lists the columns (name, type, description) and its
 * "value" variable holds the records, in the format those columns make. Changing the columns
 * carries the records over by field name. The "view" function gives the value a group copies to
 * its members when the table is the master of a variable of the same name.
 */
public class CommonTableContext extends EditableChildContext
{
  public static final String V_FIELDS = "fields";
  public static final String V_VALUE = "value";
  public static final String F_VIEW = "view";
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_DESCRIPTION = "description";
  
  public static final TableFormat VFT_FIELDS = new TableFormat(true);
  
  /**
   * The view function takes one record with a string "group" field, which callFview does not read.
   */
  public static final TableFormat FIFT_VIEW = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'S', Cres.get().getString("name"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_FIELDS.addField(ff);
    
    // A type is stored as a one-character string made from FieldFormat's type constant, and
    // getValueFormat reads back its first character.
    ff = FieldFormat.create(FIELD_TYPE, 'S', Cres.get().getString("type"), String.valueOf(FieldFormat.STRING_FIELD));
    ff.addSelectionValue(String.valueOf(FieldFormat.STRING_FIELD), Lsres.get().getString("cdTypeString"));
    ff.addSelectionValue(String.valueOf(FieldFormat.INTEGER_FIELD), Lsres.get().getString("cdTypeInteger"));
    ff.addSelectionValue(String.valueOf(FieldFormat.LONG_FIELD), Lsres.get().getString("cdTypeLong"));
    ff.addSelectionValue(String.valueOf(FieldFormat.FLOAT_FIELD), Lsres.get().getString("cdTypeFloat"));
    ff.addSelectionValue(String.valueOf(FieldFormat.DOUBLE_FIELD), Lsres.get().getString("cdTypeDouble"));
    ff.addSelectionValue(String.valueOf(FieldFormat.BOOLEAN_FIELD), Lsres.get().getString("cdTypeBoolean"));
    ff.addSelectionValue(String.valueOf(FieldFormat.DATE_FIELD), Lsres.get().getString("cdTypeDate"));
    VFT_FIELDS.addField(ff);
    
    VFT_FIELDS.addField(FieldFormat.create(FIELD_DESCRIPTION, 'S', Cres.get().getString("description"), ""));
    
    FIFT_VIEW.addField(FieldFormat.create("<group><S><F=N>"));
  }
  
  public CommonTableContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(CommonDataContext.VFT_CHILD_INFO, false);
    
    VariableDefinition vd = new VariableDefinition(V_FIELDS, VFT_FIELDS, true, true, Lsres.get().getString("cdFields"), "default");
    // Only manager permissions may write the columns, because changing them reshapes every record.
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    
    // The format of the value follows the fields, so the definition has none of its own
    vd = new VariableDefinition(V_VALUE, null, true, true, Lsres.get().getString("cdValue"), "default");
    addVariableDefinition(vd);
    
    FunctionDefinition fd = new FunctionDefinition(F_VIEW, FIFT_VIEW, null, Lsres.get().getString("cdView"), "default");
    // Marked concurrent; the function only reads the value.
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    addConfigureAction(false);
    addDeleteAction();
    
    setIconId("st_common_table");
  }
  
  /**
   * The format of the records: one field for each record of "fields".
   */
  public TableFormat getValueFormat() throws ContextException
  {
    TableFormat format = new TableFormat(true);
    // Fields are read as the context manager's caller rather than the requester, so the format
    // does not depend on who asks.
    for (DataRecord rec : getVariable(V_FIELDS, getContextManager().getCallerController()))
    {
      String type = rec.getString(FIELD_TYPE);
      // A null or empty type falls back to a string column; any other type uses its first
      // character as the field type.
      format.addField(FieldFormat.create(rec.getString(FIELD_NAME), type != null && type.length() > 0 ? type.charAt(0) : FieldFormat.STRING_FIELD, rec.getString(FIELD_DESCRIPTION)));
    }
    return format;
  }
  
  public void setVfields(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The records are read before the fields change, while they still have the old columns.
    DataTable records = getVariable(V_VALUE, getContextManager().getCallerController());
    executeDefaultSetter(def, caller, value);
    // The records are brought to the new columns
    setVariable(V_VALUE, getContextManager().getCallerController(), records);
  }
  
  public DataTable getVvalue(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Before anything is stored the stored value is null, and an empty table in the current column
    // format is returned instead.
    DataTable stored = executeDefaultGetter(def.getName(), caller, false, false);
    return stored != null ? stored : new DataTable(getValueFormat());
  }
  
  public void setVvalue(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // The input is copied into the derived format, so a column that exists only in the new format
    // gets no values from the input.
    DataTable records = new DataTable(getValueFormat());
    DataTableReplication.copy(value, records, true, true, true);
    executeDefaultSetter(def, caller, records);
  }
  
  public DataTable callFview(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The value is read with the caller's rights, and the function's parameters are not used.
    return getVariable(V_VALUE, caller);
  }
}

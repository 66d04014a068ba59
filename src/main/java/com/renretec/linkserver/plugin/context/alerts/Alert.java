/*
 * Maps the alert properties record to a bean. The static block builds one shared FORMAT with name,
 * description, enabled and message fields, and every constructor hands that format to
 * AggreGateBean. The no-argument constructor creates an empty bean, and the DataRecord constructor
 * wraps an existing record. The field names in FORMAT match the Java field names below, and the
 * getters and setters only read and write those fields. AlertContext uses FORMAT as its childInfo
 * format and reads the message as an expression, falling back to the description when the message
 * is empty.
 */
package com.renretec.linkserver.plugin.context.alerts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

/**
 * Properties of an alert (the childInfo of an alert context). The message is an expression
 * evaluated against the context and data that raised the alert.
 */
public class Alert extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_MESSAGE = "message";
  
  /**
   * One mutable static format shared by all alerts; it is filled once when the class loads.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name is the only field with a change warning in its help and with both length and syntax
    // validators.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    // The description only gets a length check, not the name syntax check.
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    FORMAT.addField("<" + FIELD_MESSAGE + "><S><D=" + Cres.get().getString("message") + "><H=" + Lsres.get().getString("alMessageHelp") + "><E=expression>");
  }
  
  private String name;
  private String description;
  private boolean enabled;
  private String message;
  
  public Alert()
  {
    super(FORMAT);
  }
  
  public Alert(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * Name and description are assigned after this() has run, so they replace whatever the base
   * constructor set. enabled and message keep their Java defaults, false and null.
   */
  public Alert(String name, String description)
  {
    this();
    this.name = name;
    this.description = description;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public String getMessage()
  {
    return message;
  }
  
  public void setMessage(String message)
  {
    this.message = message;
  }
}

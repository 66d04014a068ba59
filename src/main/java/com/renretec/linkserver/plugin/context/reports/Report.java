/*
 * Describes a report's settings as a bean bound to one shared table format with three string
 * fields: name, description and expression. The static block builds that format when the class
 * loads, and both constructors pass it to the base class, the second along with a record to read
 * from.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * Properties of a report (the childInfo of a report context): the expression giving the data
 * table the report shows.
 */
public class Report extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_EXPRESSION = "expression";
  
  /**
   * Shared by every Report and by the reports container; it is complete once the static block
   * below has run, so any code reading FORMAT after class loading sees all three fields.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name field carries a help text about renaming and both the length and syntax validators
    // for names; its label comes from the plug-in bundle.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Lres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><D=" + Lres.get().getString("description") + ">");
    // Only the length of the description is checked.
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    FORMAT.addField(ff);
    
    // The expression field carries its own help text and, unlike the others, no validator.
    ff = FieldFormat.create("<" + FIELD_EXPRESSION + "><S><D=" + Lres.get().getString("expression") + "><E=expression>");
    ff.setHelp(Lres.get().getString("expressionHelp"));
    FORMAT.addField(ff);
  }
  
  private String name;
  private String description;
  private String expression;
  
  public Report()
  {
    super(FORMAT);
  }
  
  public Report(DataRecord data)
  {
    super(FORMAT, data);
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
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
}

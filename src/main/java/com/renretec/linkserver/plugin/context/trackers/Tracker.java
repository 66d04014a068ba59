/*
 * Holds the editable properties of one tracker as a bean tied to a single table format. FORMAT
 * declares one field for each bean property, with the same name, so conversions between the bean
 * and a data table match them by name. TrackerContext reads this bean from its "childInfo"
 * variable to decide whether and how often to evaluate the expression, and whether the tracker is
 * hidden when no status matches.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;

/**
 * Properties of a tracker: an expression evaluated every period whose value the tracker shows,
 * e.g. the number of online devices.
 */
public class Tracker extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_ENABLED = "enabled";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_PERIOD = "period";
  public static final String FIELD_HIDE_WITHOUT_STATUS = "hideWithoutStatus";
  
  /**
   * The default period, 10000 ms, becomes the default value of the period field in FORMAT.
   */
  private static final long DEFAULT_PERIOD = 10000L;
  
  /**
   * FORMAT is filled once, in the static block below, and is shared by every Tracker and by the
   * "childInfo" variable of each tracker context.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The name field is checked for both length and syntax, and its help text warns about
    // renaming.
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Cres.get().getString("name") + ">");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><F=C><D=" + Cres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    FORMAT.addField(ff);
    
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><E=expression>");
    // The period field only accepts values from 100 to Long.MAX_VALUE ms. This matches the 100 ms
    // floor that TrackerContext.schedule applies to stored values.
    FORMAT.addField("<" + FIELD_PERIOD + "><L><A=" + DEFAULT_PERIOD + "><D=" + Lsres.get().getString("trkUpdatePeriod") + "><V=<L=100 " + Long.MAX_VALUE + ">><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(0, 4) + ">");
    FORMAT.addField("<" + FIELD_HIDE_WITHOUT_STATUS + "><B><D=" + Lsres.get().getString("trkHideWithoutStatus") + ">");
  }
  
  private String name;
  private String description;
  private boolean enabled;
  private String expression;
  private long period;
  private boolean hideWithoutStatus;
  
  /**
   * The no-argument constructor binds the bean to FORMAT. The conversions that create beans from
   * tables rely on it.
   */
  public Tracker()
  {
    super(FORMAT);
  }
  
  /**
   * Builds a tracker whose properties are read from one record laid out in FORMAT.
   */
  public Tracker(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * Sets only the name, description and expression. The enabled, period and hide-without-status
   * properties keep whatever the no-argument constructor leaves in them.
   */
  public Tracker(String name, String description, String expression)
  {
    this();
    this.name = name;
    this.description = description;
    this.expression = expression;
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
  
  public String getExpression()
  {
    return expression;
  }
  
  public void setExpression(String expression)
  {
    this.expression = expression;
  }
  
  public long getPeriod()
  {
    return period;
  }
  
  public void setPeriod(long period)
  {
    this.period = period;
  }
  
  public boolean isHideWithoutStatus()
  {
    return hideWithoutStatus;
  }
  
  public void setHideWithoutStatus(boolean hideWithoutStatus)
  {
    this.hideWithoutStatus = hideWithoutStatus;
  }
}

/*
 * Holds one status rule of a tracker as a bean tied to its own table format. The "statuses"
 * variable of a tracker context stores a list of these rules. TrackerContext.findStatus turns that
 * list back into beans and uses the description and color of the first rule whose expression holds
 * for the current value. Field names in FORMAT match the bean properties, so table conversion maps
 * them by name.
 */
package com.renretec.linkserver.plugin.context.trackers;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.Lsres;

import java.awt.Color;

/**
 * A status a tracker can show: the first status (in table order) whose expression is true for the
 * tracker's current value, referred to as {tracker/}, gives the tracker its description and color.
 */
public class TrackerStatus extends AggreGateBean
{
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_EXPRESSION = "expression";
  public static final String FIELD_COLOR = "color";
  
  public static final TableFormat FORMAT = new TableFormat();
  
  static
  {
    FORMAT.addField("<" + FIELD_DESCRIPTION + "><S><D=" + Cres.get().getString("description") + ">");
    // The expression field carries help text and an expression editor, because users write these
    // expressions against the tracker's value.
    FORMAT.addField("<" + FIELD_EXPRESSION + "><S><D=" + Cres.get().getString("expression") + "><H=" + Lsres.get().getString("trkStatusExpressionHelp") + "><E=expression>");
    FORMAT.addField("<" + FIELD_COLOR + "><C><F=N><D=" + Cres.get().getString("color") + ">");
  }
  
  private String description;
  private String expression;
  private Color color;
  
  public TrackerStatus()
  {
    super(FORMAT);
  }
  
  /**
   * Builds a status whose properties are read from one record laid out in FORMAT.
   */
  public TrackerStatus(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * Fills all three properties; TrackerManager.addStatus then converts the bean to a record of
   * FORMAT.
   */
  public TrackerStatus(String description, String expression, Color color)
  {
    this();
    this.description = description;
    this.expression = expression;
    this.color = color;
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
  
  public Color getColor()
  {
    return color;
  }
  
  public void setColor(Color color)
  {
    this.color = color;
  }
}

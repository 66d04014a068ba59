/*
 * Bean for one dashboard element: a title, a type chosen from a fixed set of action command kinds,
 * a window location, a type-specific parameter table and an optional validity expression. FORMAT
 * defines the table layout used when elements are converted to and from a dashboard context's
 * "elements" variable. Its binding asks that context to reshape the parameters table for the
 * chosen type.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

/**
 * Representation of an individual dashboard element - components that can be shown on the dashboard.
 */
public class DashboardElement extends AggreGateBean
{
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_LOCATION = "location";
  public static final String FIELD_PARAMETERS = "parameters";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";

  /**
   * Built once at class load and shared by every instance; the static block below fills it.
   */
  public static TableFormat FORMAT = new TableFormat(true);

  static
  {
    FORMAT.addField(FieldFormat.create("<" + FIELD_TITLE + ">" + "<S>" + "<D=" + Cres.get().getString("title") + ">"));
    // The type defaults to "launchWidget" and offers six selection values. Each is looked up in
    // ActionCommandWrapper when the element is opened or its parameters are rebuilt.
    FieldFormat ff = FieldFormat
        .create("<" + FIELD_TYPE + ">" + "<S>" + "<A=" + "launchWidget" + ">" + "<D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue("launchWidget", Cres.get().getString("widget"));
    ff.addSelectionValue("editData", Cres.get().getString("dtDataTable"));
    ff.addSelectionValue("editProperties", Cres.get().getString("properties"));
    ff.addSelectionValue("showEventLog", Cres.get().getString("elEventLog"));
    ff.addSelectionValue("showSystemTree", Lsres.get().getString("dbSystemTree"));
    ff.addSelectionValue("showReport", Cres.get().getString("report"));
    FORMAT.addField(ff);
    ff = FieldFormat
        .create("<" + FIELD_LOCATION + ">" + "<T>" + "<D=" + Lsres.get().getString("acWindowLocation") + ">");
    // New elements start at a default WindowLocation.
    ff.setDefault(new WindowLocation().toDataTable());
    FORMAT.addField(ff);
    ff = FieldFormat
        .create("<" + FIELD_PARAMETERS + ">" + "<T>" + "<D=" + Cres.get().getString("parameters") + ">");
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + ">" + "<S>" + "<D=" + Lsres.get().getString("dbValidityExpression") + ">" + "<E="
        + "expression" + ">"));

    // Parameters are rebuilt by the context's "parameters" function whenever the element type changes
    String ref = FIELD_PARAMETERS;
    // With the field names above, the expression reads {.:parameters('{type}', '{parameters}')}.
    // It calls the "parameters" function of the current context with the row's type and
    // parameters, and the result becomes the new parameters value.
    String exp = "{.:" + "parameters" + "('{" + DashboardElement.FIELD_TYPE + "}', '{"
        + DashboardElement.FIELD_PARAMETERS + "}')}";
    FORMAT.addBinding(ref, exp);
  }

  private String title;
  private String type;
  private WindowLocation location;
  private DataTable parameters;
  private String validityExpression;

  public DashboardElement()
  {
    super(FORMAT);
  }

  /**
   * Copies title, type and parameters from an existing command and keeps a reference to the given
   * location. The validity expression stays unset.
   */
  public DashboardElement(WindowLocation location, GenericActionCommand action)
  {
    this();

    title = action.getTitle();
    type = action.getType();
    this.location = location;
    parameters = action.getParameters();
  }

  public DashboardElement(DataRecord data)
  {
    super(FORMAT, data);
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public WindowLocation getLocation()
  {
    return location;
  }

  public void setLocation(WindowLocation location)
  {
    this.location = location;
  }

  public DataTable getParameters()
  {
    return parameters;
  }

  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }

  public String getValidityExpression()
  {
    return validityExpression;
  }

  public void setValidityExpression(String dependency)
  {
    this.validityExpression = dependency;
  }

  @Override
  public String toString()
  {
    // Short form used in the error log when an element fails to show.
    return "[type=" + type + ", title=" + title + "]";
  }
}

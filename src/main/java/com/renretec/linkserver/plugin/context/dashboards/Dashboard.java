/*
 * Bean for a dashboard's properties, paired with the table format FORMAT that the static block
 * builds once at class load. The field name constants match the bean's property names. That match
 * is what lets DashboardManager convert a bean into a table of this format, and lets the
 * DataRecord constructor read one back. A property added to one side therefore needs a matching
 * field or getter and setter on the other. The labels and help texts of the format come from the
 * message bundles during that single static build.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * Properties of a dashboard (the childInfo of a dashboard context). A relative dashboard (type 0)
 * is opened on the contexts its validity expression selects, through an action installed into
 * them; an absolute one (type 1) is opened on its own. Layout 0 shows the elements in dockable
 * windows, layout 1 in scrollable columns ("columns" of them).
 */
public class Dashboard extends AggreGateBean
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_TITLE = "title";
  public static final String FIELD_TYPE = "type";
  public static final String FIELD_LAYOUT = "layout";
  public static final String FIELD_COLUMNS = "columns";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
  
  public static final int TYPE_RELATIVE = 0;
  public static final int TYPE_ABSOLUTE = 1;
  
  public static final int LAYOUT_DOCKABLE = 0;
  public static final int LAYOUT_SCROLLABLE = 1;
  
  /**
   * Declared above the static block because static initializers run in text order; placed below
   * it, the block would see null.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Lres.get().getString("name") + ">");
    // Label and help strings are fetched once here, so the format keeps the default locale in
    // force at class load.
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><D=" + Lres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_TITLE + "><S><D=" + Lres.get().getString("title") + ">");
    ff.setHelp(Lres.get().getString("titleHelp"));
    FORMAT.addField(ff);
    
    // Only the relative and absolute choices are offered in the format. The int field itself has
    // no check, so setType accepts any other value unchanged.
    ff = FieldFormat.create("<" + FIELD_TYPE + "><I><A=" + TYPE_ABSOLUTE + "><D=" + Lres.get().getString("type") + ">");
    ff.addSelectionValue(TYPE_RELATIVE, Lres.get().getString("typeRelative"));
    ff.addSelectionValue(TYPE_ABSOLUTE, Lres.get().getString("typeAbsolute"));
    FORMAT.addField(ff);
    
    // As with type, the two layout choices are listed only in the format; setLayout takes any int.
    ff = FieldFormat.create("<" + FIELD_LAYOUT + "><I><A=" + LAYOUT_DOCKABLE + "><D=" + Lres.get().getString("layout") + ">");
    ff.addSelectionValue(LAYOUT_DOCKABLE, Lres.get().getString("layoutDockable"));
    ff.addSelectionValue(LAYOUT_SCROLLABLE, Lres.get().getString("layoutScrollable"));
    FORMAT.addField(ff);
    
    // No validator is added to columns here, so the format itself puts no bound on the count.
    FORMAT.addField(FieldFormat.create("<" + FIELD_COLUMNS + "><I><A=2><D=" + Lres.get().getString("columns") + ">"));
    
    ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=expression>");
    // The expression editor is given the extra references that installable contexts define for
    // validity expressions, so the same names are available here.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // The default is an empty table of the listener format, so a new dashboard starts with no
    // listeners rather than a null table.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
    
    // Validity settings only count for relative dashboards.
    FORMAT.addBinding(FIELD_VALIDITY_EXPRESSION + "#enabled", "{" + FIELD_TYPE + "} == " + TYPE_RELATIVE);
    // Each binding compares against the constant's value; with TYPE_RELATIVE = 0 the condition
    // reads "{type} == 0".
    FORMAT.addBinding(FIELD_VALIDITY_LISTENERS + "#enabled", "{" + FIELD_TYPE + "} == " + TYPE_RELATIVE);
  }
  
  private String name;
  private String description;
  private String title;
  private int type;
  private int layout;
  private int columns;
  private String validityExpression;
  /**
   * Keeps whatever list the setter is given; no copy is made.
   */
  private List<ValidityListenerInfo> validityListeners;
  
  public Dashboard()
  {
    super(FORMAT);
  }
  
  public Dashboard(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * An absolute dashboard with the format's defaults for everything else.
   */
  public Dashboard(String name, String description)
  {
    // this() runs first, then the name and description replace whatever it set.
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
  
  public String getTitle()
  {
    return title;
  }
  
  public void setTitle(String title)
  {
    this.title = title;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type)
  {
    this.type = type;
  }
  
  public int getLayout()
  {
    return layout;
  }
  
  public void setLayout(int layout)
  {
    this.layout = layout;
  }
  
  public int getColumns()
  {
    return columns;
  }
  
  public void setColumns(int columns)
  {
    this.columns = columns;
  }
  
  public String getValidityExpression()
  {
    return validityExpression;
  }
  
  public void setValidityExpression(String validityExpression)
  {
    this.validityExpression = validityExpression;
  }
  
  public List<ValidityListenerInfo> getValidityListeners()
  {
    return validityListeners;
  }
  
  public void setValidityListeners(List<ValidityListenerInfo> validityListeners)
  {
    this.validityListeners = validityListeners;
  }
}

/*
 * Holds a widget's properties as a bean described by FORMAT, the table format of a widget
 * context's childInfo. The template is stored as XML text: setTemplate(WidgetTemplate) exports it,
 * and prepareTemplate hands it back for launching, falling back to an empty widget. The launch
 * action reads the default context, and the widget context reads the validity expression and
 * listeners to decide where launch actions are installed.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

/**
 * Properties of a widget (the childInfo of a widget context): its template as XML text (see
 * WidgetTemplate and WidgetExport), the context it runs on when launched by itself, and a validity
 * expression selecting the contexts that get an action launching the widget on them.
 */
public class Widget extends AggreGateBean
{
  /**
   * Field names of FORMAT, matching the bean properties of the same names below.
   */
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_DEFAULT_CONTEXT = "defaultContext";
  public static final String FIELD_TEMPLATE = "template";
  public static final String FIELD_VALIDITY_EXPRESSION = "validityExpression";
  public static final String FIELD_VALIDITY_LISTENERS = "validityListeners";
  
  /**
   * Filled once in the static block below. WidgetsContext also uses it for its children, and
   * WidgetManager uses it to convert beans to tables.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + FIELD_NAME + "><S><D=" + Lres.get().getString("name") + ">");
    // The help text warns about renaming, and the two validators check the name's length and
    // syntax.
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.getValidators().add(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.getValidators().add(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DESCRIPTION + "><S><D=" + Lres.get().getString("description") + ">");
    ff.getValidators().add(ValidatorHelper.DESCRIPTION_LENGTH_VALIDATOR);
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_DEFAULT_CONTEXT + "><S><F=N><D=" + Lres.get().getString("defaultContext") + "><E=context>");
    ff.setHelp(Lres.get().getString("defaultContextHelp"));
    FORMAT.addField(ff);
    
    // Written by the widget editor; hidden from the properties dialog.
    FORMAT.addField(FieldFormat.create("<" + FIELD_TEMPLATE + "><S><F=NH><D=" + Lres.get().getString("template") + ">"));
    
    ff = FieldFormat.create("<" + FIELD_VALIDITY_EXPRESSION + "><S><D=" + Lsres.get().getString("conValidityExpression") + "><E=expression>");
    // The expression editor is offered the extra references available to validity expressions of
    // installable contexts.
    ff.setEditorOptions(StringFieldFormat.encodeExpressionEditorOptions(InstallableContext.createValidityExpressionAdditionalReferences()));
    FORMAT.addField(ff);
    
    ff = FieldFormat.create("<" + FIELD_VALIDITY_LISTENERS + "><T><D=" + Lsres.get().getString("conValidityListeners") + ">");
    // Defaults to an empty table of ValidityListenerInfo rows, so a new widget starts with no
    // listeners.
    ff.setDefault(new DataTable(ValidityListenerInfo.FORMAT));
    FORMAT.addField(ff);
  }
  
  private String name;
  private String description;
  private String defaultContext;
  private String template;
  private String validityExpression;
  private List<ValidityListenerInfo> validityListeners;
  
  public Widget()
  {
    super(FORMAT);
  }
  
  public Widget(DataRecord data)
  {
    super(FORMAT, data);
  }
  
  /**
   * A widget with an empty template.
   */
  public Widget(String name, String description)
  {
    // Goes through the no-argument constructor so FORMAT is set; the template stays null until it
    // is set.
    this();
    this.name = name;
    this.description = description;
  }
  
  /**
   * The template text sent to a client launching the widget: the stored text, or an empty
   * widget's when none was saved yet.
   */
  public String prepareTemplate()
  {
    // Text that is only whitespace counts as no template, so a widget made with the two-argument
    // constructor launches as an empty widget.
    if (template == null || template.trim().length() == 0)
    {
      return WidgetExport.exportToXML(WidgetTemplate.createEmptyWidget());
    }
    
    return template;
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
  
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    this.defaultContext = defaultContext;
  }
  
  public String getTemplate()
  {
    return template;
  }
  
  public void setTemplate(String template)
  {
    this.template = template;
  }
  
  /**
   * Stores the template as its XML text.
   */
  public void setTemplate(WidgetTemplate template)
  {
    // A null template clears the stored text instead of being exported.
    this.template = template != null ? WidgetExport.exportToXML(template) : null;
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

/*
 * Declares the table formats a filter is kept in and puts them on the context. FORMAT carries the
 * filter's name and description, and EventFiltersContext also uses it as its child format. The
 * three settings formats become variables through addSettingsVariable. EventFilterManager fills
 * those variables, and FilterParameterizer reads the rules to extend the additional fields.
 */
package com.renretec.linkserver.plugin.context.filters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.context.EditableChildContext;

/**
 * One event filter. Its "rules" variable has one record per rule: the events named "event" ("*"
 * for any) fired in the contexts matching "mask", of at least "level"; an event log using the
 * filter shows the events that any rule selects. "primaryVisibleFields" says which standard event
 * columns the log shows and "additionalVisibleFields" which fields of the event data.
 */
public class EventFilterContext extends EditableChildContext
{
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  
  public static final String V_RULES = "rules";
  public static final String VF_RULES_MASK = "mask";
  public static final String VF_RULES_EVENT = "event";
  public static final String VF_RULES_LEVEL = "level";
  
  public static final String V_PRIMARY_VISIBLE_FIELDS = "primaryVisibleFields";
  public static final String VF_PRIMARY_CONTEXT = "context";
  public static final String VF_PRIMARY_EVENT = "event";
  public static final String VF_PRIMARY_DATA = "data";
  public static final String VF_PRIMARY_LEVEL = "level";
  public static final String VF_PRIMARY_ACKNOWLEDGEMENTS = "acknowledgements";
  
  public static final String V_ADDITIONAL_VISIBLE_FIELDS = "additionalVisibleFields";
  public static final String VF_ADDITIONAL_FIELD = "field";
  public static final String VF_ADDITIONAL_VISIBLE = "visible";
  
  /**
   * Name and description of the filter, in one record under the (1, 1) bounds. The name is also
   * the child context's name, which EventFilterManager.create uses to find the new filter.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  /**
   * Any number of rule records, one per mask, event and level combination.
   */
  public static final TableFormat VFT_RULES = new TableFormat();
  /**
   * One record of flags for the standard event columns.
   */
  public static final TableFormat VFT_PRIMARY_VISIBLE_FIELDS = new TableFormat(1, 1);
  /**
   * Any number of field and visibility pairs, one per event data field.
   */
  public static final TableFormat VFT_ADDITIONAL_VISIBLE_FIELDS = new TableFormat();
  
  static
  {
    // The name must pass the name length and syntax validators, and its help text warns that
    // renaming changes the context name.
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("name"), "");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    FORMAT.addField(ff);
    FORMAT.addField(FieldFormat.create(FIELD_DESCRIPTION, 'S', Lres.get().getString("description"), ""));
    
    // FilterParameterizer skips a rule whose mask is empty.
    ff = FieldFormat.create(VF_RULES_MASK, 'S', Lres.get().getString("mask"), "");
    ff.setEditor("contextmask");
    VFT_RULES.addField(ff);
    // Defaults to "*", which FilterParameterizer takes as any event name.
    VFT_RULES.addField(FieldFormat.create(VF_RULES_EVENT, 'S', Lres.get().getString("event"), "*"));
    // Defaults to EventLevel.NONE and is chosen from the event level selection values.
    ff = FieldFormat.create(VF_RULES_LEVEL, 'I', Lres.get().getString("level"), EventLevel.NONE);
    ff.setSelectionValues(EventLevel.getSelectionValues());
    VFT_RULES.addField(ff);
    
    // Every standard column is shown by default.
    VFT_PRIMARY_VISIBLE_FIELDS.addField(FieldFormat.create(VF_PRIMARY_CONTEXT, 'B', Lres.get().getString("context"), true));
    VFT_PRIMARY_VISIBLE_FIELDS.addField(FieldFormat.create(VF_PRIMARY_EVENT, 'B', Lres.get().getString("event"), true));
    VFT_PRIMARY_VISIBLE_FIELDS.addField(FieldFormat.create(VF_PRIMARY_DATA, 'B', Lres.get().getString("data"), true));
    VFT_PRIMARY_VISIBLE_FIELDS.addField(FieldFormat.create(VF_PRIMARY_LEVEL, 'B', Lres.get().getString("level"), true));
    VFT_PRIMARY_VISIBLE_FIELDS.addField(FieldFormat.create(VF_PRIMARY_ACKNOWLEDGEMENTS, 'B', Lres.get().getString("acknowledgements"), true));
    
    VFT_ADDITIONAL_VISIBLE_FIELDS.addField(FieldFormat.create(VF_ADDITIONAL_FIELD, 'S', Lres.get().getString("field"), ""));
    // Visible by default here, though the fields that FilterParameterizer adds start hidden.
    VFT_ADDITIONAL_VISIBLE_FIELDS.addField(FieldFormat.create(VF_ADDITIONAL_VISIBLE, 'B', Lres.get().getString("visible"), true));
  }
  
  public EventFilterContext(String name)
  {
    super(name, true);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    // Exposes FORMAT as the filter's info, the same record that EventFilterManager passes to the
    // filters context's "create" function.
    addChildInfoVariable(FORMAT, false);
    
    addSettingsVariable(V_RULES, VFT_RULES, "rules");
    addSettingsVariable(V_PRIMARY_VISIBLE_FIELDS, VFT_PRIMARY_VISIBLE_FIELDS, "primaryVisibleFields");
    addSettingsVariable(V_ADDITIONAL_VISIBLE_FIELDS, VFT_ADDITIONAL_VISIBLE_FIELDS, "additionalVisibleFields");
    
    addConfigureAction(true);
    addDeleteAction();
    
    setIconId("st_event_filter");
  }
  
  /**
   * All three settings variables are built the same way: the description is read from this
   * plug-in's Lres bundle under descriptionKey, and only managers may write.
   */
  private void addSettingsVariable(String name, TableFormat format, String descriptionKey)
  {
    VariableDefinition vd = new VariableDefinition(name, format, true, true, Lres.get().getString(descriptionKey), "default");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
  }
}

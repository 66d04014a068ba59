/*
 * Serves as the per-user container of scripts and defines VFT_CHILD_INFO, the settings format
 * every ScriptContext stores and ScriptManager fills: name, description, autorun flag and Java
 * text. setupMyself adds create and grouping, and buildChild makes each child a ScriptContext.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;

/**
 * A user's scripts: each child is a ScriptContext, created from one VFT_CHILD_INFO record (name,
 * description, whether it runs at server start, and the Java text of the script).
 */
public class ScriptsContext extends EditableChildrenContext
{
  public static final String CTX_SCRIPTS = "scripts";
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DESCRIPTION = "description";
  public static final String FIELD_AUTORUN = "autorun";
  public static final String FIELD_TEXT = "text";
  
  /**
   * Built by the static block below and complete once the class has loaded.
   */
  public static final TableFormat VFT_CHILD_INFO = new TableFormat(1, 1);
  
  static
  {
    // Only the name is validated, for length and syntax, and it carries a help text about
    // renaming.
    FieldFormat ff = FieldFormat.create(FIELD_NAME, 'S', Lres.get().getString("name"), "");
    ff.setHelp(Cres.get().getString("conNameChangeWarning"));
    ff.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
    ff.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
    VFT_CHILD_INFO.addField(ff);
    
    VFT_CHILD_INFO.addField(FieldFormat.create(FIELD_DESCRIPTION, 'S', Lres.get().getString("description"), ""));
    // New scripts default to not running at server start.
    VFT_CHILD_INFO.addField(FieldFormat.create(FIELD_AUTORUN, 'B', Lres.get().getString("autorun"), false));
    // The default text is a full compilable script whose execute returns null, so a script created
    // without edits runs and yields no table.
    VFT_CHILD_INFO.addField(FieldFormat.create(FIELD_TEXT, 'S', Lres.get().getString("text"), ScriptContext.getDefaultScriptText("    return null;")));
  }
  
  public ScriptsContext()
  {
    // Passes the container name, the label for one child, the child class and the settings format.
    super(CTX_SCRIPTS, Lres.get().getString("script"), ScriptContext.class, VFT_CHILD_INFO);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Lres.get().getString("scripts"));
    
    addCreateAction(true);
    allowGrouping(Lres.get().getString("scriptGroups"));
    setIconId("st_scripts");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // readOnly and type are ignored; every child is a ScriptContext with the given name.
    return new ScriptContext(cname);
  }
}

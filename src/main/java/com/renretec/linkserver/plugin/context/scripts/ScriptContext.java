/*
 * Defines one script context whose settings record holds the Java source of a Script class.
 * Running the execute function or its default action goes through execute, which asks getScript
 * for an instance. getScript compiles the text through ScriptLoader only when no instance exists
 * yet or when the stored text differs from what was last compiled. compiledText and script hold
 * that cache; getScript is synchronized so concurrent calls never compile at once or see one field
 * changed without the other.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.script.Script;
import com.renretec.linkserver.script.ScriptExecutionEnvironment;

import java.text.MessageFormat;

/**
 * One script: Java text (a class implementing Script) kept in the "text" field of its settings,
 * compiled when first run after a change of the text. Its "execute" function runs the script with
 * the function's parameters and returns what the script returns.
 */
public class ScriptContext extends EditableChildContext
{
  public static final String F_EXECUTE = "execute";
  
  /**
   * Must match the class name written by getDefaultScriptText, since ScriptLoader takes the class
   * name from the text.
   */
  private static final String DEFAULT_CLASS_NAME = "ServerScript";
  
  /**
   * Written as import lines at the top of every generated script, so the statements can use these
   * types unqualified.
   */
  private static final String[] DEFAULT_IMPORTS = {
    "com.renretec.aggregate.common.context.CallerController",
    "com.renretec.aggregate.common.context.Context",
    "com.renretec.aggregate.common.context.ContextException",
    "com.renretec.aggregate.common.context.ContextManager",
    "com.renretec.aggregate.common.context.ContextUtils",
    "com.renretec.aggregate.common.context.Contexts",
    "com.renretec.aggregate.common.datatable.DataRecord",
    "com.renretec.aggregate.common.datatable.DataTable",
    "com.renretec.aggregate.common.datatable.FieldFormat",
    "com.renretec.aggregate.common.datatable.TableFormat",
    "com.renretec.aggregate.common.script.ScriptException",
    "com.renretec.aggregate.common.server.ServerContext",
    "com.renretec.linkserver.Server",
    "com.renretec.linkserver.context.ServerContextManager",
    "com.renretec.linkserver.script.Script",
    "com.renretec.linkserver.script.ScriptExecutionEnvironment",
    "java.util.*" };
  
  /**
   * The text that produced script, compared on every run to decide whether to recompile.
   */
  private String compiledText;
  private Script script;
  
  public ScriptContext(String name)
  {
    super(name, true);
  }
  
  /**
   * The text of a script whose execute method runs the given statements: a class implementing
   * Script, with the imports scripts commonly need. The statements see the method's parameters
   * "environment" and "parameters" and must return a table (or null).
   */
  public static String getDefaultScriptText(String code)
  {
    StringBuilder sb = new StringBuilder();
    
    for (String imp : DEFAULT_IMPORTS)
    {
      sb.append("import ").append(imp).append(";\n");
    }
    
    sb.append("\n");
    sb.append("public class ").append(DEFAULT_CLASS_NAME).append(" implements Script\n");
    sb.append("{\n");
    sb.append("  public DataTable execute(ScriptExecutionEnvironment environment, DataTable parameters) throws ScriptException\n");
    sb.append("  {\n");
    // The code is inserted verbatim as the method body; e.g. "    return null;" gives a
    // ServerScript whose execute returns null, which is the default text of new scripts.
    sb.append(code).append("\n");
    sb.append("  }\n");
    sb.append("}\n");
    
    return sb.toString();
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addChildInfoVariable(ScriptsContext.VFT_CHILD_INFO, false);
    
    // The function is declared with no input or output format.
    FunctionDefinition fd = new FunctionDefinition(F_EXECUTE, null, null, Lres.get().getString("executeScript"), "default");
    // Marked concurrent, so several calls may run at once, and they share the one cached Script
    // instance.
    fd.setConcurrent(true);
    addFunctionDefinition(fd);
    
    // The action calls this context's execute function and shows what it returns to the user.
    CallFunctionAction execute = new CallFunctionAction(F_EXECUTE, Lres.get().getString("execute"), this, F_EXECUTE);
    execute.setIcon("cm_execute");
    execute.setShowResult(true);
    execute.setDefault(true);
    addActionDefinition(execute);
    
    addConfigureAction(false);
    addDeleteAction();
    
    setIconId("st_script");
  }
  
  /**
   * Handles the execute function by delegating to execute; the definition and request are not
   * used.
   */
  public DataTable callFexecute(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    return execute(caller, parameters);
  }
  
  /**
   * Runs the script (compiling its text first if it changed since the last run).
   */
  public DataTable execute(CallerController caller, DataTable parameters) throws ContextException
  {
    try
    {
      // Each run gets a new environment bound to this context and the calling controller.
      return getScript().execute(new ScriptExecutionEnvironment(this, caller), parameters);
    }
    catch (ScriptException ex)
    {
      // Only script failures are wrapped with the path; a ContextException from reading settings
      // passes through as thrown.
      throw new ContextException(MessageFormat.format(Lres.get().getString("errExecuting"), getPath()) + ex.getMessage(), ex);
    }
  }
  
  public boolean isAutorun() throws ContextException
  {
    // Reads the autorun flag from the same settings record as the text.
    return getSettings().getBoolean(ScriptsContext.FIELD_AUTORUN);
  }
  
  private DataRecord getSettings() throws ContextException
  {
    // Settings are the first record of childInfo, read with the context manager's caller
    // controller rather than the caller of the script.
    return getVariable("childInfo", getContextManager().getCallerController()).rec();
  }
  
  private synchronized Script getScript() throws ContextException, ScriptException
  {
    String text = getSettings().getString(ScriptsContext.FIELD_TEXT);
    
    // Compiles on the first run and after any edit; e.g. two runs with unchanged text reuse one
    // instance. If loading throws, both fields keep their old values, so the next run tries again.
    if (script == null || !text.equals(compiledText))
    {
      script = ScriptLoader.load(text);
      compiledText = text;
    }
    
    return script;
  }
}

/*
 * Turns script source into a live object: it finds the first public class declaration and an
 * optional package line, joins them into a full class name, compiles the text in memory and
 * creates an instance through the no-argument constructor. Each load compiles anew and returns a
 * new instance; caching is left to the caller.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.script.InMemoryScriptCompiler;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.linkserver.script.Script;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles the text of a script (one Java compilation unit whose public class implements Script)
 * in memory, against the server's class path (see InMemoryScriptCompiler), and makes an instance
 * of its class.
 */
class ScriptLoader
{
  /**
   * MULTILINE lets ^ match at the start of any line, so the package line is found even after
   * leading comments or blank lines.
   */
  private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
  /**
   * Allows final or abstract before class; the first match in the text is taken.
   */
  private static final Pattern PUBLIC_CLASS = Pattern.compile("public\\s+(?:(?:final|abstract)\\s+)*class\\s+(\\w+)");
  
  private static final ScriptCompiler COMPILER = new InMemoryScriptCompiler();
  
  private ScriptLoader()
  {
  }
  
  /**
   * A new instance of the script class declared by the text.
   */
  static Script load(String text) throws ScriptException
  {
    Matcher cm = PUBLIC_CLASS.matcher(text);
    if (!cm.find())
    {
      throw new ScriptException(Lres.get().getString("noScriptClass"));
    }
    
    Matcher pm = PACKAGE.matcher(text);
    // e.g. "package a.b;" and "public class X" give "a.b.X"; with no package line the class name
    // alone is used.
    String className = pm.find() ? pm.group(1) + "." + cm.group(1) : cm.group(1);
    
    Class<?> scriptClass = COMPILER.compile(className, text);
    
    // Compiling succeeds for any class, so this rejects one that does not implement Script before
    // any instance is made.
    if (!Script.class.isAssignableFrom(scriptClass))
    {
      throw new ScriptException(MessageFormat.format(Lres.get().getString("notAScript"), className, Script.class.getName()));
    }
    
    try
    {
      // Needs an accessible no-argument constructor; reflective and linkage failures are both
      // reported as a loading error naming the class.
      return (Script) scriptClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError ex)
    {
      throw new ScriptException(MessageFormat.format(Cres.get().getString("scrErrLoading"), className, ex.toString()), ex);
    }
  }
}

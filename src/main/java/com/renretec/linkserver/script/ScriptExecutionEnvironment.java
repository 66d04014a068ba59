/*
 * Immutable pair of the script's own context and the caller's controller, handed to
 * Script.execute; the getters return exactly what the constructor received, and neither value is
 * checked or replaced later.
 */
package com.renretec.linkserver.script;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

/**
 * What a running script may use: the context the script belongs to (through which it reaches the
 * context manager and other contexts) and the controller of the caller that started it.
 */
public class ScriptExecutionEnvironment
{
  private final Context scriptContext;
  private final CallerController callerController;
  
  public ScriptExecutionEnvironment(Context scriptContext, CallerController callerController)
  {
    this.scriptContext = scriptContext;
    this.callerController = callerController;
  }
  
  public Context getScriptContext()
  {
    return scriptContext;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
}

/*
 * Manages users' scripts from code through one shared instance, working on the user's scripts
 * container as the server. create builds a one-record settings table and calls the container's
 * "create" function, then returns the new child; delete calls the container's "delete" function
 * with the script name; exists and getScriptsContext look contexts up by path.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

/**
 * Creates and deletes scripts of a user through the "create" and "delete" functions of the user's
 * scripts context.
 */
public class ScriptManager
{
  private static final ScriptManager INSTANCE = new ScriptManager();
  
  private ScriptManager()
  {
  }
  
  public static ScriptManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String username, String script)
  {
    // Looks the path up as the server, so the result does not depend on any user's rights.
    return Server.getContextManager().get(ContextUtils.scriptContextPath(username, script), Server.getCallerController()) != null;
  }
  
  /**
   * Creates a script (not run at server start) with the given Java text.
   */
  public ScriptContext create(String username, String name, String description, String text) throws ContextException
  {
    // create checks that the container exists and throws a ContextException naming the path when
    // it does not.
    ScriptsContext scriptsContext = getScriptsContext(username);
    if (scriptsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.scriptsContextPath(username));
    }
    
    // The record follows the container's own format; autorun is always false here, so scripts made
    // this way do not run at server start.
    DataTable info = new DataTable(ScriptsContext.VFT_CHILD_INFO);
    DataRecord rec = info.addRecord();
    rec.setValue(ScriptsContext.FIELD_NAME, name);
    rec.setValue(ScriptsContext.FIELD_DESCRIPTION, description);
    rec.setValue(ScriptsContext.FIELD_AUTORUN, false);
    rec.setValue(ScriptsContext.FIELD_TEXT, text);
    
    scriptsContext.callFunction("create", Server.getCallerController(), info);
    
    // The child is fetched by the same name just used to create it.
    return (ScriptContext) scriptsContext.getChild(name, Server.getCallerController());
  }
  
  public void delete(String username, String script) throws ContextException
  {
    // The script name is passed as the only argument of the delete function.
    getScriptsContext(username).callFunction("delete", Server.getCallerController(), new Object[] { script });
  }
  
  public ScriptsContext getScriptsContext(String username)
  {
    // The result is null when no context lives at the user's scripts path.
    return (ScriptsContext) Server.getContextManager().get(ContextUtils.scriptsContextPath(username), Server.getCallerController());
  }
}

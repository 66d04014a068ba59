package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerContextManager;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * Set of tests for Scripts Plugin
 */
public class TestScript extends ServerTestCase
{
  private static final String SCRIPT_NAME = "testScript";
  
  /**
   * Script content.
   *
   * Calls function "testScriptFunction()" from debug context and returns an
   * empty data table.
   */
  public static final String SCRIPT_TEXT;
  private static final String FUNCTION_NAME = "testScriptFunction";

  /**
   * The statements are joined without line breaks, so each fragment must end in ";" or a brace to
   * stay valid once wrapped by getDefaultScriptText.
   */
  static
  {
    //script text
    String text = "";
    text += "CallerController cc = Server.getCallerController();";
    text += "ServerContextManager cm = Server.getContextManager();";
    text += "try";
    text += "{";
    text += "  ServerContext debugContext = cm.get(Contexts.CTX_DEBUG, cc);";
    // This call succeeds only while setUp has registered FUNCTION_NAME on the debug context;
    // tearDown removes it again.
    text += "  debugContext.callFunction(\"" + FUNCTION_NAME + "\", cc);";
    text += "}";
    text += "catch(ContextException ex)";
    text += "{";
    // A failed call reaches the caller as a ScriptException that keeps the original
    // ContextException as its cause.
    text += "  throw new ScriptException(\"Failed to call function: \"+ex.getMessage(),ex);";
    text += "}";
    text += "DataTable dt = new DataTable(TableFormat.EMPTY_FORMAT);";
    text += "return dt;";
    
    SCRIPT_TEXT = ScriptContext.getDefaultScriptText(text);
  }
  
  /**
   * The function registered in setUp increments this counter, and testScriptExecution expects
   * exactly 1 after one run of the script.
   */
  private int scriptExecutionCounter = 0;

  private ServerContext scriptsContext;
  private ServerContext debugContext;

  /**
   * Constructs the test case.
   *
   * @throws Exception if something gone wrong
   */
  public TestScript() throws Exception
  {
    super(SetupType.NORMAL);
  }

  /**
   * Prepares a test case.
   *
   * @throws Exception if something gone wrong
   */
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    
    ServerContextManager cm = Server.getContextManager();
    String debugPath = ContextUtils.createName("users", "admin", "scripts");
    scriptsContext = (ServerContext)cm.get(debugPath, Server.getCallerController());
    
    cm = Server.getContextManager();
    debugPath = "debug";
    debugContext = (ServerContext)cm.get(debugPath, Server.getCallerController());
    
    FunctionDefinition fd = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, 
        "testScriptFunction");
    fd.setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition function, CallerController caller, 
          RequestController request, DataTable parameters) throws ContextException
      {
        scriptExecutionCounter++;
        return null;
      }
    });
    
    // The script looks this function up on the debug context, so it must be added before any
    // script runs.
    debugContext.addFunctionDefinition(fd);
  }
  
  /**
   * Tests the creation and deletion of a script.
   *
   * @throws ContextException if something gone wrong
   */
  public void testCreationAndDelete() throws ContextException
  {
    String scriptPath = ContextUtils.createName("users", "admin", "scripts", "testScript");
    
    // Invoke the create function.
    ScriptContext ctx = createScript();
    
    //check if script was created
    assertNotNull(ctx);
    assertEquals(scriptPath, ctx.getPath());
    assertNotNull(scriptsContext.getChild(SCRIPT_NAME, Server.getCallerController()));

    deleteScript();

    // Check if its actually deleted.
    ctx = (ScriptContext)Server.getContextManager().get(scriptPath, Server.getCallerController());
    assertNull(ctx);
    // This assumes the admin scripts context held no other children before the test.
    assertEquals(0, scriptsContext.getChildren().size());
  }
  
  /**
   * Tests the functionality of the script.
   * 
   * <ul>
   *   <li>Create a script.
   *   <li>Run it.
   *   <li>Check that the testScriptFunction was invoked.
   *   <li>Check that the result has the right format
   * </ul>
   * 
   * @throws ContextException if something gone wrong
   */
  public void testScriptExecution() throws ContextException
  {
    try
    {
      // Create the test script.
      ScriptContext scriptContext = createScript();
      
      // Invoke the script.
      DataTable result = (DataTable)scriptContext.callFunction("execute", Server.getCallerController());
      
      // Check that the scriptExecutionCounter incremented by testScriptFunction is 1.
      assertEquals(1, scriptExecutionCounter);
      assertNotNull(result);
      assertEquals(TableFormat.EMPTY_FORMAT, result.getFormat());
    }
    finally
    {
      // The delete runs in finally so a failed assertion does not leave testScript behind under
      // the admin scripts context.
      deleteScript();
    }
  }
  
  /**
   * Creates the test script with name SCRIPT_NAME and text SCRIPT_TEXT.
   * 
   * @throws ContextException if something gone wrong
   */
  private ScriptContext createScript() throws ContextException
  {
    // A single VFT_CHILD_INFO record describes the new script: its name, description, autorun flag
    // and the wrapped SCRIPT_TEXT.
    DataTable params = new DataTable(ScriptsContext.VFT_CHILD_INFO);
    DataRecord rec = params.addRecord();
    rec.setValue("name", SCRIPT_NAME);
    rec.setValue("description", SCRIPT_NAME);
    rec.setValue("autorun", false);
    rec.setValue("text", SCRIPT_TEXT);
    
    scriptsContext.callFunction("create", Server.getCallerController(), params);
    return (ScriptContext)scriptsContext.getChild(SCRIPT_NAME, Server.getCallerController());
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // This undoes the addFunctionDefinition done in setUp.
    debugContext.removeFunctionDefinition(FUNCTION_NAME);
    super.tearDown();
  }
  
  /**
   * Deletes the test script.
   * 
   * @throws ContextException if something gone wrong.
   */
  public void deleteScript() throws ContextException
  {
    // Delete the script.
    scriptsContext.callFunction("delete", Server.getCallerController(), SCRIPT_NAME);
  }
}

/*
 * Each test runs the users context's "create" action through ServerActionHelper. The caller is an
 * admin NonInteractiveCallerController whose action manager lists the server context manager's
 * actions. Input is the root's "register" input, filled with a name and two passwords and nested
 * as a table in the "parameters" field. An empty result map means success, and a non-empty one
 * carries errors.
 */
package com.renretec.linkserver.action;

import java.util.Map;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * Runs the users context's "create" action (a call of the root's "register" function) without a
 * client, with its input given as the action's stored "parameters".
 */
public class TestServerActions extends ServerTestCase
{
  private static final String USERNAME = "actionuser";
  
  private NonInteractiveCallerController caller;
  
  public TestServerActions()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    caller = new NonInteractiveCallerController("admin", ServerPermissionChecker.getAdminPermissions());
    caller.getCallerData().setActionManager(new ServerActionManager(new ServerActionDirectory(caller, Server.getContextManager())));
  }
  
  private Map<String, String> runCreate(String password, String confirmation)
  {
    // Values go in the field order of register's input format: username, password, confirmation.
    DataTable register = new DataTable(getServerContext("").getFunctionDefinition("register").getInputFormat(), new Object[] { USERNAME, password, confirmation });
    DataTable input = new DataTable(new TableFormat(1, 1, "<parameters><T>"), new Object[] { register });
    return ServerActionHelper.executeNonInteractively(getServerContext("users"), "create", null, input, new ActionExecutionMode(100), caller);
  }
  
  public void testActionRunWithInput() throws Exception
  {
    assertTrue(runCreate("secret1", "secret1").isEmpty());
    assertNotNull(getServerContext(ContextUtils.userContextPath(USERNAME)));
    // The user is removed so the name is free again, because the error test expects no such user
    // context.
    getServerContext("users").removeChild(USERNAME);
  }
  
  public void testActionErrorReturned() throws Exception
  {
    // A mismatched confirmation must return errors and create no user.
    assertFalse(runCreate("secret1", "other").isEmpty());
    assertNull(getServerContext(ContextUtils.userContextPath(USERNAME)));
  }
}

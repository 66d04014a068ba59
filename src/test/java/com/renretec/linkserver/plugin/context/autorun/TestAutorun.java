/*
 * Builds a non-interactive admin caller with its own action manager and adds two entries to
 * admin's autorun container, one enabled and one disabled. Each entry runs the users context's
 * create action with register parameters for its own user name. Running the container's autorun
 * action must report no errors, create the enabled entry's user and leave the disabled entry's
 * user absent. Afterwards the created user and both entries are removed.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.linkserver.action.ServerActionManager;
import com.renretec.linkserver.context.NonInteractiveCallerController;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Map;

/**
 * The autorun action of a user's autorun container runs the action of each enabled entry on the
 * contexts of its mask, with the entry's execution parameters; here the users context's "create"
 * action, registering a user.
 */
public class TestAutorun extends ServerTestCase
{
  private static final String ENABLED_USER = "autorunuser1";
  private static final String DISABLED_USER = "autorunuser2";
  
  public TestAutorun()
  {
    super(SetupType.NORMAL);
  }
  
  public void testEnabledEntriesRun() throws Exception
  {
    NonInteractiveCallerController caller = new NonInteractiveCallerController("admin", ServerPermissionChecker.getAdminPermissions());
    // Gives the executing caller an action manager whose directory looks actions up through the
    // server's context manager, for the non-interactive run below.
    caller.getCallerData().setActionManager(new ServerActionManager(new ServerActionDirectory(caller, Server.getContextManager())));
    
    ServerContext autorun = getServerContext(ContextUtils.autorunActionsContextPath("admin"));
    
    // Entries go in through the container's create function, in the table form that entry()
    // returns.
    autorun.callFunction("create", getCaller(), entry("createUser1", ENABLED_USER, true));
    autorun.callFunction("create", getCaller(), entry("createUser2", DISABLED_USER, false));
    
    // Runs the container's own "autorun" action as the prepared caller and collects a map of
    // errors.
    Map<String, String> errors = ServerActionHelper.executeNonInteractively(autorun, "autorun", null, null, new ActionExecutionMode(100), caller);
    
    // The map's text is the failure message, so any errors that came back are shown.
    assertTrue(errors.toString(), errors.isEmpty());
    assertNotNull(getServerContext(ContextUtils.userContextPath(ENABLED_USER)));
    // The disabled entry did not run, so its user was never registered.
    assertNull(getServerContext(ContextUtils.userContextPath(DISABLED_USER)));
    
    getServerContext("users").removeChild(ENABLED_USER);
    autorun.callFunction("delete", getCaller(), "createUser1");
    autorun.callFunction("delete", getCaller(), "createUser2");
  }
  
  private DataTable entry(String name, String username, boolean enabled) throws Exception
  {
    // Uses the root context's register input format, filled with the user name and then the same
    // password twice.
    DataTable register = new DataTable(getServerContext("").getFunctionDefinition("register").getInputFormat(), new Object[] { username, "secret1", "secret1" });
    DataTable parameters = new DataTable(new TableFormat(1, 1, "<parameters><T>"), new Object[] { register });
    
    AutorunAction action = new AutorunAction();
    action.setName(name);
    action.setDescription(name);
    action.setEnabled(enabled);
    // The mask "users" points the entry at the users context, where its "create" action runs.
    action.setMask("users");
    action.setAction("create");
    action.setExecutionParameters(parameters);
    // Converted to the table form that the container's create function takes.
    return action.toDataTable();
  }
}

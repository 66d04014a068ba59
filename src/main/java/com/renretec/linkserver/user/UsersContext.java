/*
 * Holds one child context per user account, each built as a UserContext over the shared
 * UserUtils.FORMAT. Setup runs through the inherited hooks: setupPermissions restricts this
 * container to admin permissions, setupMyself declares the list function, the login and logout
 * events and the actions, and setupChildren creates a default "admin" account when none exists.
 * New accounts come from the root context's "register" function. Deleting a user first ends that
 * user's live sessions, then removes the child, then fires events.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.ShowGuideAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.event.EventHelper;

public class UsersContext<C extends ServerContext> extends EditableChildrenContext<C>
{
  
  private static final String A_GUIDE = "guide";
  
  public static final String F_LIST = "list";
  
  public static final String E_LOGOUT = "logout";
  public static final String E_LOGIN = "login";
  
  /**
   * These are the payload formats of the login and logout events declared in setupMyself.
   */
  private static final TableFormat EF_LOGIN = new TableFormat(1, 1);
  private static final TableFormat EF_LOGOUT;
  
  static
  {
    EF_LOGIN.addField("<username><S><D=" + Cres.get().getString("username") + ">");
    EF_LOGIN.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
    EF_LOGIN.addField("<address><S><F=N><D=" + Cres.get().getString("address") + ">");
    EF_LOGIN.addField("<permissions><S><D=" + Lsres.get().getString("userPermissions") + "><E=" + "textarea" + ">");
    
    EF_LOGOUT = new TableFormat(1, 1, "<username><S><D=" + Cres.get().getString("username") + ">");
  }
  
  public UsersContext()
  {
    super("users", Cres.get().getString("user"), UserContext.class, UserUtils.FORMAT);
    
    setIndex(300);
    
    setChildrenConcurrencyEnabled(false);
  }
  
  @Override
  public void setupPermissions()
  {
    super.setupPermissions();
    
    // This is called after super, so the admin permission set is the one left in place.
    setPermissions(ServerPermissionChecker.getAdminPermissions());
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Cres.get().getString("users"));
    
    // FORMAT is cloned, so raising the record limits for the list output leaves the shared
    // per-user format unchanged; the list result may hold 1 up to Integer.MAX_VALUE records.
    TableFormat rf = UserUtils.FORMAT.clone();
    
    rf.setMinRecords(1);
    rf.setMaxRecords(Integer.MAX_VALUE);
    
    addFunctionDefinition(new FunctionDefinition(F_LIST, TableFormat.EMPTY_FORMAT, rf, Lsres.get().getString("userListUsers"), "default"));
    
    EventDefinition ed;
    
    ed = new EventDefinition(E_LOGIN, EF_LOGIN, Lsres.get().getString("userLoginEventDesc"), "default");
    ed.setLevel(EventLevel.INFO);
    ed.setIconId("evt_login");
    addEventDefinition(ed);
    
    ed = new EventDefinition(E_LOGOUT, EF_LOGOUT, Lsres.get().getString("userLogoutEventDesc"), "default");
    ed.setLevel(EventLevel.INFO);
    ed.setIconId("evt_logout");
    addEventDefinition(ed);
    
    // The create action calls "register" on the root context, not on this one. It shows a
    // parameter dialog first, is the default action, and is limited to admin permissions.
    CallFunctionAction addOp = new CallFunctionAction("create", Lsres.get().getString("userNewUserAccount"), getRoot(), "register");
    
    addOp.setIcon("cm_create");
    addOp.setErrorMessageHeader(Lsres.get().getString("userErrRegisteringUser"));
    addOp.setShowParamsDialog(true);
    addOp.setParamsDialogHeader(Lsres.get().getString("userNewAccountProps"));
    addOp.setDefault(true);
    addOp.setPermissions(ServerPermissionChecker.getAdminPermissions());
    addOp.setHelpId("ls_conref_users_a_new_account");
    addActionDefinition(addOp);
    
    CallFunctionAction op = new CallFunctionAction("list", Lsres.get().getString("userViewUsersSummary"), this, F_LIST);
    
    op.setResultDialogHeader(Lsres.get().getString("userUsersSummary"));
    op.setShowResult(true);
    op.setShowResultInDockableFrame(true);
    op.setHelpId("ls_conref_users_a_summary");
    addActionDefinition(op);
    
    ShowGuideAction guide = new ShowGuideAction(A_GUIDE, Lsres.get().getString("userTutorialNewUserAccount"), this, "2_newuser");
    
    guide.setPermissions(ServerPermissionChecker.getAdminPermissions());
    
    addActionDefinition(guide);
    
    allowGrouping(Lsres.get().getString("userGroups"));
    
    setIconId("st_users");
    
    addHelpAction("ls_conref_users");
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    
    // This runs only when no child named "admin" exists, so an existing admin account is left
    // untouched. After register is called with three "admin" arguments, the child is fetched
    // again. Its childInfo gets a default first name and comment, and its permissions become a
    // single row granting level "admin" on "*".
    if (getChild("admin", getContextManager().getCallerController()) == null)
    {
      Log.USERS.info("Creating admin account");
      ((ServerContext) getRoot()).callFunction("register", getContextManager().getCallerController(), new Object[] { "admin", "admin",
          "admin" });
      
      Context adminCon = getChild("admin", getContextManager().getCallerController());
      
      DataTable settings = adminCon.getVariable("childInfo", getContextManager().getCallerController());
      
      settings.rec().setValue("firstname", Lsres.get().getString("userDefaultAdminFirstName"));
      settings.rec().setValue("comments", Lsres.get().getString("userDefaultAdminComment"));
      
      adminCon.setVariable("childInfo", getContextManager().getCallerController(), settings);
      
      DataTable perms = new DataTable(UserContext.VFT_PERMISSIONS);
      
      perms.addRecord().addString("*").addString("admin");
      
      adminCon.setVariable("permissions", getContextManager().getCallerController(), perms);
    }
    
    setVisibleChildrenAutoManagement(true);
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    // Every child is a UserContext named cname; readOnly and type do not change the result.
    return new UserContext(cname);
  }
  
  @Override
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, CallerController caller) throws ContextException
  {
    // The source's childInfo is reused with name set to newName and firstname set to
    // newDescription, so the description becomes the copy's first name. The child type is derived
    // from that record.
    DataTable childInfo = context.getVariable("childInfo", caller);
    
    childInfo.rec().setValue("name", newName);
    childInfo.rec().setValue("firstname", newDescription);
    
    return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
  }
  
  /**
   * This handles F_LIST: it adds one output row per child visible to the caller, each being that
   * child's childInfo record.
   */
  public DataTable callFlist(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new DataTable(def.getOutputFormat());
    
    for (ServerContext userCon : getChildren(caller))
      res.addRecord(userCon.getVariable("childInfo", caller).rec());
    
    return res;
  }
  
  @Override
  public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Both refusals happen before any session or context is touched. A caller can never delete
    // their own account, and "admin" can never be deleted by anyone.
    String username = parameters.rec().getString("name");
    
    if (username.equals(caller.getUsername()))
      throw new ContextException(Lsres.get().getString("userCantDeleteOwnAccount"));
    
    if (username.equals("admin"))
      throw new ContextException(Lsres.get().getString("userCantDeleteDefaultAdmin"));
    
    // Sessions of the deleted user are closed
    for (CallerController cc : AbstractCallerController.getControllers())
      if (cc.isLoggedIn() && username.equals(cc.getUsername()))
      {
        Log.USERS.debug("Logging out " + cc.toString() + ": user account deleted");
        cc.logout();
      }
    
    DataTable res = super.callFdelete(def, caller, request, parameters);
    
    // These events fire only if the inherited delete returns normally. The "administration" event
    // includes the username, and the event on this context does not.
    EventHelper.fireInfoEvent("administration", EventLevel.INFO, Lsres.get().getString("userUserDeleted") + ": " + username);
    EventHelper.fireInfoEvent(this, EventLevel.INFO, Lsres.get().getString("userUserDeleted"));
    
    return res;
  }
  
}

/*
 * Registers a new user from the record being edited in a toolbar form, then signs the web session
 * in as that user. The action reads name and password from the editor's current record and asks
 * the root context to run its "register" function. It then fetches the new user's context and
 * stores the record there as "childInfo", in a table whose format marks the name read-only. Only
 * after all of that succeeds are the session credentials set, login called and the request sent on
 * to "index".
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.web.Res;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.GenericToolbarAction;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import javax.faces.context.FacesContext;

public class AutoregisterAction extends GenericToolbarAction
{

  /**
   * The editor whose table's current record supplies the name and password fields.
   */
  private final WebDataTableEditor editor;

  public AutoregisterAction(SessionContext sessionContext, WebDataTableEditor editor)
  {
    if (sessionContext == null)
    {
      throw new NullPointerException();
    }
    this.editor = editor;
    setTitle(Res.get().getString("wdAutoregisterRegister"));
  }

  @Override
  public void actionPerformed(WebActionEvent e)
  {
    SessionContext sessionContext = e.getSessionContext();
    try
    {
      DataRecord dr = editor.getEditorModel().getDataTable().rec();
      String userName = dr.getString("name");
      String password = dr.getString("password");

      // creating new context
      Server.getContextManager().getRoot().callFunction("register", userName, password, password);

      // getting context created
      ServerContext userContext = Server.getContextManager().get(ContextUtils.userContextPath(userName), Server.getCallerController());

      // Create onetime custom form
      TableFormat format = dr.getFormat();
      format.getField("name").setReadonly(true);

      // Try add record to constructed format
      DataTable value = new DataTable(format);
      value.addRecord(dr);
      dr.cloneFormatFromTable();

      // Both the lookup above and this write use the server's caller controller, not the
      // session's.
      userContext.setVariable("childInfo", Server.getCallerController(), value);

      // Username and password are set before login(), so the session signs in with the account
      // just registered.
      sessionContext.setUsername(userName);
      sessionContext.setPassword(password);
      sessionContext.login();
      // Clearing the registration error and setting autoregister to the string "false" happen only
      // on the success path.
      sessionContext.setRegistrationError(null);
      sessionContext.setAutoregister("false");

      sessionContext.setMainRenderable(null);

      FacesContext ctx = FacesContext.getCurrentInstance();
      // A null from-action with outcome "index" moves the current JSF request on to the index
      // view.
      ctx.getApplication().getNavigationHandler().handleNavigation(ctx, null, "index");
    }
    catch (Exception ex)
    {
      // Any failure above skips login and navigation, and its message is kept as the registration
      // error; the form stays the session's main renderable.
      Log.WEB.error("Error during registration: " + ex.getMessage(), ex);
      sessionContext.setRegistrationError(ex.getMessage());
    }
  }
}

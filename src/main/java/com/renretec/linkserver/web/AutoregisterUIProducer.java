/*
 * Builds the self-registration editor for a session and marks the session as being in registration
 * mode. The account format is cloned before the name field is made editable, so the shared
 * UserUtils.FORMAT keeps its read-only name.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.user.UserUtils;
import com.renretec.web.SessionContext;
import com.renretec.web.model.WebDataTableEditor;

/**
 * Produces the self-registration form of the web desktop: an editor of one new user's account
 * record (the user account format, with the name editable) whose toolbar registers it.
 */
public class AutoregisterUIProducer {

  private final SessionContext sessionContext;

  public AutoregisterUIProducer(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }
    this.sessionContext = sessionContext;
  }

  /**
   * The form, to be shown as the session's main renderable.
   */
  public WebDataTableEditor execute() {
    TableFormat format = UserUtils.FORMAT.clone();
    format.getField("name").setReadonly(false);

    WebDataTableEditor editor = new WebDataTableEditor(new DataTable(format, true));
    editor.addToolbarAction(new AutoregisterAction(sessionContext, editor));
    // Set on every call, so calling execute alone puts the session in registration mode, whether
    // or not the editor is shown.
    sessionContext.setAutoregister("true");
    return editor;
  }
}

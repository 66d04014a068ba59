/*
 * Handles the form post for the main renderable. It finds the desktop session from the JSF request
 * and copies posted values into the editor table's current record. It then runs the chosen toolbar
 * action with an event for that session. The request ends with a redirect to the desktop unless
 * the action already completed the response.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.web.SessionContext;
import com.renretec.web.model.WebActionEvent;
import com.renretec.web.model.WebDataTableEditor;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Request bean of the JSF page action.jsf, to which the desktop page posts the form of the
 * session's main renderable: the editor's record takes the values of its editable fields from the
 * request, and the toolbar action whose index is the ACTION parameter is performed inside the JSF
 * request, where it may navigate. Without a navigation the browser returns to the desktop, which
 * shows the main renderable again.
 */
public class MainRenderableBean {

  /**
   * Request parameter that holds the position of the chosen action in the editor's toolbar action
   * list, counted from 0.
   */
  public static final String ACTION = "action";

  public String perform() throws IOException {
    FacesContext ctx = FacesContext.getCurrentInstance();
    HttpServletRequest request = (HttpServletRequest) ctx.getExternalContext().getRequest();
    SessionContext sessionContext = SessionContext.getSessionContext(request);

    // Without a desktop session, or when the main renderable is not a table editor, no values are
    // copied and no action runs; the browser is just sent back to the desktop.
    Object renderable = sessionContext != null ? sessionContext.getMainRenderable() : null;
    if (renderable instanceof WebDataTableEditor) {
      WebDataTableEditor editor = (WebDataTableEditor) renderable;
      DataRecord rec = editor.getEditorModel().getDataTable().rec();
      for (FieldFormat ff : rec.getFormat()) {
        // Form fields are looked up by field name, so the page must name its inputs after the
        // record format's fields.
        String value = request.getParameter(ff.getName());
        // A field missing from the request, read-only or hidden keeps its current value; for
        // example a hidden id field is never overwritten from the form.
        if (value != null && !ff.isReadonly() && !ff.isHidden()) {
          // The action checks the values, so that its errors are the ones shown
          rec.setValue(ff.getName(), ff.valueFromString(value), false);
        }
      }
      // The index follows the order in which addToolbarAction added the actions, so "action=0"
      // runs the first one.
      editor.getToolbarActions().get(Integer.parseInt(request.getParameter(ACTION))).actionPerformed(new WebActionEvent(sessionContext));
    }

    // The response is complete when the action has already redirected or written it; redirecting
    // again would then clash with that response.
    if (!ctx.getResponseComplete()) {
      ctx.getExternalContext().redirect(SessionController.DESKTOP_JSF);
    }
    // Returning null leaves JSF without a navigation outcome, because the redirect has already
    // chosen where the browser goes.
    return null;
  }
}

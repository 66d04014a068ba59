/*
 * Rebuilds the session's trackers table whenever a trackers event reaches this listener. It
 * expands the trackers path mask to the visible trackers contexts and builds a table for each
 * through TrackEventListener.prepareTrackersTable. Their rows are appended to a new table whose
 * format is a clone of the current trackers editor's. The new table is swapped into the editor
 * under the session lock and rendered. A context failure is rethrown as EventHandlingException,
 * and the rendering session is committed on every path.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.model.WebDataTableEditor;

import java.util.List;

public class RecreateTrackersListener extends WebContextEventListener {

  private SessionContext sessionContext;
  /**
   * The Runnable below reads this field when it runs; each event replaces it with a fresh table.
   */
  private DataTable tCommonData;

  public RecreateTrackersListener(SessionContext sessionContext) {
    super(sessionContext);
    this.sessionContext = sessionContext;
  }

  @Override
  public void handle(Event event) throws EventHandlingException {
    sessionContext.startRenderingSession("trackersChange");

    try {
      final FrameModel frameModel = sessionContext.getFrameModel();

      // A session without a frame model returns at once; the finally block still commits the
      // rendering session.
      if (frameModel == null)
        return; // nothing to do, disconnected

      final WebDataTableEditor trackersDTE = frameModel.getTrackers();
      final String mask = ContextUtils.trackersContextPath("*");
      final List<Context> trackerContexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), getCallerController(), false);

      // A clone of the editor's current format is used, so the new table has the same columns the
      // editor already shows.
      tCommonData = new DataTable(trackersDTE.getEditorModel().getDataTable().getFormat().clone());

      try {
        for (Context trackersContext : trackerContexts) {
          DataTable dt = TrackEventListener.prepareTrackersTable(trackersContext, getCallerController());

          if (tCommonData == null)
            tCommonData = dt;
          else
            for (DataRecord r : dt) {
              tCommonData.addRecord(r);
            }
        }

        sessionContext.lockAndExecute(new Runnable() {
          @Override
          public void run() {
            trackersDTE.getEditorModel().changeTable(tCommonData);
            trackersDTE.reinit();
          }
        });

        sessionContext.render();
      } catch (ContextException ex) { // problem with one of trackers
        // A failure in any trackers context leaves the editor unchanged and nothing is rendered.
        throw new EventHandlingException("Faied to refresh trackers table: " + ex.getMessage(), ex);
      }
    } finally {
      sessionContext.commitRenderingSession();
    }
  }
}

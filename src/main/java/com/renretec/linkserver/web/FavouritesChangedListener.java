/*
 * Rebuilds the session's favourites table whenever a favourites event reaches this listener. It
 * expands the favourites path mask to each favourites context the session's caller can see and
 * appends every context's favourites records into one table of the short favourites format. It
 * then swaps that table into the frame model's favourites editor under the session lock and
 * renders. The rendering session opened at the start is committed on every path, including the
 * early return after a context error.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.FavouritesTableFormat;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.web.eventlog.WebContextEventListener;
import com.renretec.web.SessionContext;
import com.renretec.web.controller.FrameModel;
import com.renretec.web.model.WebDataTableEditor;

import java.util.List;

/**
 * The listener of changes in user favourites.
 *
 */
public class FavouritesChangedListener extends WebContextEventListener {

  private final SessionContext sessionContext;

  public FavouritesChangedListener(SessionContext sessionContext) {
    super(sessionContext);
    this.sessionContext = sessionContext;
  }

  @Override
  public void handle(Event event) throws EventHandlingException {
    sessionContext.startRenderingSession("favouritesChange");
    try {
      final CallerController caller = getCallerController();
      // The combined table starts empty; records are appended in context order, with no check for
      // duplicates.
      final DataTable fCommonData = new DataTable(FavouritesTableFormat.FAVOURITES_SHORT_FORMAT);

      final String mask = ContextUtils.favouritesContextPath("*");
      final List<Context> fContexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), caller, false);

      try {
        for (Context fContext : fContexts) {
          final DataTable fData = FrameModel.getFavouritesData(fContext, caller);
          for (DataRecord dr : fData)
            fCommonData.addRecord(dr);
        }
      } catch (ContextException e) {
        Log.WEB.warn("Failed to update faivourites table: " + e.getMessage(), e);
        // A failure in any one context drops the whole update, so the editor keeps its previous
        // table rather than a partial one.
        return;
      }

      // Only the editor swap runs under the session lock; the context reads above run without it.
      sessionContext.lockAndExecute(new Runnable() {

        @Override
        public void run() {
          final WebDataTableEditor favDTE = sessionContext.getFrameModel().getFavourites();
          favDTE.getEditorModel().changeTable(fCommonData);
          favDTE.reinit();
        }
      });

      sessionContext.render();
    } finally {
      sessionContext.commitRenderingSession();
    }
  }
}

/*
 * Holds, for one authenticated session, the favourites and trackers tables the desktop frame
 * shows. Each is a WebDataTableEditor over a table in the server's favourites or trackers format.
 * The static getFavouritesData builds a favourites table from the children of one favourites
 * context, as the caller is allowed to see them; callers can load the result into the favourites
 * editor's model.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.FavouritesTableFormat;
import com.renretec.aggregate.common.server.TrackersTableFormat;
import com.renretec.web.model.WebDataTableEditor;

/**
 * The desktop frame of an authenticated session: its favourites and trackers tables, which start
 * empty and are refilled when the favourites or trackers change.
 */
public class FrameModel {

  /**
   * Both editors start over an empty table, so their rows are empty until a new table is set and
   * the editor is reinitialised.
   */
  private final WebDataTableEditor favourites = new WebDataTableEditor(new DataTable(FavouritesTableFormat.FAVOURITES_SHORT_FORMAT));
  private final WebDataTableEditor trackers = new WebDataTableEditor(new DataTable(TrackersTableFormat.TRACKERS_FORMAT));

  /**
   * The favourites of one favourites context, as FAVOURITES_SHORT_FORMAT records: each child the
   * caller may see gives the favourites context's path, the child's name and description.
   */
  public static DataTable getFavouritesData(Context fContext, CallerController caller) throws ContextException {
    DataTable res = new DataTable(FavouritesTableFormat.FAVOURITES_SHORT_FORMAT);
    // Each child is cast to Context. A context with no visible children yields an empty table, not
    // null.
    for (Object child : fContext.getChildren(caller)) {
      Context favourite = (Context) child;
      DataRecord rec = res.addRecord();
      // Every record carries the path of the favourites context itself, not of the child, so all
      // rows of one call share the same context value.
      rec.setValue("context", fContext.getPath());
      rec.setValue("name", favourite.getName());
      rec.setValue("description", favourite.getDescription());
    }
    return res;
  }

  public WebDataTableEditor getFavourites() {
    return favourites;
  }

  public WebDataTableEditor getTrackers() {
    return trackers;
  }
}

/*
 * Static helper with no state, and the private constructor blocks instances. It fetches a trackers
 * table by calling the context's function as the given caller and passes any ContextException
 * straight on.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Tracker support of the web desktop.
 */
public class TrackEventListener {

  private TrackEventListener() {
  }

  /**
   * The trackers of a trackers context as the caller sees them (its "trackers" function, in
   * TrackersTableFormat.TRACKERS_FORMAT).
   */
  public static DataTable prepareTrackersTable(Context trackersContext, CallerController caller) throws ContextException {
    return trackersContext.callFunction("trackers", caller);
  }
}

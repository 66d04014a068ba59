/*
 * Keeps nothing: every warning passed to addWarning goes straight to the QUERIES log, and the
 * one-argument form wraps a bare message as a DEBUG warning with no context.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;

/**
 * Where the warnings of one query execution go: each one is logged, debugging notes at debug level and the others
 * as warnings.
 */
public class SQLWarnings
{
  public void addWarning(SQLWarning warning)
  {
    // The cause is passed only on the warn path, so a cause set on a DEBUG warning is never
    // logged.
    if (warning.getType() == SQLWarning.Type.DEBUG)
      Log.QUERIES.debug(warning.toString());
    else
      Log.QUERIES.warn(warning.toString(), warning.getCause());
  }

  /**
   * Adds a debugging note.
   */
  public void addWarning(String message)
  {
    addWarning(new SQLWarning(message, SQLWarning.Type.DEBUG, null));
  }
}

package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Warnings gathered during one query execution, in the order they were added. Each one is also logged: debugging
 * notes at debug level, the others as warnings.
 */
public class SQLWarnings
{
  private final List<SQLWarning> warnings = Collections.synchronizedList(new ArrayList<SQLWarning>());

  public void addWarning(SQLWarning warning)
  {
    warnings.add(warning);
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

  public List<SQLWarning> getWarnings()
  {
    synchronized (warnings)
    {
      return new ArrayList<SQLWarning>(warnings);
    }
  }

  /**
   * Warnings other than debugging notes.
   */
  public List<SQLWarning> getProblems()
  {
    List<SQLWarning> res = new ArrayList<SQLWarning>();
    for (SQLWarning warning : getWarnings())
    {
      if (warning.getType() != SQLWarning.Type.DEBUG)
        res.add(warning);
    }
    return res;
  }
}

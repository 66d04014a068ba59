package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.linkserver.plugin.context.queries.sql.model.SelectStatement;
import com.renretec.linkserver.plugin.context.queries.sql.model.Statement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs one parsed statement against a database connection, which holds the temporary tables the statement needs
 * while it runs.
 */
public abstract class Executor
{
  protected DataCache dataCache;
  protected SQLWarnings warnings;

  /**
   * The executor for the statement's kind.
   */
  public static Executor create(Statement statement)
  {
    if (statement instanceof SelectStatement)
      return new SelectExecutor((SelectStatement) statement);

    throw new IllegalArgumentException("Unsupported statement: " + statement);
  }

  /**
   * Runs the statement; the parameters are bound in order to its "?" marks.
   */
  public abstract ResultSet executeQuery(CallerController caller, Connection conn, Object... params) throws SQLException;

  /**
   * Drops the temporary tables made by {@link #executeQuery}.
   */
  public abstract void dropTables(Connection conn) throws SQLException;

  public void setWarnings(SQLWarnings warnings)
  {
    this.warnings = warnings;
  }
}

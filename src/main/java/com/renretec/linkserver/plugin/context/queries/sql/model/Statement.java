/*
 * Base of the parsed query types, keeping the query text exactly as given for getSql.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

/**
 * A parsed query: its text as written.
 */
public abstract class Statement
{
  private final String sql;

  protected Statement(String sql)
  {
    this.sql = sql;
  }

  public String getSql()
  {
    return sql;
  }
}

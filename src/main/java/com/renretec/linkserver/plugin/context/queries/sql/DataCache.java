/*
 * Holds tables read from context members during one SQL query run, so later lookups for the same
 * context path and member reuse the table instead of calling the context again. Entries are keyed
 * by path plus member reference. Put rejects null data, so a null from get always means no entry.
 */
package com.renretec.linkserver.plugin.context.queries.sql;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.context.queries.sql.model.ContextMemberReference;

import java.util.HashMap;

/**
 * Instances of this class are created during each execution of an SQL query in
 * order to avoid duplicating context calls
 * 
 */

public class DataCache {

  private HashMap<DataCacheKey, DataTable> entries = new HashMap<DataCacheKey, DataTable>();

  /**
   * This key type is needed since the cached data entries may be either object
   * variables or functions
   */

  private class DataCacheKey {

    String contextName;
    ContextMemberReference member;

    /**
     * Both parts are required, so every stored key has a non-null path and member.
     */
    public DataCacheKey(String contextName, ContextMemberReference member) {
      if (contextName == null) {
        throw new IllegalArgumentException("contextName is null");
      }
      if (member == null) {
        throw new IllegalArgumentException("member is null");
      }
      this.contextName = contextName;
      this.member = member;
    }

    @Override
    public boolean equals(Object o) {
      DataCacheKey e = (DataCacheKey) o;
      // Keys are equal only for the same path and the very same member reference object, so an
      // equal but distinct reference misses the cache.
      return (contextName == null ? e.contextName == null : contextName.equals(e.contextName)) && member == e.member;
    }

    @Override
    public int hashCode() {
      return (contextName == null ? 0 : contextName.hashCode()) << 10 + (member == null ? 0 : member.hashCode());
    }

  }

  /**
   * A second put for the same path and member object replaces the earlier table.
   */
  public void put(String contextName, ContextMemberReference member, DataTable data) {
    if (data == null) {
      throw new IllegalArgumentException("data is null");
    }
    DataCacheKey entry = new DataCacheKey(contextName, member);
    entries.put(entry, data);
  }

  public DataTable get(String contextName, ContextMemberReference member) {
    DataCacheKey entry = new DataCacheKey(contextName, member);
    return entries.get(entry);
  }

}

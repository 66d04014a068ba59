/*
 * Collects what a query says about one context-backed source: the context mask to expand, the
 * members and explicit columns it references, and the table name and alias. The member and column
 * sets keep first-insertion order. getContexts expands the mask once and then reuses that result.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContextDescriptor
{
  private String contextMask;
  private final LinkedHashSet<ContextMemberReference> members = new LinkedHashSet<ContextMemberReference>();
  private final LinkedHashSet<String> explicitColumns = new LinkedHashSet<String>();

  private String tableName;
  private String alias;
  private boolean generatedAlias;
  private List<Context> contextCache;

  public ContextDescriptor()
  {
  }

  /**
   * The first non-null result is cached. Later calls return that same list whatever cm and cc are
   * passed, even after setContextMask changes the mask. A null result is not cached, so the next
   * call tries the expansion again.
   */
  public List<Context> getContexts(ContextManager cm, CallerController cc)
  {
    if (contextCache != null)
      return contextCache;

    contextCache = ContextUtils.expandMaskToContexts(contextMask, cm, cc);

    return contextCache;
  }

  public void setContextMask(String contextMask)
  {
    this.contextMask = contextMask;
  }

  public void setMembers(Set<ContextMemberReference> members)
  {
    this.members.clear();
    this.members.addAll(members);
  }

  public void addMember(ContextMemberReference member)
  {
    // Neither member class shown overrides equals, so duplicates are found by object identity. Two
    // distinct references with the same name are both kept.
    if (!members.contains(member))
      members.add(member);
  }

  public void setTableName(String tableName)
  {
    this.tableName = tableName;
  }

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public void setGeneratedAlias(boolean generatedAlias)
  {
    this.generatedAlias = generatedAlias;
  }

  public void addExplicitColumn(String column)
  {
    if (!explicitColumns.contains(column))
      explicitColumns.add(column);
  }

  public String getContextMask()
  {
    return contextMask;
  }

  /**
   * Returns the live set, so changes made through it alter this descriptor.
   */
  public Set<ContextMemberReference> getMembers()
  {
    return members;
  }

  public String getTableName()
  {
    return tableName;
  }

  public String getAlias()
  {
    return alias;
  }

  public boolean isGeneratedAlias()
  {
    return generatedAlias;
  }

  public Set<String> getExplicitColumns()
  {
    return explicitColumns;
  }

  public String toString()
  {
    return "ContextDescriptor [contextMask=" + contextMask + ", members=" + members + ", tableName=" + tableName + ", alias=" + alias + "]";
  }
}

/*
 * Carries the outcome of parsing one SELECT: the original text, the context descriptors the select
 * reads, the rewritten select text and the column aliases. Callers look descriptors up by alias
 * through getContextDescriptor.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import java.util.Collections;
import java.util.List;

/**
 * A parsed SELECT: the context tables it reads (one descriptor per context reference of its FROM clauses) and the
 * transformed select, where every context reference is replaced by its temporary table and every column of a
 * context member ("alias.member$field") by that table's column.
 */
public class SelectStatement extends Statement
{
  private final List<ContextDescriptor> contextDescriptors;
  private final String transformedSelect;
  private final List<String> columnAliases;

  public SelectStatement(String sql, List<ContextDescriptor> contextDescriptors, String transformedSelect, List<String> columnAliases)
  {
    super(sql);
    // Both lists are wrapped as read-only views rather than copied, so a null list fails here and
    // later changes by the caller would show through.
    this.contextDescriptors = Collections.unmodifiableList(contextDescriptors);
    this.transformedSelect = transformedSelect;
    this.columnAliases = Collections.unmodifiableList(columnAliases);
  }

  public List<ContextDescriptor> getContextDescriptors()
  {
    return contextDescriptors;
  }

  public String getTransformedSelect()
  {
    return transformedSelect;
  }

  /**
   * Column aliases of the select list as written, so that result fields keep their case.
   */
  public List<String> getColumnAliases()
  {
    return columnAliases;
  }

  /**
   * The descriptor with the given alias (ignoring case), or null.
   */
  public ContextDescriptor getContextDescriptor(String alias)
  {
    // Linear scan in list order, so with duplicate aliases the first one wins; a null alias
    // matches nothing and yields null.
    for (ContextDescriptor cd : contextDescriptors)
    {
      if (cd.getAlias().equalsIgnoreCase(alias))
        return cd;
    }
    return null;
  }

  @Override
  public String toString()
  {
    // Column aliases are left out of this text.
    return "SelectStatement [contextDescriptors=" + contextDescriptors + ", transformedSelect=" + transformedSelect + "]";
  }
}

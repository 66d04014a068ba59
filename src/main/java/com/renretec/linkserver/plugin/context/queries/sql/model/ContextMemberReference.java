/*
 * Base for a named member referenced in a query. It holds a set of field references in insertion
 * order and a wrapped flag, and subclasses add their own data.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ContextMemberReference
{
  private String name;
  private final LinkedHashSet<ContextFieldReference> fields = new LinkedHashSet<ContextFieldReference>();
  private boolean wrapped;

  public String getName()
  {
    return name;
  }

  public boolean isWrapped()
  {
    return wrapped;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setWrapped(boolean wrapped)
  {
    this.wrapped = wrapped;
  }

  public Set<ContextFieldReference> getFields()
  {
    return fields;
  }

  /**
   * Replaces the whole field set with the given elements in their iteration order. The caller's
   * set itself is not kept, so later changes to it have no effect here.
   */
  public void setParameters(Set<ContextFieldReference> fields)
  {
    this.fields.clear();
    this.fields.addAll(fields);
  }

  public void addField(ContextFieldReference value)
  {
    fields.add(value);
  }

  public void clearFields()
  {
    fields.clear();
  }

  public String toString()
  {
    return "ContextMemberReference [name=" + name + ", wrapped=" + wrapped + ", fields=" + fields + "]";
  }
}

/*
 * Describes one field used from a context member: its name, a TypeMapper type, an optional
 * FieldFormat and a forceIndex flag. All of these can be changed after construction.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.linkserver.query.TypeMapper.Type;

public class ContextFieldReference
{
  private String name;
  private Type type;
  private FieldFormat format;
  private boolean forceIndex;

  /**
   * Leaves type unset, and the other constructor leaves name unset, so callers fill in whichever
   * one is missing.
   */
  public ContextFieldReference(String name)
  {
    this.name = name;
  }

  public ContextFieldReference(Type type)
  {
    this.type = type;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setType(Type type)
  {
    this.type = type;
  }

  public String getName()
  {
    return name;
  }

  public Type getType()
  {
    return type;
  }

  public FieldFormat getFormat()
  {
    return format;
  }

  public void setFormat(FieldFormat format)
  {
    this.format = format;
  }

  public boolean isForceIndex()
  {
    return forceIndex;
  }

  public void setForceIndex(boolean forceIndex)
  {
    this.forceIndex = forceIndex;
  }

  /**
   * format and forceIndex are left out of this text.
   */
  public String toString()
  {
    return "ContextFieldReference [name=" + name + ", type=" + type + "]";
  }
}

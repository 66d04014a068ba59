/*
 * Names one context variable read by a query, and refuses a null name so every instance carries
 * the name passed to setName.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

/**
 * A variable of the contexts a query reads.
 */
public class VariableMemberReference extends ContextMemberReference
{
  public VariableMemberReference(String name)
  {
    if (name == null)
      throw new IllegalArgumentException("name is null");

    setName(name);
  }
}

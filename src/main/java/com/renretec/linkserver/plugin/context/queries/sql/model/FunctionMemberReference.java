/*
 * A member reference with a name and an ordered list of parameter values, kept separate from the
 * inherited field set.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

import java.util.LinkedList;
import java.util.List;

public class FunctionMemberReference extends ContextMemberReference
{
  /**
   * A raw list, so it accepts any object, including null, and keeps duplicates in the order they
   * are added.
   */
  private LinkedList parameters = new LinkedList();

  public FunctionMemberReference(String name)
  {
    if (name == null)
      throw new IllegalArgumentException("name is null");

    setName(name);
  }

  public List<? extends Object> getParameters()
  {
    return parameters;
  }

  public void setParameters(List parameters)
  {
    this.parameters.clear();
    this.parameters.addAll(parameters);
  }

  public void addParameter(Object value)
  {
    parameters.add(value);
  }

  public void clearParameters()
  {
    parameters.clear();
  }
}

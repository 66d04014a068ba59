/*
 * Points at one field of one member within one context descriptor, tying together the three parts
 * of a single reference. The constructor stores its arguments without checks, so any part may be
 * null, and each part can be replaced later through its setter.
 */
package com.renretec.linkserver.plugin.context.queries.sql.model;

public class ContextReference
{
  private ContextDescriptor contextDescriptor;
  private ContextMemberReference memberReference;
  private String field;

  public ContextReference(ContextDescriptor contextDescriptor, ContextMemberReference memberReference, String field)
  {
    this.contextDescriptor = contextDescriptor;
    this.memberReference = memberReference;
    this.field = field;
  }

  public ContextDescriptor getContextDescriptor()
  {
    return contextDescriptor;
  }

  public void setContextDescriptor(ContextDescriptor contextDescriptor)
  {
    this.contextDescriptor = contextDescriptor;
  }

  public ContextMemberReference getMemberReference()
  {
    return memberReference;
  }

  public void setMemberReference(ContextMemberReference memberReference)
  {
    this.memberReference = memberReference;
  }

  public String getField()
  {
    return field;
  }

  public void setField(String field)
  {
    this.field = field;
  }

}

/*
 * Holds the code string given at construction and reports it through getCode and toString.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;

/**
 * Result of a properties edit: the code the client's properties editor closed with ("saved" when
 * the edited properties were written).
 */
public class EditPropertiesResult implements ActionResult
{
  private final String code;
  
  public EditPropertiesResult(String code)
  {
    this.code = code;
  }
  
  public String getCode()
  {
    return code;
  }
  
  @Override
  public String toString()
  {
    // A code of saved prints as "code: saved".
    return "code: " + code;
  }
}

/*
 * Holds one flag fixed at construction, which is exposed only through toString.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;

/**
 * Result of an action that only tells whether it did something.
 */
public class DefaultActionResult implements ActionResult
{
  private final boolean successful;
  
  public DefaultActionResult(boolean successful)
  {
    this.successful = successful;
  }
  
  @Override
  public String toString()
  {
    // True prints "successful" and false prints "nothing done".
    return successful ? "successful" : "nothing done";
  }
}

/*
 * Chains two actions but runs the second only when the first returns an edit-properties result
 * whose code is "saved". Any other result, including null, stops the chain.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.EditPropertiesResult;

public class ChainedEditPropertiesAction extends ChainedAction
{
  public ChainedEditPropertiesAction(ServerContext masterContext, ActionDefinition master, ServerContext slaveContext, ActionDefinition slave)
  {
    super(masterContext, master, slaveContext, slave);
  }
  
  @Override
  public boolean shouldRunSlave(final ActionResult masterResult)
  {
    // instanceof is false for null, so a null master result falls straight through to false.
    if (masterResult instanceof EditPropertiesResult)
    {
      final EditPropertiesResult epr = (EditPropertiesResult)masterResult;
      
      if (epr.getCode().equals("saved"))
        return true;
    }
    
    return false;
  }
}

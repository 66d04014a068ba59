/*
 * Server action defined on an autorun entry context. It reads the entry's mask and expands it
 * through the caller's controller into a list of contexts. It then runs the entry's action with
 * its stored execution parameters on all of them in one interactive run. If the mask matches
 * nothing, it shows an error instead and runs nothing.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;

import java.util.List;

/**
 * Runs the action of one autorun entry now, on every context its mask matches, whether the entry
 * is enabled or not.
 */
public class LaunchAction extends ServerAction
{
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    // The cast holds only when the action is defined on an AutorunActionContext; any other
    // defining context throws ClassCastException.
    AutorunActionContext context = (AutorunActionContext) getDefiningContext();
    
    AutorunAction autorunAction = context.getAutorunAction();
    
    // The mask is expanded with the calling user's controller, not the server's.
    List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), Server.getContextManager(), getCallerController());
    
    if (contexts.isEmpty())
    {
      getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
      // After the message, the action ends with no result and nothing is run.
      return null;
    }
    
    try
    {
      executeInteractively(context.toString(), context, contexts, autorunAction.getAction(), autorunAction.getExecutionParameters());
    }
    catch (DisconnectionException ex)
    {
      // A disconnection during the run is rethrown wrapped in a ContextException, the only checked
      // exception execute declares.
      throw new ContextException(ex);
    }
    
    return null;
  }
}

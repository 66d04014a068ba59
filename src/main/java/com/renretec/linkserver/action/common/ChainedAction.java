/*
 * Runs two actions one after the other, each redirected to its own context. The master runs first,
 * and the slave runs only when shouldRunSlave accepts the master's result. The definition holds
 * both actions and both contexts, and the nested implementation reads them back at execution time.
 * Subclasses change the condition by overriding shouldRunSlave.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;

public class ChainedAction extends ServerActionDefinition
{
  private final ActionDefinition master;
  private final ActionDefinition slave;
  private final ServerContext slaveContext;
  private final ServerContext masterContext;
  
  public ChainedAction(final ServerContext masterContext, final ActionDefinition master, final ServerContext slaveContext, final ActionDefinition slave)
  {
    // Name, description and execution group all come from the master, so the chain presents itself
    // as the master action.
    super(master.getName(), ChainedActionImpl.class);
    this.master = master;
    this.slave = slave;
    this.slaveContext = slaveContext;
    this.masterContext = masterContext;
    
    setDescription(master.getDescription());
  }

  /**
   * By default any non-null master result lets the slave run; a master that returns null stops the
   * chain.
   */
  public boolean shouldRunSlave(final ActionResult masterResult)
  {
    return masterResult != null;
  }

  @Override
  public GroupIdentifier getExecutionGroup()
  {
    return master.getExecutionGroup();
  }
  
  public static class ChainedActionImpl extends ServerAction
  {
    
    @Override
    public ActionResult execute(final ServerActionInput parameters) throws ContextException
    {
      final ChainedAction def = (ChainedAction)getActionDefinition();
      
      final ActionResult result = redirect(def.masterContext, def.master, parameters);
      
      // Both redirects receive the same input parameters, and the slave's result becomes the
      // result of the whole chain.
      if (def.shouldRunSlave(result))
        return redirect(def.slaveContext, def.slave, parameters);
      else
        return null;
    }
  }
}

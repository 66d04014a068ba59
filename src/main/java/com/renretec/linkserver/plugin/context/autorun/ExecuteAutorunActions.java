/*
 * Runs every enabled autorun entry under the defining context. Nothing runs in safe mode. Each
 * child's mask is expanded into target contexts, and its action runs interactively with its stored
 * parameters. If the defining context is mapped, the dashboard with its name is activated at the
 * end. The method returns null on every path.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ServerAction;

import java.util.List;

public class ExecuteAutorunActions extends ServerAction
{
  @Override  
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext<ServerContext> ctx = getDefiningContext();

    if(Server.getRuntimeConfig().isSafeMode())
      return null;

    for (ServerContext context : ctx.getChildren(getCallerController()))
    {
      AutorunActionContext autorunActionContext = (AutorunActionContext) context;

      // Hidden entries are skipped only when the defining context is not mapped; a mapped context
      // runs them too.
      if (autorunActionContext.shouldBeHidden() && !ctx.isMapped()) continue;

      AutorunAction autorunAction = autorunActionContext.getAutorunAction();

      if (!autorunAction.isEnabled()) continue;

      List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), Server.getContextManager(), getCallerController());
      
      // An empty match only produces an error message; execution below still runs with the empty
      // list.
      if (contexts.size() == 0)
      {
        getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
      }

      DataTable executionParameters = autorunAction.getExecutionParameters();

      try
      {
        executeInteractively(Cres.get().getString("autorun") + ": " + context.toString(),
                          ctx, contexts, autorunAction.getAction(), executionParameters);
      }
      catch (DisconnectionException ex)
      {
        // Wrapping the disconnection ends the loop, so entries after the failing one are not run
        // and no dashboard is activated.
        throw new ContextException(ex);
      }
    }

    if (ctx.isMapped())
    {
      getProcessor().activateDashboard(ctx.getName());
    }

    return null;
  }
}

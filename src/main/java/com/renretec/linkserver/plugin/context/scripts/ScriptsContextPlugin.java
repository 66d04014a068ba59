/*
 * Adds a "scripts" context to every user context and starts the scripts flagged for autorun once
 * the server is up. When initialized, the plugin registers a default permission over the scripts
 * context of every user. When installed on a user context, it registers a builder that creates and
 * removes that user's scripts context. When launched, it walks every script of every user on a
 * background thread.
 */
package com.renretec.linkserver.plugin.context.scripts;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.plugin.AbstractContextPlugin;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.DefaultPermission;
import com.renretec.linkserver.user.DefaultResourceContainerBuilder;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;

/**
 * Gives every user a "scripts" context and, once the server has started, runs the scripts marked
 * to run at server start.
 */
public class ScriptsContextPlugin extends AbstractContextPlugin
{
  public static final String ID = "com.renretec.linkserver.plugin.context.scripts";
  
  public ScriptsContextPlugin()
  {
    super(Lres.get().getString("scripts"));
  }
  
  @Override
  public void initialize() throws PluginException
  {
    super.initialize();
    // The "%" mask in the path makes the default permission cover the scripts context of every
    // user, not just one user.
    Server.getSecurityDirector().addDefaultPermission(new DefaultPermission(ContextUtils.scriptsContextPath("%"), Lres.get().getString("scripts"), true, true));
  }
  
  @Override
  public void install(ServerContext context) throws ContextException, PluginException
  {
    // Only user contexts get the builder; any other server context goes straight to the superclass
    // install.
    if (context instanceof UserContext)
    {
      ((UserContext) context).registerContainerBuilder(new DefaultResourceContainerBuilder(ContextUtils.scriptsContextPath("%"))
      {
        @Override
        public void buildImpl(UserContext uc) throws ContextException
        {
          // The child is added before it is listed as visible, so the visible path always names an
          // existing context.
          uc.addChild(new ScriptsContext());
          uc.addVisibleChild(ContextUtils.scriptsContextPath(uc.getName()));
        }
        
        @Override
        public void dismantleImpl(UserContext uc) throws ContextException
        {
          // Dismantling reverses the build order: the scripts context is first removed from the
          // visible list, then removed as a child.
          uc.removeVisibleChild(ScriptsContext.CTX_SCRIPTS, false);
          uc.removeChild(ScriptsContext.CTX_SCRIPTS);
        }
      });
    }
    
    super.install(context);
  }
  
  /**
   * Runs, one after another in a thread of their own, the scripts of all users marked to run at
   * server start.
   */
  @Override
  public void launch() throws PluginException
  {
    super.launch();
    
    // Scripts run on their own thread so that launch returns without waiting for them. They run
    // one by one, so a slow script delays the scripts after it.
    Thread runner = new Thread("Autorun scripts")
    {
      @Override
      public void run()
      {
        // The "*" user and "*" script masks select every script context of every user.
        String mask = ContextUtils.scriptContextPath("*", "*");
        for (Context con : ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), Server.getCallerController()))
        {
          // Contexts matched by the mask that are not scripts are skipped.
          if (!(con instanceof ScriptContext))
          {
            continue;
          }
          
          ScriptContext script = (ScriptContext) con;
          // Each script has its own try block, so a failing script is logged and the loop goes on
          // with the next one.
          try
          {
            if (script.isAutorun())
            {
              script.execute(Server.getCallerController(), null);
            }
          }
          catch (Exception ex)
          {
            Log.PLUGINS.error(MessageFormat.format(Lres.get().getString("errAutorun"), script.getPath()), ex);
          }
        }
      }
    };
    // As a daemon thread, the runner does not keep the JVM alive if the server stops while scripts
    // are still running.
    runner.setDaemon(true);
    runner.start();
  }
}

/*
 * Context manager for the server that runs context operations on its own thread pool and reacts to
 * structural changes. When a context is added or removed, every registered context plugin is
 * installed on it or removed from it. After that, the change is relayed as a "contextAdded",
 * "contextRemoved" or "contextInfoChanged" event on the root context, but only if the root defines
 * that event. It also keeps lists of entity-related action descriptors for variables and events.
 * Setting the root starts their initialisation through EntityRelatedActionsHelper, except in
 * testing mode.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.plugin.ContextPlugin;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.NamedThreadFactory;
import com.renretec.linkserver.Server;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * LINKServer-specific <code>ServerContextManager</code> implementation that fires events when its structure changes.
 */
public class ServerContextManager<C extends ServerContext> extends DefaultContextManager<C>
{
  private static final long THREAD_POOL_KEEPALIVE_TIME = 10L; // Seconds
  
  private final List<EntityRelatedActionDescriptor> variableActions = new LinkedList<EntityRelatedActionDescriptor>();
  private final List<EntityRelatedActionDescriptor> eventActions = new LinkedList<EntityRelatedActionDescriptor>();
  
  public ServerContextManager()
  {
    // The maximum event queue length comes from the server configuration.
    super(true, Server.getConfig().getExtMaxEventQueueLength());
    
    // Core and maximum size are equal and the queue is unbounded, so the pool never grows past the
    // configured thread count; extra tasks wait in the queue.
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(Server.getConfig().getExtCoreContextOperationThreads(), 
        Server.getConfig().getExtCoreContextOperationThreads(), THREAD_POOL_KEEPALIVE_TIME, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("ContextOperationExecutor"));
    
    // Core threads also expire after 10 idle seconds, so an idle pool shrinks to zero threads.
    threadPool.allowCoreThreadTimeOut(true);
    setExecutorService(threadPool);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public void setRoot(C newRoot)
  {
    super.setRoot(newRoot);
    
    // The action lists are initialised only after the root is set, and never in testing mode.
    if (!Server.isTesting())
    {
      EntityRelatedActionsHelper.initVariableActions();
      EntityRelatedActionsHelper.initEventActions();
    }
  }
  
  /**
   * Declared here so that code holding the raw type (such as server scripts) gets a ServerContext.
   */
  @Override
  public C get(String path, CallerController caller)
  {
    return super.get(path, caller);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void contextAdded(C con)
  {
    super.contextAdded(con);
    
    if (con instanceof ServerContext)
    {
      // A failing plugin is logged and skipped, so the remaining plugins are still installed.
      for (ContextPlugin plugin : Server.getPluginDirector().getContextPlugins())
      {
        try
        {
          plugin.install(con);
        }
        catch (Exception ex)
        {
          Log.CONTEXT.error("Error installing plugin '" + plugin + "' for context: " + con.getPath(), ex);
        }
      }
    }
    
    // The event carries the added context's path; without a root, or if the root does not define
    // the event, nothing is fired.
    if (getRoot() != null && ((ServerContext)getRoot()).getEventDefinition("contextAdded") != null)
    {
      ((ServerContext)getRoot()).fireEvent("contextAdded", new Object[] { con.getPath() });
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void contextRemoved(C con)
  {
    // The base manager handles the removal first; after that, the plugins are removed from the
    // context, with the same per-plugin error handling as on add.
    super.contextRemoved(con);
    
    if (con instanceof ServerContext)
    {
      for (ContextPlugin plugin : Server.getPluginDirector().getContextPlugins())
      {
        try
        {
          plugin.deinstall(con);
        }
        catch (Exception ex)
        {
          Log.CONTEXT.error("Error deinstalling plugin '" + plugin + "' for context: " + con.getPath(), ex);
        }
      }
    }
    
    if (getRoot() != null && ((ServerContext)getRoot()).getEventDefinition("contextRemoved") != null)
    {
      ((ServerContext)getRoot()).fireEvent("contextRemoved", new Object[] { con.getPath() });
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public void contextInfoChanged(C con)
  {
    super.contextInfoChanged(con);
    
    if (getRoot() != null && ((ServerContext)getRoot()).getEventDefinition("contextInfoChanged") != null)
    {
      ((ServerContext)getRoot()).fireEvent("contextInfoChanged", new Object[] { con.getPath() });
    }
  }
  
  public void addVariableAction(EntityRelatedActionDescriptor action)
  {
    // Entries are appended with no duplicate check; the getters return these same lists, so
    // callers see later additions.
    variableActions.add(action);
  }
  
  public void addEventAction(EntityRelatedActionDescriptor action)
  {
    eventActions.add(action);
  }
  
  public List<EntityRelatedActionDescriptor> getVariableActions()
  {
    return variableActions;
  }
  
  public List<EntityRelatedActionDescriptor> getEventActions()
  {
    return eventActions;
  }
}

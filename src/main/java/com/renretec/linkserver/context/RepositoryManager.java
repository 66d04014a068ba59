/*
 * Holds one process-wide registry of resource builders, keyed by path pattern and kept in
 * registration order. For a given user name it checks whether the builder's container or resource
 * context exists, builds the resource, or deletes it. Lookups for existence and deletion use the
 * server's own caller controller. Failures in building or deleting are logged and never propagated
 * to the caller.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class manages builders that create embedded resources for users. It uses ResourceBuilder objects to actually do the job.
 */

public class RepositoryManager
{
  /**
   * Created eagerly; the private constructor makes get() the only way to reach it.
   */
  private static RepositoryManager INSTANCE = new RepositoryManager();
  private final Map<String, ResourceBuilder> builders = new LinkedHashMap<String, ResourceBuilder>();
  
  private RepositoryManager()
  {
  }
  
  public static RepositoryManager get()
  {
    return INSTANCE;
  }
  
  /**
   * Returns the map's live values view, in registration order.
   */
  public Collection<ResourceBuilder> getBuilders()
  {
    return builders.values();
  }
  
  /**
   * A second builder with an equal path pattern is rejected: the error is logged with a stack
   * trace and the first registration is kept.
   */
  public void add(ResourceBuilder builder)
  {
    String pattern = builder.getPathPattern();
    
    for (String cur : builders.keySet())
    {
      if (Util.equals(cur, pattern))
      {
        Log.RESOURCE.error("Builder already exists: " + pattern, new Exception());
        
        return;
      }
    }
    
    builders.put(pattern, builder);
  }
  
  /**
   * Unlike exists, this uses the supplied caller, so the answer depends on what that caller can
   * see.
   */
  public boolean containerAvailable(ResourceBuilder builder, String username, CallerController caller)
  {
    return Server.getContextManager().get(builder.getContainerPath(username), caller) != null;
  }
  
  public boolean exists(ResourceBuilder builder, String username)
  {
    return get(builder, username) != null;
  }
  
  private ServerContext<ServerContext> get(ResourceBuilder builder, String username)
  {
    return Server.getContextManager().get(builder.getPath(username), Server.getCallerController());
  }
  
  /**
   * Delegates to the builder; any exception is logged with the user's resource path and swallowed.
   */
  public void build(ResourceBuilder builder, String username)
  {
    try
    {
      builder.build(username);
    }
    catch (Exception ex)
    {
      Log.CONTEXT.error("Error creating resource '" + builder.getPath(username) + "': " + ex.getMessage(), ex);
    }
  }
  
  /**
   * If no resource exists, nothing happens. Otherwise it calls the parent's "delete" function with
   * the resource name, which requires the parent to be an EditableChildrenContext. A parent of any
   * other type raises an exception that is caught and logged.
   */
  public void delete(ResourceBuilder builder, String username)
  {
    try
    {
      Context resource = get(builder, username);
      
      if (resource == null)
      {
        return;
      }
      
      Context pc = resource.getParent();
      
      if (!(pc instanceof EditableChildrenContext))
      {
        throw new IllegalStateException("Resource cannot be deleted since it has parent of wrong type: " + resource.toDetailedString());
      }
      
      EditableChildrenContext parent = (EditableChildrenContext)pc;
      
      parent.callFunction("delete", Server.getCallerController(), resource.getName());
    }
    catch (Exception ex)
    {
      Log.CONTEXT.error("Error deleting resource '" + builder.getPath(username) + "': " + ex.getMessage(), ex);
    }
  }
  
}

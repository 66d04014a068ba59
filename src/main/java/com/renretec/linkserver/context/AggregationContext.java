/*
 * Shows each caller the children of that caller's own container, a context whose path is the
 * container pattern with "%" replaced by the caller's username. To track which children are
 * visible, it watches the root for contexts being added or removed that match the pattern (with
 * "%" as a wildcard), and on each matched container it listens for visible children being added or
 * removed. Child lookups and actions are routed to the caller's container at call time, while the
 * visible-child set is filled from all matched containers together. Listeners are registered in
 * setupChildren and detached in destroy unless the context is only moving.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ServerActionContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.LinkedList;
import java.util.List;

public class AggregationContext<C extends ServerContext> extends MappedChildrenContext<C>
{
  /**
   * Path pattern in which "%" stands for a username, e.g. "users.%.dashboards"; containerMask is
   * the same string with "*" so that it matches every user's container.
   */
  private final String containerPattern;
  private final String containerMask;
  private final String iconId;
  private final String helpId;

  public AggregationContext(String name, String description, String containerPattern, String iconId, String helpId)
  {
    super(null, name, null);
    this.containerPattern = containerPattern;
    this.iconId = iconId;
    this.helpId = helpId;
    
    containerMask = containerPattern.replace("%", "*");
    
    setDescription(description);
    
    setIndex(-200);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    setGroup(null);
    addHelpAction(helpId);
    setIconId(iconId);
  }

  @Override
  public void setupPermissions()
  {
    // Does not call super.setupPermissions; observer permissions are the only ones assigned here.
    setPermissions(ServerPermissionChecker.getObserverPermissions());
  }
  
  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();

    ((ServerContext)getRoot()).addEventListener("contextAdded", containerAddedListener);
    ((ServerContext)getRoot()).addEventListener("contextRemoved", containerRemovedListener);
    
    // Listeners are registered first, then containers that already exist are found by expanding
    // the mask with the server's caller controller and attached one by one.
    for (Context container : ContextUtils.expandMaskToContexts(containerMask, getContextManager(), getContextManager().getCallerController()))
    {
      addedContainer(container);
    }
  }

  @Override
  public void destroy(boolean moving)
  {
    // When the context is only moving, all listeners stay attached; otherwise it detaches from the
    // root and from every container that currently matches the mask.
    if (!moving)
    {
      ((ServerContext)getRoot()).removeEventListener("contextAdded", containerAddedListener);
      ((ServerContext)getRoot()).removeEventListener("contextRemoved", containerRemovedListener);
      
      List<Context> children = ContextUtils.expandMaskToContexts(containerMask, getContextManager(), getContextManager().getCallerController());
      
      for (Context container : children)
      {
        removedContainer(container);
      }
    }
    
    super.destroy(moving);
  }
  
  public List<ActionDefinition> getActionDefinitions(CallerController caller, boolean includeHidden)
  {
    List<ActionDefinition> actions = new LinkedList<ActionDefinition>();
    
    // Actions come from the caller's container; when the caller has no username or no container
    // the result is an empty list, and hidden actions are kept only when includeHidden is true.
    Context<Context> container = getContainer(caller);
    
    if (container == null)
    {
      return actions;
    }
    
    for (ActionDefinition ad : container.getActionDefinitions(caller))
    {
      if (!includeHidden && ad.isHidden())
      {
        continue;
      }
      
      actions.add(ad);
    }
    
    return actions;
  }
  
  private void addedContainer(Context<Context> container)
  {
    container.addEventListener("visibleChildAdded", contextAddedListener);
    container.addEventListener("visibleChildRemoved", contextRemovedListener);
    
    // Children are listed with the server's caller controller rather than an end user's; each is
    // cast to ServerContext, and any whose shouldBeHidden returns true is skipped.
    for (Context<?> child : container.getChildren(getContextManager().getCallerController()))
    {
      ServerContext sc = (ServerContext)child;
      if (sc.shouldBeHidden())
      {
        continue;
      }
      
      addVisibleChild(child.getPath());
    }
  }
  
  private void removedContainer(Context container)
  {
    // Only detaches the listeners; children already added from this container remain in the
    // visible set.
    container.removeEventListener("visibleChildAdded", contextAddedListener);
    container.removeEventListener("visibleChildRemoved", contextRemovedListener);
  }
  
  @Override
  protected String getCurrentValidityExpression()
  {
    // Returns null: no validity expression or validity listeners apply to this context.
    return null;
  }

  @Override
  protected List<ValidityListenerInfo> getCurrentValidityListeners()
  {
    return null;
  }

  @Override
  protected void install(ServerContext context) throws ContextException
  {
  }

  @Override
  protected void uninstall(ServerContext context, boolean onDestroy) throws ContextException
  {
  }
  
  /**
   * A path through the aggregation reaches the child of that name in the caller's own container
   * ("common.table" is "users.&lt;caller&gt;.common.table").
   */
  @Override
  protected Context getMappedChild(String name, CallerController caller)
  {
    // A null caller has no container, so lookups without a caller resolve to null.
    ServerContext container = caller != null ? getContainer(caller) : null;
    
    return container != null ? container.getChild(name, caller) : null;
  }
  
  protected ServerContext getContainer(CallerController caller)
  {
    String username = caller.getUsername();
    
    if (username == null)
    {
      return null;
    }
    
    // With the pattern "users.%.dashboards" and the username "admin" this gives
    // "users.admin.dashboards", which is looked up from the root with the caller passed through.
    String containerPath = containerPattern.replace("%", username);
    
    return (ServerContext)((ServerContext)getRoot()).get(containerPath, caller);
  }
  
  @Override
  protected ServerActionContext createActionContext(ActionDefinition def, CallerController<ServerCallerData> caller) throws ContextException
  {
    // The "filter" action is handled by the superclass on this context; every other action runs in
    // the caller's container and fails with a ContextException when the caller has none.
    if (def.getName().equals("filter"))
    {
      return super.createActionContext(def, caller);
    }
    
    ServerContext container = getContainer(caller);
    
    if (container == null)
    {
      throw new ContextException("No matching container found for caller: " + caller);
    }
    
    return new ServerActionContext(def, container, caller);
  }
  
  public void addExplicitChild(String path)
  {
    // Intentionally does nothing
  }
  
  private final ServerEventListener containerAddedListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          // The event's "context" field holds the new context's path; paths that do not match the
          // mask are ignored, and a matching path is resolved again with the server caller
          // controller before the container is attached.
          String path = ev.getData().rec().getString("context");
          
          if (!ContextUtils.matchesToMask(containerMask, path))
          {
            return;
          }
          
          Context con = ((ServerContext)getRoot()).get(path, getContextManager().getCallerController());
          
          if (con != null)
          {
            addedContainer(con);
          }
        }
      };
  
  private final ServerEventListener containerRemovedListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          // Mirrors containerAddedListener, but detaches a matched container that still resolves.
          String path = ev.getData().rec().getString("context");
          
          if (!ContextUtils.matchesToMask(containerMask, path))
          {
            return;
          }
          
          Context con = ((ServerContext)getRoot()).get(path, getContextManager().getCallerController());
          
          if (con != null)
          {
            removedContainer(con);
          }
        }
      };
  
  private final ServerEventListener contextAddedListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          // The child path comes from the event's "path" field; it becomes visible only if it
          // still resolves and its parent's path matches the container mask.
          String path = ev.getData().rec().getString("path");
          
          Context con = ((ServerContext)getRoot()).get(path, getContextManager().getCallerController());
          
          if (con != null)
          {
            if (con.getParent() != null && ContextUtils.matchesToMask(containerMask, con.getParent().getPath()))
            {
              addVisibleChild(path);
            }
          }
        }
      };
  
  private final ServerEventListener contextRemovedListener = new ServerEventListener()
      {
        public void handle(Event ev)
        {
          // Removes the path directly, without resolving it or checking it against the mask.
          String path = ev.getData().rec().getString("path");
          
          removeVisibleChild(path);
        }
      };
}

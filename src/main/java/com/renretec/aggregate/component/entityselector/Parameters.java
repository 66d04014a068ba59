/*
 * Holds the options of one entity selector, fixed at construction and read through
 * EntitySelector.getParameters; only showNullGroup can change afterwards. A null filter is
 * replaced by the base EntityFilter, so readers never need a null check for it.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;

/**
 * What an entity selector shows: the tree's root and default contexts, the context to expand
 * first, the kinds of entities listed under each context and a filter over them.
 */
public class Parameters
{
  /**
   * Decides which definitions are listed; this one lets all of them pass.
   */
  public static class EntityFilter
  {
    /**
     * Each check answers true here. A subclass that overrides only some of them filters just those
     * kinds and lets the rest through.
     */
    public boolean passVariableDefinition(VariableDefinition vd)
    {
      return true;
    }

    public boolean passFunctionDefinition(FunctionDefinition fd)
    {
      return true;
    }

    public boolean passEventDefinition(EventDefinition ed)
    {
      return true;
    }

    public boolean passActionDefinition(ActionDefinition ad)
    {
      return true;
    }
  }

  private final ContextManager contextManager;
  private final Context rootContext;
  private final Context defaultContext;
  private final Context expandedContext;
  private final EntityFilter filter;
  private final boolean showChildren;
  private final boolean allowMasks;
  /**
   * These four flags choose which kinds of definitions are listed at all; the filter then narrows
   * each kind one definition at a time.
   */
  private final boolean showVars;
  private final boolean showFuncs;
  private final boolean showEvents;
  private final boolean showActions;
  /**
   * The only option not fixed by the constructor. It starts true, so definitions without a group
   * are listed unless this is turned off.
   */
  private boolean showNullGroup = true;

  public Parameters(ContextManager contextManager, EntityFilter filter, Context rootContext, Context defaultContext, Context expandedContext, boolean showChildren,
      boolean allowMasks, boolean showVars, boolean showFuncs, boolean showEvents, boolean showActions)
  {
    this.contextManager = contextManager;
    // Null falls back to the pass-all filter, so getFilter never returns null.
    this.filter = filter != null ? filter : new EntityFilter();
    this.rootContext = rootContext;
    this.defaultContext = defaultContext;
    this.expandedContext = expandedContext;
    this.showChildren = showChildren;
    this.allowMasks = allowMasks;
    this.showVars = showVars;
    this.showFuncs = showFuncs;
    this.showEvents = showEvents;
    this.showActions = showActions;
  }

  public ContextManager getContextManager()
  {
    return contextManager;
  }

  public Context getRootContext()
  {
    return rootContext;
  }

  /**
   * Context that references of the selected entities are made relative to, or null.
   */
  public Context getDefaultContext()
  {
    return defaultContext;
  }

  /**
   * Context the tree is expanded to and selected at first, or null.
   */
  public Context getExpandedContext()
  {
    return expandedContext;
  }

  public EntityFilter getFilter()
  {
    return filter;
  }

  public boolean isShowChildren()
  {
    return showChildren;
  }

  /**
   * Whether a mask node ("all children") is listed first under each context.
   */
  public boolean isAllowMasks()
  {
    return allowMasks;
  }

  public boolean isShowVars()
  {
    return showVars;
  }

  public boolean isShowFuncs()
  {
    return showFuncs;
  }

  public boolean isShowEvents()
  {
    return showEvents;
  }

  public boolean isShowActions()
  {
    return showActions;
  }

  /**
   * Whether definitions that belong to no group are listed.
   */
  public boolean isShowNullGroup()
  {
    return showNullGroup;
  }

  public void setShowNullGroup(boolean showNullGroup)
  {
    this.showNullGroup = showNullGroup;
  }
}

/*
 * Builds and maintains the set of contexts that a running or edited widget exposes for its
 * components. start builds them from the engine's current template: the root panel's context
 * becomes the root of a new context manager and gets the submit, reset and close events plus one
 * function per script, and every other component and button group becomes a direct child of that
 * root. A name-keyed map answers lookups and, together with the template's container tree, parent
 * and child queries. Editors rebuild the contexts one at a time through resetContexts and
 * createNewComponentContext, which call the listener hooks that subclasses override.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;

/**
 * Keeps the component contexts of a running widget: the root panel's context (named "") is the
 * root of the viewer's own context manager, and every other component and button group has its
 * context right below it, named after the component, so that "form/name:property" reaches it.
 * Which container holds a component is read from the template.
 */
public abstract class AbstractWidgetViewer implements WidgetViewer
{
  /**
   * Supplies the template, the editor flag and script execution; fixed for the viewer's whole
   * life.
   */
  private final AbstractWidgetEngine engine;
  /**
   * Null until createComponentContexts or resetContexts runs, and null again after emptyContents;
   * addComponentContext needs it set, while the lookup methods accept null.
   */
  private ContextManager componentContextManager;
  /**
   * Keyed by component name in insertion order, so getComponentContexts lists the root first, then
   * components, then groups. The wrapper synchronizes single calls only, which is why
   * getComponentContexts also locks it while copying.
   */
  private final Map<String, WComponentContext> contexts = Collections.synchronizedMap(new LinkedHashMap<String, WComponentContext>());
  
  /**
   * Events of the root context: the widget's data submitted or reset, the widget closed.
   */
  public static final String E_SUBMIT = WBindingUtils.E_SUBMIT;
  public static final String E_RESET = WBindingUtils.E_RESET;
  public static final String E_CLOSE = "close";
  
  public AbstractWidgetViewer(AbstractWidgetEngine engine)
  {
    this.engine = engine;
  }
  
  public AbstractWidgetEngine getEngine()
  {
    return engine;
  }
  
  /**
   * Makes the contexts of the widget's components.
   */
  public void start()
  {
    // Rebuilds everything from the engine's current template; a null template just leaves the
    // viewer empty.
    createComponentContexts(engine.getWidget());
  }
  
  public void stop()
  {
    // Only drops contexts and stops the manager; unlike resetContexts, it does not call the
    // removeListeners hook.
    emptyContents();
  }
  
  /**
   * Drops every component context.
   */
  public void emptyContents()
  {
    // The map is cleared even when no manager exists, so a second call only clears an empty map.
    contexts.clear();
    if (componentContextManager != null)
    {
      componentContextManager.stop();
      // Nulling the field is how getComponentContextByName, removeComponentContext and
      // createNewComponentContext tell that no contexts exist; createNewComponentContext then
      // rebuilds through resetContexts.
      componentContextManager = null;
    }
  }
  
  protected void createComponentContexts(WidgetTemplate widget)
  {
    // Starting from empty stops any earlier manager, so calling start twice does not leave two
    // managers running.
    emptyContents();
    
    if (widget == null)
    {
      return;
    }
    
    // The root context is built and registered before the manager exists, because its events and
    // script functions are attached first and the manager then takes it as root.
    WComponentContext rootContext = WidgetComponentFactory.createContext(widget.getRootPanel(), widget);
    contexts.put(widget.getRootPanel().getName(), rootContext);
    
    // Each event is added only when the root context does not already define it; the descriptions
    // come from the runtime resource bundle.
    addRootEvent(rootContext, E_SUBMIT, Rres.get().getString("rSubmit"));
    addRootEvent(rootContext, E_RESET, Rres.get().getString("rReset"));
    addRootEvent(rootContext, E_CLOSE, Rres.get().getString("rClose"));
    
    // One root function per script name; a name the root context already uses as a function keeps
    // that function.
    for (String script : widget.getScripts().keySet())
    {
      addScriptFunction(rootContext, script);
    }
    
    // Events of the components reach their listeners at once, on the thread that fires them.
    DefaultContextManager cm = new DefaultContextManager(false);
    // The root must be set before any addComponentContext call, because that method reads the
    // manager's root to attach children.
    cm.setRoot(rootContext);
    componentContextManager = cm;
    
    for (WComponent component : widget.getFullComponentList())
    {
      // The root panel already has its context; passing it to addComponentContext would replace
      // its map entry with a second, fresh context.
      if (component == widget.getRootPanel())
      {
        continue;
      }
      addComponentContext(component);
    }
    
    // Groups are added after components. A group named like a component therefore replaces that
    // component's map entry, while the context tree keeps the component's child.
    for (WButtonGroup group : widget.getButtonGroups())
    {
      addComponentContext(group);
    }
    
    // A group that toggle buttons name but the template lacks is shown with a group of its own.
    for (WComponent component : widget.getFullComponentList())
    {
      if (component instanceof WToggleButton)
      {
        String group = ((WToggleButton) component).getButtonGroupID();
        // Null or empty IDs mean no group. The containsKey test also prevents a second group when
        // several buttons share one missing ID: buttons A and B that both name an absent group g
        // yield a single WButtonGroup g.
        if (group != null && group.length() > 0 && !contexts.containsKey(group))
        {
          addComponentContext(new WButtonGroup(group));
        }
      }
    }
    
    // The manager is started only once the whole tree is attached.
    cm.start();
  }
  
  /**
   * Makes and adds the context of a component (the viewer's root being the root panel's context).
   */
  private static void addRootEvent(WComponentContext root, String name, String description)
  {
    // Adds an event with an empty format only when the root context lacks one of that name, so a
    // root context that already defines it keeps its own definition.
    if (root.getEventDefinition(name) == null)
    {
      root.addEventDefinition(new EventDefinition(name, TableFormat.EMPTY_FORMAT, description));
    }
  }
  
  /**
   * A function of the root context, named after the script, that runs the script with the values
   * of its input record and returns the script's result when that is a table.
   */
  private void addScriptFunction(WComponentContext root, final String script)
  {
    // Skipping names already in use keeps a function the root context already has, rather than
    // replacing it with a script runner.
    if (root.getFunctionDefinition(script) != null)
    {
      return;
    }
    FunctionDefinition fd = new FunctionDefinition(script, null, null, script);
    fd.setImplementation(new FunctionImplementation()
    {
      @Override
      public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
      {
        // Only the first input record is read, one value per field in field order, and the values
        // are handed to the script by position; for example, a two-field record (5, "x") becomes
        // {5, "x"}. A null or empty table gives an empty argument array.
        Object[] values = new Object[parameters != null && parameters.getRecordCount() > 0 ? parameters.getFieldCount() : 0];
        for (int i = 0; i < values.length; i++)
        {
          values[i] = parameters.rec().getValue(i);
        }
        try
        {
          Object result = engine.executeScript(script, values);
          // Any result that is not a table, null included, makes the function return null.
          return result instanceof DataTable ? (DataTable) result : null;
        }
        catch (ScriptException ex)
        {
          // Script failures are rethrown as ContextException, the checked exception execute
          // declares, with the original kept as cause.
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    });
    root.addFunctionDefinition(fd);
  }
  
  public WComponentContext addComponentContext(WComponent component)
  {
    // The context is made against the engine's current template, not a template passed in.
    WComponentContext context = WidgetComponentFactory.createContext(component, engine.getWidget());
    contexts.put(component.getName(), context);
    Context root = componentContextManager.getRoot();
    // A name already present under the root is not added again, so the tree keeps its older child
    // while the map points to the new context. createNewComponentContext avoids this split by
    // removing the old context first.
    if (root.getChild(component.getName(), null) == null)
    {
      root.addChild(context);
    }
    return context;
  }
  
  public void removeComponentContext(String name)
  {
    // Also works without a manager; only the map entry is dropped then.
    contexts.remove(name);
    if (componentContextManager != null)
    {
      componentContextManager.getRoot().removeChild(name);
    }
  }
  
  /**
   * The root panel's context is also found by the root resource ID "".
   */
  @Override
  public WComponentContext getComponentContextByName(String name)
  {
    // Falls back to the manager's root only when no map entry has the WidgetDataModel.ROOT_ID
    // name, for example when the root panel is named differently.
    if (WidgetDataModel.ROOT_ID.equals(name) && componentContextManager != null && !contexts.containsKey(name))
    {
      return (WComponentContext) componentContextManager.getRoot();
    }
    return contexts.get(name);
  }
  
  public List<WComponentContext> getComponentContexts()
  {
    // Copying under the map's lock gives callers a snapshot they can iterate while contexts are
    // added or removed.
    synchronized (contexts)
    {
      return new ArrayList<WComponentContext>(contexts.values());
    }
  }
  
  @Override
  public List<WComponentContext> getChildComponentContexts(WComponentContext parent)
  {
    List<WComponentContext> res = new ArrayList<WComponentContext>();
    // A null parent or a non-container component gives an empty list, never null.
    if (parent == null || !(parent.getComponent() instanceof WContainer))
    {
      return res;
    }
    // Children come from the template in the container's own order; a child that has no context
    // yet is left out.
    for (WComponent child : ((WContainer) parent.getComponent()).getChildren())
    {
      WComponentContext cc = contexts.get(child.getName());
      if (cc != null)
      {
        res.add(cc);
      }
    }
    return res;
  }
  
  @Override
  public WContainerContext getParentContext(WComponentContext child)
  {
    // The parent is found through the template, because the context tree is flat below the root.
    // The result is null when the component has no parent or its parent has no context.
    WContainer parent = WidgetUtils.getComponentParent(child.getComponent(), engine.getWidget());
    return parent != null ? (WContainerContext) contexts.get(parent.getName()) : null;
  }
  
  @Override
  public ContextManager getComponentContextManager()
  {
    return componentContextManager;
  }
  
  /**
   * Drops every component context and makes the root panel's context again, with a new context
   * manager; the other contexts are then made one by one with createNewComponentContext.
   */
  protected void resetContexts()
  {
    // The hooks run on every context while it still exists, before emptyContents drops them.
    for (WComponentContext context : getComponentContexts())
    {
      removeListeners(context);
    }
    emptyContents();
    WidgetTemplate widget = engine.getWidget();
    if (widget == null)
    {
      return;
    }
    // Only the root context is rebuilt here, without script functions or component contexts; the
    // other contexts arrive later through createNewComponentContext.
    WComponentContext rootContext = WidgetComponentFactory.createContext(widget.getRootPanel(), widget);
    contexts.put(widget.getRootPanel().getName(), rootContext);
    addRootEvent(rootContext, E_SUBMIT, Rres.get().getString("rSubmit"));
    addRootEvent(rootContext, E_RESET, Rres.get().getString("rReset"));
    addRootEvent(rootContext, E_CLOSE, Rres.get().getString("rClose"));
    DefaultContextManager cm = new DefaultContextManager(true);
    cm.setRoot(rootContext);
    componentContextManager = cm;
    // Unlike createComponentContexts, the manager starts with only the root, since the children
    // are added later one at a time.
    cm.start();
    // The root gets editor statuses and the listener hook, just as each later context does in
    // createNewComponentContext.
    enableStatusesInEditor(rootContext);
    addNecessaryListeners(rootContext);
  }
  
  /**
   * Makes the context of a component, replacing one of the same name, and adds the viewer's
   * listeners to it.
   */
  public WComponentContext createNewComponentContext(WComponent component)
  {
    // A viewer that was never started, or was emptied, first gets its root and manager, so that
    // addComponentContext below has a root to attach to.
    if (componentContextManager == null)
    {
      resetContexts();
    }
    WComponentContext old = contexts.get(component.getName());
    // Removing the old context from both map and tree lets the new one be attached, because
    // addComponentContext alone would leave the old child in the tree. The new entry moves to the
    // end of the map order.
    if (old != null)
    {
      removeListeners(old);
      removeComponentContext(component.getName());
    }
    WComponentContext context = addComponentContext(component);
    // Statuses are enabled first and the subclass hook runs after, as resetContexts does for the
    // root.
    enableStatusesInEditor(context);
    addNecessaryListeners(context);
    return context;
  }
  
  /**
   * In an editor the variables of the component contexts have statuses (bound by a binding or
   * not).
   */
  private void enableStatusesInEditor(WComponentContext context)
  {
    // Applies only in editor mode and only to contexts derived from AbstractContext; other
    // contexts are left unchanged.
    if (engine.isEditor() && context instanceof com.renretec.aggregate.common.context.AbstractContext)
    {
      ((com.renretec.aggregate.common.context.AbstractContext) context).enableVariableStatuses(false);
    }
  }
  
  /**
   * Hook for viewers listening to their component contexts; called for each new context.
   */
  protected void addNecessaryListeners(WComponentContext context)
  {
  }
  
  /**
   * Undoes addNecessaryListeners; called before a context is dropped.
   */
  protected void removeListeners(WComponentContext context)
  {
  }
  
  /**
   * Renames the component of the context and makes its context anew under the new name.
   */
  public void renameWidgetComponentContext(String oldID, String newID)
  {
    WComponentContext old = contexts.get(oldID);
    if (old == null)
    {
      // An unknown old name changes nothing, not even the component's name.
      return;
    }
    removeListeners(old);
    removeComponentContext(oldID);
    WComponent component = old.getComponent();
    // The component is renamed before addComponentContext, which keys both map and tree by the
    // component's current name.
    component.setName(newID);
    WComponentContext context = addComponentContext(component);
    addNecessaryListeners(context);
  }
  
  /**
   * Drops the context with the name.
   */
  public void removeContext(String name)
  {
    // Only names with a map entry are removed, and the removeListeners hook runs before the
    // context leaves map and tree.
    WComponentContext context = contexts.get(name);
    if (context != null)
    {
      removeListeners(context);
      removeComponentContext(name);
    }
  }
  
  /**
   * The root panel's context.
   */
  public WComponentContext getRootContext()
  {
    WidgetTemplate widget = engine.getWidget();
    // Looks up the map by the root panel's name, so it gives null before start or after stop even
    // while a template is set.
    return widget != null ? contexts.get(widget.getRootPanel().getName()) : null;
  }
  
  /**
   * Whether deleting the component would delete components the user put in it: any child that is
   * not a dependent container (a tab, a layer), or one inside such a child.
   */
  public boolean hasValuableChildren(WComponentContext context)
  {
    return context != null && hasValuableChildren(context.getComponent());
  }
  
  /**
   * Recursive. A container counts when any child is not a dependent container, or is one that
   * holds such a child at any depth. For example, a tab panel holding only empty tabs gives false,
   * while a label inside one of its tabs gives true.
   */
  private static boolean hasValuableChildren(WComponent component)
  {
    if (!(component instanceof WContainer))
    {
      return false;
    }
    for (WComponent child : ((WContainer) component).getChildren())
    {
      if (!child.isDependentContainer() || hasValuableChildren(child))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A dependent container (a tab, a layer) may be deleted only while its holder keeps another one.
   */
  public boolean canDeleteDependentComponent(WContainerContext parent, WComponentContext child)
  {
    // A missing or non-container parent places no limit.
    if (parent == null || !(parent.getComponent() instanceof WContainer))
    {
      return true;
    }
    int dependent = 0;
    for (WComponent c : ((WContainer) parent.getComponent()).getChildren())
    {
      if (c.isDependentContainer())
      {
        dependent++;
      }
    }
    // All dependent children are counted, including the one to be deleted: with two tabs deletion
    // is allowed, with one it is not.
    return dependent > 1;
  }
  
  /**
   * Gives every context the constraint properties of its container's layout.
   */
  public void editAllChildVariables()
  {
    // Works on a snapshot; the root panel has no parent context and is skipped.
    for (WComponentContext context : getComponentContexts())
    {
      WContainerContext parent = getParentContext(context);
      if (parent != null && parent.getComponent() instanceof WContainer)
      {
        // Each context's constraint variables are rebuilt from its container's current layout.
        context.resetConstraintsVD(((WContainer) parent.getComponent()).getLayout());
      }
    }
  }
}

/*
 * Keeps one renderer per component, made through the subclass factory whenever a component context
 * is created, reset or renamed, and stored by name in a synchronized, insertion-ordered map.
 * start() makes renderers for the existing contexts and then starts them. stop() and the removal
 * paths stop renderers and log rather than propagate their failures, so one faulty renderer does
 * not keep the rest from stopping. Lookups turn a component, context or name into the Swing
 * component a container shows, and renaming swaps the new renderer's component into the old one's
 * place in its parent.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

/**
 * Viewer showing a widget in Swing: one renderer per component context, made by the subclass. The
 * root panel's render (its representation) is the main component the engine puts on screen; the
 * container renderers add their children's representations to their own renders.
 */
public abstract class AbstractSwingViewer<R extends WidgetComponentRenderer> extends AbstractWidgetViewer
{
  /**
   * Renderers by component name.
   */
  protected final Map<String, R> renderers = Collections.synchronizedMap(new LinkedHashMap<String, R>());
  
  public AbstractSwingViewer(AbstractWidgetEngine engine)
  {
    super(engine);
  }
  
  /**
   * Subclass factory; its result is stored by createRenderer and started later, not here.
   */
  protected abstract R createComponentContextRenderer(WComponentContext compContext);
  
  @Override
  public AbstractSwingWidgetEngine getEngine()
  {
    return (AbstractSwingWidgetEngine) super.getEngine();
  }
  
  @Override
  public void start()
  {
    // The base start runs first so the component contexts exist before renderers are made for
    // them.
    super.start();
    createRenderers();
    startRenderers();
  }
  
  protected void createRenderers()
  {
    for (WComponentContext context : getComponentContexts())
    {
      createRenderer(context);
    }
  }
  
  /**
   * Makes and keeps the renderer of a component context.
   */
  public R createRenderer(WComponentContext context)
  {
    // Stored under the component's name; an earlier entry under that name is overwritten.
    R renderer = createComponentContextRenderer(context);
    renderers.put(context.getComponent().getName(), renderer);
    return renderer;
  }
  
  /**
   * Builds the renders (the root's builds its children's) and starts every renderer.
   */
  public void startRenderers()
  {
    // The result is discarded: the call is made for its effect, and comes before the loop so the
    // root's representation exists when renderers start.
    getMainTemplateComponent();
    for (R renderer : getRenderers())
    {
      // Renderers already started, such as one set through setComponentContextRenderer, are
      // skipped so a second call does not start them twice.
      if (renderer instanceof AbstractSwingRenderer && ((AbstractSwingRenderer) renderer).isStarted())
      {
        continue;
      }
      try
      {
        renderer.start();
      }
      catch (Exception ex)
      {
        // A failing renderer is logged and the loop goes on to the rest.
        Log.WIDGETS.warn("Error starting renderer " + renderer, ex);
      }
    }
  }
  
  @Override
  public void stop()
  {
    for (R renderer : getRenderers())
    {
      try
      {
        renderer.stop();
      }
      catch (Exception ex)
      {
        Log.WIDGETS.warn("Error stopping renderer " + renderer, ex);
      }
    }
    // Cleared only after every renderer has been asked to stop; the base viewer stops last.
    renderers.clear();
    super.stop();
  }
  
  @Override
  public void emptyContents()
  {
    // Unlike emptyContents(true), renderers are dropped here without being stopped.
    renderers.clear();
    super.emptyContents();
  }
  
  public List<R> getRenderers()
  {
    // Copying under the map's own lock makes iteration safe while other threads add or remove
    // renderers; callers loop over the copy.
    synchronized (renderers)
    {
      return new ArrayList<R>(renderers.values());
    }
  }
  
  public R getComponentRenderer(String name)
  {
    return renderers.get(name);
  }
  
  public R getComponentRenderer(WComponentContext context)
  {
    // Looked up by context name; a null context gives null.
    return context != null ? renderers.get(context.getName()) : null;
  }
  
  public R getComponentRenderer(WComponent component)
  {
    return component != null ? renderers.get(component.getName()) : null;
  }
  
  /**
   * Makes the renderer the one of the context (replacing any other under its name) and starts it.
   */
  public void setComponentContextRenderer(R renderer, WComponentContext context)
  {
    renderers.put(context.getName(), renderer);
    // Started at once, unlike renderers from createRenderer, which wait for startRenderers.
    renderer.start();
  }
  
  /**
   * Stops and drops the renderer of the context.
   */
  public void removeComponentRenderer(WComponentContext context)
  {
    // Null is ignored so removeContext can pass the lookup result for an unknown name straight in.
    if (context == null)
    {
      return;
    }
    R renderer = renderers.remove(context.getName());
    if (renderer != null)
    {
      try
      {
        renderer.stop();
      }
      catch (Exception ex)
      {
        Log.WIDGETS.warn("Error stopping renderer " + renderer, ex);
      }
    }
  }
  
  /**
   * Drops every renderer (stopping them first if asked) and every component context.
   */
  public void emptyContents(boolean stopRenderers)
  {
    // Stopping is optional; either way resetContexts below clears the map and, when a root context
    // remains, makes a fresh unstarted renderer for it.
    if (stopRenderers)
    {
      for (R renderer : getRenderers())
      {
        try
        {
          renderer.stop();
        }
        catch (Exception ex)
        {
          Log.WIDGETS.warn("Error stopping renderer " + renderer, ex);
        }
      }
    }
    resetContexts();
  }
  
  public JComponent getComponentRepresentation(WComponent component)
  {
    return component != null ? getComponentRepresentation(component.getName()) : null;
  }
  
  public JComponent getComponentRepresentation(WComponentContext context)
  {
    return context != null ? getComponentRepresentation(context.getName()) : null;
  }
  
  /**
   * What the component's container shows for it (the render or a scroll pane around it), or null.
   */
  public JComponent getComponentRepresentation(String name)
  {
    R renderer = renderers.get(name);
    if (renderer == null)
    {
      return null;
    }
    if (renderer instanceof AbstractSwingRenderer)
    {
      // Swing renderers give their production, which may wrap the render in a scroll pane; any
      // other renderer's render is cast to JComponent.
      return ((AbstractSwingRenderer) renderer).getProduction();
    }
    return (JComponent) renderer.getRender();
  }
  
  /**
   * The root panel's representation, or null before the viewer starts.
   */
  public JComponent getMainTemplateComponent()
  {
    // Null until the engine has a widget; the root panel is then looked up by name like any other
    // component.
    WidgetTemplate widget = getEngine().getWidget();
    if (widget == null)
    {
      return null;
    }
    WComponent root = widget.getRootPanel();
    return getComponentRepresentation(root.getName());
  }
  
  @Override
  public WComponentContext createNewComponentContext(WComponent component)
  {
    // Every new context gets a renderer straight away; it is not started until startRenderers or
    // another start call.
    WComponentContext context = super.createNewComponentContext(component);
    createRenderer(context);
    return context;
  }
  
  @Override
  protected void resetContexts()
  {
    // Renderers are dropped before the base reset so none outlive their contexts; the root then
    // gets a new renderer when getRootContext still returns one.
    renderers.clear();
    super.resetContexts();
    WComponentContext root = getRootContext();
    if (root != null)
    {
      createRenderer(root);
    }
  }
  
  /**
   * Renames the context and gives it a new renderer, whose production takes the place of the old
   * one in the container showing it.
   */
  @Override
  public void renameWidgetComponentContext(String oldID, String newID)
  {
    // The old renderer is taken out under the old name before the base rename moves the context to
    // the new name.
    R old = renderers.remove(oldID);
    super.renameWidgetComponentContext(oldID, newID);
    WComponentContext context = getComponentContextByName(newID);
    // Nothing more happens when no context exists under the new name.
    if (context == null)
    {
      return;
    }
    R renderer = createRenderer(context);
    if (old instanceof AbstractSwingRenderer && renderer instanceof AbstractSwingRenderer)
    {
      JComponent oldProduction = ((AbstractSwingRenderer) old).getProduction();
      // The parent is captured before the old renderer is stopped.
      java.awt.Container parent = oldProduction != null ? oldProduction.getParent() : null;
      try
      {
        old.stop();
      }
      catch (Exception ex)
      {
        Log.WIDGETS.warn("Error stopping renderer " + old, ex);
      }
      JComponent production = ((AbstractSwingRenderer) renderer).getProduction();
      if (parent != null && production != null)
      {
        // If the old production was the third child, index is 2 and the new one goes in at 2; if
        // it is not found, -1 makes add append at the end.
        int index = java.util.Arrays.asList(parent.getComponents()).indexOf(oldProduction);
        // GridBag constraints are copied so the new production takes the same cell; other layouts
        // get null constraints.
        Object constraints = parent.getLayout() instanceof java.awt.GridBagLayout ? ((java.awt.GridBagLayout) parent.getLayout()).getConstraints(oldProduction) : null;
        parent.remove(oldProduction);
        parent.add(production, constraints, index);
        parent.revalidate();
        parent.repaint();
      }
      // The new renderer is started here only in this case, where both renderers are Swing ones.
      renderer.start();
    }
  }
  
  /**
   * Drops the context and stops its renderer.
   */
  @Override
  public void removeContext(String name)
  {
    // The renderer is removed first, while getComponentContextByName can still find the context.
    removeComponentRenderer(getComponentContextByName(name));
    super.removeContext(name);
  }
}

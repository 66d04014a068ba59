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
  private final Map<String, R> renderers = Collections.synchronizedMap(new LinkedHashMap<String, R>());
  
  public AbstractSwingViewer(AbstractWidgetEngine engine)
  {
    super(engine);
  }
  
  public abstract R createComponentContextRenderer(WComponentContext compContext);
  
  @Override
  public AbstractSwingWidgetEngine getEngine()
  {
    return (AbstractSwingWidgetEngine) super.getEngine();
  }
  
  @Override
  public void start()
  {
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
    R renderer = createComponentContextRenderer(context);
    renderers.put(context.getComponent().getName(), renderer);
    return renderer;
  }
  
  /**
   * Builds the renders (the root's builds its children's) and starts every renderer.
   */
  public void startRenderers()
  {
    getMainTemlateComponent();
    for (R renderer : getRenderers())
    {
      try
      {
        renderer.start();
      }
      catch (Exception ex)
      {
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
    renderers.clear();
    super.stop();
  }
  
  @Override
  public void emptyContents()
  {
    renderers.clear();
    super.emptyContents();
  }
  
  public List<R> getRenderers()
  {
    synchronized (renderers)
    {
      return new ArrayList<R>(renderers.values());
    }
  }
  
  public R getComponentRenderer(String name)
  {
    return renderers.get(name);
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
      return ((AbstractSwingRenderer) renderer).getRepresentation();
    }
    return (JComponent) renderer.getRender();
  }
  
  /**
   * The root panel's representation, or null before the viewer starts.
   */
  public JComponent getMainTemlateComponent()
  {
    WidgetTemplate widget = getEngine().getWidget();
    if (widget == null)
    {
      return null;
    }
    WComponent root = widget.getRootPanel();
    return getComponentRepresentation(root.getName());
  }
}

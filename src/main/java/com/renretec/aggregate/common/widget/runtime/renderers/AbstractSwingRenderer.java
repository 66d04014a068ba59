/*
 * Keeps a Swing render in step with a widget component. getRender creates the render lazily under
 * the renderer's lock and initialises it. start creates the render, sets started and then
 * registers the listener. The listener moves every named change onto the event thread and checks
 * started again there. Changes go to the support when one is set, and otherwise to the common
 * property handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

/**
 * Base of the Swing renderers. The render is made on the first getRender (after the support is
 * set, since createRender may ask it), then kept: between start and stop every property change of
 * the component reaches componentPropertyChanged on the event thread, which hands it to the
 * support (or applies the common properties when there is none).
 */
public abstract class AbstractSwingRenderer<C extends WComponent, CC extends WComponentContext, R extends JComponent, S extends SwingRendererSupport> implements
    WidgetComponentRenderer<C, CC, R>
{
  private final CC componentContext;
  private final AbstractSwingWidgetEngine engine;
  private R render;
  private S rendererSupport;
  /**
   * Volatile because it is written by start and stop and read by the listener, both on the calling
   * thread and later on the event thread.
   */
  private volatile boolean started;
  
  private final PropertyChangeListener propertyListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
      // Drops changes that arrive after stop and events without a property name.
      if (!started || evt.getPropertyName() == null)
      {
        return;
      }
      Runnable r = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // Checked again because stop may run between queuing r and running it, so queued
            // changes are skipped once stopped.
            if (started)
            {
              componentPropertyChanged(evt.getPropertyName());
            }
          }
          catch (Exception ex)
          {
            // Catching here keeps one failing property from escaping into the event loop or into
            // the component's other listeners.
            Log.WIDGETS.warn("Error applying property '" + evt.getPropertyName() + "' of " + getComponent().getName(), ex);
          }
        }
      };
      // On the event thread the change is applied at once, in order with the other listeners.
      if (SwingUtilities.isEventDispatchThread())
      {
        r.run();
      }
      else
      {
        // A size changed off the event thread is given to the render at once too: event-thread
        // work that earlier listeners of the same change queued (the editor's tool bar state)
        // reads the render's preferred size before r runs.
        if ((WAbstractComponent.P_WIDTH.equals(evt.getPropertyName()) || WAbstractComponent.P_HEIGHT.equals(evt.getPropertyName())) && getRender() != null)
        {
          // The size is applied again when r runs, through componentPropertyChanged.
          SwingRendererSupport.applySize(getComponent(), getRender());
        }
        SwingUtilities.invokeLater(r);
      }
    }
  };
  
  public AbstractSwingRenderer(CC componentContext, AbstractSwingWidgetEngine engine)
  {
    this.componentContext = componentContext;
    this.engine = engine;
  }
  
  @Override
  public CC getComponentContext()
  {
    return componentContext;
  }
  
  @Override
  public C getComponent()
  {
    return (C) componentContext.getComponent();
  }
  
  public String getComponentName()
  {
    return getComponent().getName();
  }
  
  public AbstractSwingWidgetEngine getEngine()
  {
    return engine;
  }
  
  @Override
  public synchronized R getRender()
  {
    // Creating the render under the lock means concurrent callers get the same render and
    // createRender runs only once until the next reset.
    if (render == null)
    {
      render = createRender();
      // A null render is not initialised and is not cached, so the next call tries createRender
      // again.
      if (render != null)
      {
        initRender(render);
      }
    }
    return render;
  }
  
  /**
   * Drops the render so that the next getRender makes a new one.
   */
  public synchronized void resetRender()
  {
    // The old render is not detached or stopped here; callers that show it must replace it
    // themselves.
    render = null;
  }
  
  /**
   * Applies the component's properties to a new render.
   */
  protected void initRender(R render)
  {
    if (rendererSupport != null)
    {
      rendererSupport.initRender(render);
    }
    else
    {
      SwingRendererSupport.applyCommonProperties(getComponent(), render);
    }
  }
  
  /**
   * What the container shows for this component: the render, or a scroll pane around it.
   */
  public JComponent getRepresentation()
  {
    return getRender();
  }
  
  /**
   * What the work form or container shows for the component: the support's production, or the
   * representation when the support makes none.
   */
  public JComponent getProduction()
  {
    if (rendererSupport != null)
    {
      JComponent production = rendererSupport.getProduction();
      if (production != null)
      {
        return production;
      }
    }
    // Also reached when the support exists but gives no production.
    return getRepresentation();
  }
  
  /**
   * Replaces the render (null makes the next getRender create a new one).
   */
  public synchronized void setRender(R render)
  {
    this.render = render;
  }
  
  public S getRendererSupport()
  {
    return rendererSupport;
  }
  
  public void setRendererSupport(S rendererSupport)
  {
    this.rendererSupport = rendererSupport;
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    // A support replaces the common handling completely; without one, getRender may create the
    // render as a side effect.
    if (rendererSupport != null)
    {
      rendererSupport.componentPropertyChanged(property);
    }
    else if (getRender() != null)
    {
      SwingRendererSupport.applyProperty(getComponent(), getRender(), property);
    }
  }
  
  @Override
  public void start()
  {
    // The render must exist before started is set, so forwarded changes always find a render to
    // apply to.
    getRender();
    started = true;
    getComponent().addPropertyChangeListener(propertyListener);
    if (rendererSupport != null)
    {
      rendererSupport.start();
    }
  }
  
  @Override
  public void stop()
  {
    // Cleared before the listener is removed, so runnables already queued on the event thread do
    // nothing.
    started = false;
    getComponent().removePropertyChangeListener(propertyListener);
    if (rendererSupport != null)
    {
      rendererSupport.stop();
    }
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "[" + getComponent().getName() + "]";
  }
}

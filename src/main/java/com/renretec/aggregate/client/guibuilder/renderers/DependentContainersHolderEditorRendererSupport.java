/*
 * Editor support for a component that holds dependent containers, rebuilding its view whenever the
 * component's "children" collection gains or loses an element. One collection listener is attached
 * to the rendered component in the constructor and detached in stop, so the two calls bracket the
 * period in which child changes reach initView. start lets the superclass start first and then
 * queues recreation of the editable component on the Swing event queue.
 */
package com.renretec.aggregate.client.guibuilder.renderers;

import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.component.WDependentContainersHolder;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WDependentContainersHolderContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class DependentContainersHolderEditorRendererSupport <C extends WDependentContainersHolder, T extends WDependentContainersHolderContext<WComponentContext, C>, U extends EditableComponent, O extends JComponent> extends EditorRendererSupport<C, T, O, U>
{
  /**
   * The adapter lets the change listener be registered as a property change listener; only events
   * for the "children" property call initView, and other collection properties are ignored.
   */
  private final CollectionListenerAdapter listener = new CollectionListenerAdapter(new CollectionChangeListener()
  {
    public void collectionElementAdded(CollectionElementAddedEvent event)
    {
      if ("children".equals(event.getPropertyName()))
      {
        initView();
      }
    }
    
    public void collectionElementRemoved(CollectionElementRemovedEvent event)
    {
      if ("children".equals(event.getPropertyName()))
      {
        initView();
      }
    }
  });
  
  public DependentContainersHolderEditorRendererSupport(AbstractSwingRenderer<C, T, O, SwingRendererSupport> renderer)
  {
    super(renderer);
    
    // Registered in the constructor, so child changes are seen even before start; the anonymous
    // listener holds a reference to this support, so stop must run to release it from the
    // component.
    getRenderer().getComponent().addPropertyChangeListener(listener);
  }
  
  @Override
  public void stop()
  {
    // Detached before super.stop so no "children" event can call initView on a support that is
    // shutting down.
    getRenderer().getComponent().removePropertyChangeListener(listener);
    
    super.stop();
  }
  
  @Override
  public void start()
  {
    super.start();
    
    // Recreation is queued rather than run inline, so it runs after the current event-queue work
    // has finished, including anything that follows super.start.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        recreateEditableComponent();
      }
    });
  }
}

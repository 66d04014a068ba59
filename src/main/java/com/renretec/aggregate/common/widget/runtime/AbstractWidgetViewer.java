package com.renretec.aggregate.common.widget.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;

/**
 * Keeps the component contexts of a running widget: the root panel's context (named "") is the
 * root of the viewer's own context manager, and every other component and button group has its
 * context right below it, named after the component, so that "form/name:property" reaches it.
 * Which container holds a component is read from the template.
 */
public abstract class AbstractWidgetViewer implements WidgetViewer
{
  private final AbstractWidgetEngine engine;
  private ContextManager componentContextManager;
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
    createComponentContexts(engine.getWidget());
  }
  
  public void stop()
  {
    emptyContents();
  }
  
  /**
   * Drops every component context.
   */
  public void emptyContents()
  {
    contexts.clear();
    if (componentContextManager != null)
    {
      componentContextManager.stop();
      componentContextManager = null;
    }
  }
  
  protected void createComponentContexts(WidgetTemplate widget)
  {
    emptyContents();
    
    if (widget == null)
    {
      return;
    }
    
    WComponentContext rootContext = WidgetComponentFactory.createContext(widget.getRootPanel(), widget);
    contexts.put(widget.getRootPanel().getName(), rootContext);
    
    addRootEvent(rootContext, E_SUBMIT, Rres.get().getString("rSubmit"));
    addRootEvent(rootContext, E_RESET, Rres.get().getString("rReset"));
    addRootEvent(rootContext, E_CLOSE, Rres.get().getString("rClose"));
    
    DefaultContextManager cm = new DefaultContextManager(true);
    cm.setRoot(rootContext);
    componentContextManager = cm;
    
    for (WComponent component : widget.getFullComponentList())
    {
      if (component == widget.getRootPanel())
      {
        continue;
      }
      addComponentContext(component);
    }
    
    for (WButtonGroup group : widget.getButtonGroups())
    {
      addComponentContext(group);
    }
    
    cm.start();
  }
  
  /**
   * Makes and adds the context of a component (the viewer's root being the root panel's context).
   */
  private static void addRootEvent(WComponentContext root, String name, String description)
  {
    if (root.getEventDefinition(name) == null)
    {
      root.addEventDefinition(new EventDefinition(name, TableFormat.EMPTY_FORMAT, description));
    }
  }
  
  public WComponentContext addComponentContext(WComponent component)
  {
    WComponentContext context = WidgetComponentFactory.createContext(component, engine.getWidget());
    contexts.put(component.getName(), context);
    Context root = componentContextManager.getRoot();
    if (root.getChild(component.getName(), null) == null)
    {
      root.addChild(context);
    }
    return context;
  }
  
  public void removeComponentContext(String name)
  {
    contexts.remove(name);
    if (componentContextManager != null)
    {
      componentContextManager.getRoot().removeChild(name);
    }
  }
  
  @Override
  public WComponentContext getComponentContextByName(String name)
  {
    return contexts.get(name);
  }
  
  public List<WComponentContext> getComponentContexts()
  {
    synchronized (contexts)
    {
      return new ArrayList<WComponentContext>(contexts.values());
    }
  }
  
  @Override
  public List<WComponentContext> getChildComponentContexts(WComponentContext parent)
  {
    List<WComponentContext> res = new ArrayList<WComponentContext>();
    if (parent == null || !(parent.getComponent() instanceof WContainer))
    {
      return res;
    }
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
    WContainer parent = WidgetUtils.getComponentParent(child.getComponent(), engine.getWidget());
    return parent != null ? (WContainerContext) contexts.get(parent.getName()) : null;
  }
  
  @Override
  public ContextManager getComponentContextManager()
  {
    return componentContextManager;
  }
}

/*
 * Holds one widget's model and announces changes to it. The root panel owns the component tree
 * together with the bindings and scripts, so the binding and script methods only delegate to it,
 * while button groups, the default context path and the script prefix are kept here. Setters that
 * change the root panel, the button groups or the default context notify listeners through a
 * change support object that exists only after the first listener is added. Clones get their own
 * copies of the tree and the groups, and no listeners.
 */
package com.renretec.aggregate.common.widget;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WRootPanel;

/**
 * A widget: its root panel with the component tree under it, the widget's bindings and scripts
 * (kept by the root panel), its button groups, the path of its default context and the prefix of
 * its script class names. WidgetExport writes it to XML and reads it back.
 * <p>
 * Listeners added here hear "rootPanel" when the root panel is replaced and "buttonGroups"
 * collection events when groups are added or removed.
 */
public class WidgetTemplate implements Cloneable
{
  public static final String P_ROOT_PANEL = "rootPanel";
  public static final String P_BUTTON_GROUPS = "buttonGroups";
  public static final String P_DEFAULT_CONTEXT = "defaultContext";
  
  private WRootPanel rootPanel;
  /**
   * Group names are unique within the template, which addButtonGroup enforces; the getter hands
   * out a copy, so callers can only change the list through the methods that fire events.
   */
  private List<WButtonGroup> buttonGroups = new ArrayList<WButtonGroup>();
  private String defaultContext;
  private String scriptPrefix;
  
  /**
   * Null until addPropertyChangeListener first runs, so every setter checks it before firing;
   * being transient, it is not serialized with the template.
   */
  private transient WPropertyChangeSupport changeSupport;
  
  public WidgetTemplate()
  {
    this(new WRootPanel());
  }
  
  public WidgetTemplate(WRootPanel rootPanel)
  {
    this.rootPanel = rootPanel;
  }
  
  /**
   * A template holding only an empty root panel.
   */
  public static WidgetTemplate createEmptyWidget()
  {
    return new WidgetTemplate();
  }
  
  public WRootPanel getRootPanel()
  {
    return rootPanel;
  }
  
  public void setRootPanel(WRootPanel rootPanel)
  {
    WRootPanel old = this.rootPanel;
    // The bindings and scripts live in the root panel, so a new panel also brings its own bindings
    // and scripts with it.
    this.rootPanel = rootPanel;
    // The identity test means that setting the panel that is already present fires nothing.
    if (changeSupport != null && old != rootPanel)
    {
      changeSupport.firePropertyChange(P_ROOT_PANEL, old, rootPanel);
    }
  }
  
  // Bindings
  
  /**
   * The widget's bindings in order (a copy).
   */
  public List<ExtendedBinding> getBindings()
  {
    return rootPanel.getAllBindings();
  }
  
  public void addBinding(ExtendedBinding binding)
  {
    rootPanel.addBinding(binding);
  }
  
  public ExtendedBinding addBinding(Binding binding, EvaluationOptions options)
  {
    // Wraps the plain binding with its options; the wrapper is returned so the caller can remove
    // it later by identity.
    ExtendedBinding eb = new ExtendedBinding(binding, options);
    rootPanel.addBinding(eb);
    return eb;
  }
  
  public void setBindings(List<ExtendedBinding> bindings)
  {
    rootPanel.setAllBindings(bindings);
  }
  
  /**
   * Removes the given binding objects (by identity).
   */
  public void removeBindings(Collection<ExtendedBinding> bindings)
  {
    rootPanel.removeBindings(bindings);
  }
  
  /**
   * Removes the binding object (by identity).
   */
  public void removeBinding(ExtendedBinding binding)
  {
    removeBindings(java.util.Collections.singletonList(binding));
  }
  
  /**
   * Replaces the old binding objects (by identity) with the new ones, in one change of the binding
   * list; the change is announced as "allBindings" whether or not fireEvent is set.
   */
  public void changeBindingSet(Collection<ExtendedBinding> oldBindings, List<ExtendedBinding> newBindings, boolean fireEvent)
  {
    // Bindings that are kept stay in their order and the new ones go at the end. For example, [a,
    // b, c] with old {b} and new [d] becomes [a, c, d]. Old bindings that are not in the list are
    // ignored.
    List<ExtendedBinding> result = new java.util.ArrayList<ExtendedBinding>();
    for (ExtendedBinding b : getBindings())
    {
      boolean removed = false;
      for (ExtendedBinding old : oldBindings)
      {
        // Identity rather than equals, so an equal but distinct binding object is kept.
        if (old == b)
        {
          removed = true;
          break;
        }
      }
      if (!removed)
      {
        result.add(b);
      }
    }
    result.addAll(newBindings);
    // A single setBindings call, so the root panel sees one replacement and not a removal followed
    // by an addition.
    setBindings(result);
  }
  
  // Scripts
  
  public void addScript(String name, String text)
  {
    rootPanel.addScript(name, text);
  }
  
  public void removeScript(String name)
  {
    rootPanel.removeScript(name);
  }
  
  public Map<String, String> getScripts()
  {
    return rootPanel.getScripts();
  }
  
  // Button groups
  
  public List<WButtonGroup> getButtonGroups()
  {
    return new ArrayList<WButtonGroup>(buttonGroups);
  }
  
  public WButtonGroup getButtonGroup(String name)
  {
    for (WButtonGroup bg : buttonGroups)
    {
      if (bg.getName().equals(name))
      {
        return bg;
      }
    }
    return null;
  }
  
  public void addButtonGroup(WButtonGroup group)
  {
    // The duplicate check comes before the add, so a clash leaves the list and the listeners
    // untouched; the message is the resource text followed by the name.
    if (getButtonGroup(group.getName()) != null)
    {
      throw new IllegalArgumentException(Res.get().getString("wAlreadyAdded") + group.getName());
    }
    buttonGroups.add(group);
    if (changeSupport != null)
    {
      changeSupport.fireCollectionElementAdded(P_BUTTON_GROUPS, group);
    }
  }
  
  /**
   * Adds a new, empty button group of the name and returns it.
   */
  public WButtonGroup addButtonGroup(String name)
  {
    WButtonGroup group = new WButtonGroup(name);
    addButtonGroup(group);
    return group;
  }
  
  public void removeButtonGroup(String name)
  {
    WButtonGroup group = getButtonGroup(name);
    // An unknown name is a no-op and fires no event.
    if (group == null)
    {
      return;
    }
    buttonGroups.remove(group);
    if (changeSupport != null)
    {
      changeSupport.fireCollectionElementRemoved(P_BUTTON_GROUPS, group);
    }
  }
  
  // Other settings
  
  /**
   * Path of the context that references without a context part resolve against, or null.
   */
  public String getDefaultContext()
  {
    return defaultContext;
  }
  
  public void setDefaultContext(String defaultContext)
  {
    String old = this.defaultContext;
    this.defaultContext = defaultContext;
    if (changeSupport != null)
    {
      changeSupport.firePropertyChange(P_DEFAULT_CONTEXT, old, defaultContext);
    }
  }
  
  /**
   * Prefix of the class names of the widget's scripts ("prefix_scriptName"), or null.
   */
  public String getScriptPrefix()
  {
    return scriptPrefix;
  }
  
  public void setScriptPrefix(String scriptPrefix)
  {
    // Unlike the other setters, this one fires no change event.
    this.scriptPrefix = scriptPrefix;
  }
  
  /**
   * The root panel and every component below it, parents before their children.
   */
  public List<WComponent> getFullComponentList()
  {
    // Depth-first, parent before children. A root holding panel P, which holds B and L, gives
    // [root, P, B, L].
    List<WComponent> res = new ArrayList<WComponent>();
    collect(rootPanel, res);
    return res;
  }
  
  private static void collect(WComponent component, List<WComponent> res)
  {
    res.add(component);
    if (component instanceof WContainer)
    {
      for (WComponent child : ((WContainer) component).getChildren())
      {
        collect(child, res);
      }
    }
  }
  
  public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
  {
    if (changeSupport == null)
    {
      // Created under the lock, so concurrent first registrations share one support object.
      changeSupport = new WPropertyChangeSupport(this);
    }
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
  {
    if (changeSupport != null)
    {
      changeSupport.removePropertyChangeListener(listener);
    }
  }
  
  /**
   * Drops the listeners of the template; called when the widget is closed.
   */
  public synchronized void close()
  {
    if (changeSupport != null)
    {
      // The support object stays in place afterwards, so setters still go through it and new
      // listeners can still be added.
      for (PropertyChangeListener l : changeSupport.getPropertyChangeListeners())
      {
        changeSupport.removePropertyChangeListener(l);
      }
    }
  }
  
  /**
   * A deep copy: copies of the components and button groups, the same binding objects, no
   * listeners.
   */
  @Override
  public WidgetTemplate clone()
  {
    try
    {
      // super.clone copies field references, so each mutable field is replaced below; the strings
      // defaultContext and scriptPrefix can stay shared because they are immutable.
      WidgetTemplate clone = (WidgetTemplate) super.clone();
      // Without this, the clone would notify the original's listeners.
      clone.changeSupport = null;
      clone.rootPanel = rootPanel.clone();
      clone.buttonGroups = new ArrayList<WButtonGroup>();
      for (WButtonGroup bg : buttonGroups)
      {
        clone.buttonGroups.add((WButtonGroup) bg.clone());
      }
      return clone;
    }
    catch (CloneNotSupportedException ex)
    {
      // The class implements Cloneable, so this is reached only if Object.clone refuses; the
      // checked exception is rethrown unchecked.
      throw new IllegalStateException(ex);
    }
  }
}

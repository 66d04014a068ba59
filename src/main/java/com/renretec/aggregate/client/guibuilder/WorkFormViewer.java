/*
 * Design-time viewer for the GUI builder that builds editor renderers for widget components and
 * keeps their "bound" property statuses in step with the widget's bindings. A renderer class is
 * picked by component key from a static table, or the delegate viewer's default Swing renderer is
 * wrapped; a support class picked by the same key is then attached. Binding-set changes on the
 * root component, new contexts and renames each diff the relevant bindings and mark affected
 * properties bound or empty. Alignment, size-equalizing and spacing edits on the selected nodes
 * are applied through the template changes manager.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.guibuilder.editableComponent.EditableComponent;
import com.renretec.aggregate.client.guibuilder.layout.AbsoluteLayoutHelper;
import com.renretec.aggregate.client.guibuilder.layout.GridLayoutHelper;
import com.renretec.aggregate.client.guibuilder.layout.LayoutHelper;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ButtonGroupElementEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ComboBoxEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DataTableEditorEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DefaultEditorComponentRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DependentContainerEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.DeviceEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.GraphEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ImageEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.LayeredPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.LayeredPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.ListEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.MapEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.SliderEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.SplitPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.SplitPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.SubWidgetEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TabbedPanelEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.TabbedPanelEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TextAreaEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TextComponentEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TextFieldEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.VectorDrawingEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.WrapperEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.charts.BaseChartEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.charts.CompositeChartEditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.charts.PolarChartEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.gauges.SimpleGaugeEditorRendererSupport;
import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingViewer;
import com.renretec.aggregate.common.widget.runtime.DefaultSwingViewer;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

import org.apache.commons.beanutils.ConstructorUtils;
import org.apache.commons.collections.CollectionUtils;

public class WorkFormViewer extends AbstractSwingViewer<AbstractEditorRenderer<?, ?, ?, ?>>
{
  /**
   * Starts a copy-mode drag export when the source is dragged, and ignores components that have no
   * TransferHandler. The event source is cast to JComponent, so this adapter must only be attached
   * to Swing JComponents.
   */
  public static MouseAdapter dragMouseCopyAdapter = new MouseAdapter()
  {
    @Override  
    public void mouseDragged(MouseEvent e)
    {
      JComponent component = (JComponent) e.getSource();
      if (component != null && component.getTransferHandler() != null)
        component.getTransferHandler().exportAsDrag(component, e, TransferHandler.COPY);
    };
  };
  
  /**
   * Component key to renderer class, built reflectively with (engine, context) in
   * createComponentContextRenderer. Keys not listed here take the delegate viewer's default Swing
   * renderer wrapped in a WrapperEditorRenderer.
   */
  private static Map<String, Class> RENDERERS = new LinkedHashMap<String, Class>();
  /**
   * Component key to support class, built with the renderer as its only constructor argument. Keys
   * not listed get DefaultEditorComponentRendererSupport. A key may be in one table only: "label"
   * gets the wrapped default renderer with text support, "pieChart" a chart renderer with default
   * support.
   */
  private static Map<String, Class> SUPPORTS = new LinkedHashMap<String, Class>();
  
  /**
   * Filled once at class load and only read afterwards. The composite chart keys and gauges appear
   * only in SUPPORTS, so they take the wrapped default-renderer path with their own support class.
   */
  static
  {
    RENDERERS.put("vectorDrawing", VectorDrawingEditorRenderer.class);
    RENDERERS.put("pieChart", BaseChartEditorRenderer.class);
    RENDERERS.put("ringChart", BaseChartEditorRenderer.class);
    RENDERERS.put("polarChart", PolarChartEditorRenderer.class);
    RENDERERS.put("spiderChart", BaseChartEditorRenderer.class);
    RENDERERS.put("blockChart", BaseChartEditorRenderer.class);
    RENDERERS.put("bubbleChart", BaseChartEditorRenderer.class);
    RENDERERS.put("vectorChart", BaseChartEditorRenderer.class);
    RENDERERS.put("financialChart", BaseChartEditorRenderer.class);
    RENDERERS.put("deviationChart", BaseChartEditorRenderer.class);
    RENDERERS.put("xyErrorChart", BaseChartEditorRenderer.class);
    RENDERERS.put("intervalChart", BaseChartEditorRenderer.class);
    RENDERERS.put("xyBarChart", BaseChartEditorRenderer.class);
    RENDERERS.put("xyAreaChart", BaseChartEditorRenderer.class);
    RENDERERS.put("xyLineChart", BaseChartEditorRenderer.class);
    RENDERERS.put("ganttChart", BaseChartEditorRenderer.class);
    
    RENDERERS.put("lineChart", BaseChartEditorRenderer.class);
    RENDERERS.put("areaChart", BaseChartEditorRenderer.class);
    RENDERERS.put("barChart", BaseChartEditorRenderer.class);
    RENDERERS.put("statisticalChart", BaseChartEditorRenderer.class);
    RENDERERS.put("intervalBarChart", BaseChartEditorRenderer.class);
    
    RENDERERS.put("root", ContainerEditorRenderer.class);
    RENDERERS.put("panel", ContainerEditorRenderer.class);
    RENDERERS.put("layeredPanel", LayeredPanelEditorRenderer.class);
    RENDERERS.put("layer", ContainerEditorRenderer.class);
    RENDERERS.put("tabbedPanel", TabbedPanelEditorRenderer.class);
    RENDERERS.put("tab", ContainerEditorRenderer.class);
    RENDERERS.put("splitPanel", SplitPanelEditorRenderer.class);
    RENDERERS.put("frame", ContainerEditorRenderer.class);
    
    RENDERERS.put("device", DeviceEditorRenderer.class);
    RENDERERS.put("map", MapEditorRenderer.class);
    RENDERERS.put("graph", GraphEditorRenderer.class);
    RENDERERS.put("subwidget", SubWidgetEditorRenderer.class);
    
    SUPPORTS.put("label", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("button", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("toggleButton", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("radioButton", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("checkBox", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("htmlArea", TextComponentEditorRendererSupport.class);
    SUPPORTS.put("textArea", TextAreaEditorRendererSupport.class);
    SUPPORTS.put("textField", TextFieldEditorRendererSupport.class);
    SUPPORTS.put("passwordField", TextFieldEditorRendererSupport.class);
    SUPPORTS.put("formattedTextField", TextFieldEditorRendererSupport.class);
    
    SUPPORTS.put("buttonGroup", ButtonGroupElementEditorRendererSupport.class);
    SUPPORTS.put("comboBox", ComboBoxEditorRendererSupport.class);
    SUPPORTS.put("dataTableEditor", DataTableEditorEditorRendererSupport.class);
    SUPPORTS.put("image", ImageEditorRendererSupport.class);
    SUPPORTS.put("list", ListEditorRendererSupport.class);
    SUPPORTS.put("slider", SliderEditorRendererSupport.class);
    
    SUPPORTS.put("mixedXYChart", CompositeChartEditorRendererSupport.class);
    SUPPORTS.put("mixedCategoryChart", CompositeChartEditorRendererSupport.class);
    SUPPORTS.put("combinedDomainXYChart", CompositeChartEditorRendererSupport.class);
    SUPPORTS.put("combinedRangeXYChart", CompositeChartEditorRendererSupport.class);
    SUPPORTS.put("combinedDomainCategoryChart", CompositeChartEditorRendererSupport.class);
    SUPPORTS.put("combinedRangeCategoryChart", CompositeChartEditorRendererSupport.class);
    
    SUPPORTS.put("root", ContainerEditorRendererSupport.class);
    SUPPORTS.put("panel", ContainerEditorRendererSupport.class);
    SUPPORTS.put("layer", DependentContainerEditorRendererSupport.class);
    SUPPORTS.put("frame", DependentContainerEditorRendererSupport.class);
    SUPPORTS.put("tab", DependentContainerEditorRendererSupport.class);
    SUPPORTS.put("layeredPanel", LayeredPanelEditorRendererSupport.class);
    SUPPORTS.put("splitPanel", SplitPanelEditorRendererSupport.class);
    SUPPORTS.put("tabbedPanel", TabbedPanelEditorRendererSupport.class);
    
    SUPPORTS.put("gauge", SimpleGaugeEditorRendererSupport.class);
    SUPPORTS.put("arcGauge", SimpleGaugeEditorRendererSupport.class);
  }
  
  /**
   * The support class is looked up by component key and built with the renderer as its constructor
   * argument. Any reflection failure, such as no matching constructor, or a class that is not an
   * EditorRendererSupport, surfaces as an IllegalStateException that names the key.
   */
  public static void setRendererSupport(WComponentContext compContext, DefaultSwingComponentRenderer renderer)
  {
    try
    {
      Class rendererSupportClass = SUPPORTS.get(compContext.getComponent().getKey()) != null
          ? SUPPORTS.get(compContext.getComponent().getKey())
          : DefaultEditorComponentRendererSupport.class;
      EditorRendererSupport support = (EditorRendererSupport) ConstructorUtils.invokeConstructor(rendererSupportClass, renderer);
      renderer.setRendererSupport(support);
    }
    catch(Exception ex)
    {
      throw new IllegalStateException("Cannot create renderer support for type: " + compContext.getComponent().getKey(), ex);
    }
  }
  
  private static void updateStatuses(Collection oldBindings, Collection newBindings, WorkFormViewer workFormViewer)
  {
    // CollectionUtils.subtract compares by equals, so a binding present in both collections causes
    // no status change. Example: old {A, B} and new {B, C} give added {C} and removed {A}.
    Collection<ExtendedBinding> addedBindings = CollectionUtils.subtract(newBindings, oldBindings);
    Collection<ExtendedBinding> removedBindings = CollectionUtils.subtract(oldBindings, newBindings);
    try
    {
      HashMap<String, HashSet<String>> addedBoundProperties = allBoundPropertiesByContext(addedBindings);
      HashMap<String, HashSet<String>> removedBoundProperties = allBoundPropertiesByContext(removedBindings);
      
      // Removed properties are cleared before added ones are set. A property referenced by both a
      // removed and an added binding therefore ends as STATUS_BOUND, not empty.
      setStatusForProperties(removedBoundProperties, WComponentContext.STATUS_EMPTY, workFormViewer);
      setStatusForProperties(addedBoundProperties, WComponentContext.STATUS_BOUND, workFormViewer);
    }
    catch(AggreGateException e)
    {
      // Both the binding parse error and the context error are AggreGateExceptions. They are only
      // logged, so a listener callback never throws, but statuses may then be left partly updated.
      Log.GUIBUILDER.error("Error refreshing component properties bind statuses", e);
    }
    
  }
  /**
   * Contexts the viewer does not know, and contexts without a "variableStatusChanged" event
   * definition, are skipped silently. A null property set is also skipped;
   * renameWidgetComponentContext can produce one when its map had no entry under the old name.
   */
  private static void setStatusForProperties(HashMap<String, HashSet<String>> boundProperties, VariableStatus status, WorkFormViewer workFormViewer) throws ContextException
  {
    for (String contextName : boundProperties.keySet())
    {
      WComponentContext context = workFormViewer.getComponentContextByName(contextName);
      if(context != null && context.getEventDefinition("variableStatusChanged") != null)
      {
        HashSet<String> properties = boundProperties.get(contextName);
        if (properties != null)
        {
          for (String property : properties)
          {
            context.updateVariableStatus(property, status, false);
          }
        }
      }
    }
  }
  /**
   * Merges each binding's map of context name to property names into one map, taking the union of
   * property sets per context. Example: {btn:[text]} and {btn:[enabled], lbl:[text]} give
   * {btn:[text, enabled], lbl:[text]}. No bindings give an empty map.
   */
  private static HashMap<String, HashSet<String>> allBoundPropertiesByContext(Collection<ExtendedBinding> bindings) throws SyntaxErrorException
  {
    HashMap<String, HashSet<String>> result = new HashMap<>();
    for (ExtendedBinding binding : bindings)
    {
      HashMap<String, Set<String>> boundProperties = WBindingUtils.getPropertiesRelatedToBinding(binding);
      for (String contextName : boundProperties.keySet())
      {
        if(!result.containsKey(contextName))
        {
          result.put(contextName, new HashSet<>());
        }
        result.get(contextName).addAll(boundProperties.get(contextName));
      }
    }
    return result;
  }
  
  /**
   * Used only to build fallback Swing renderers for keys missing from RENDERERS.
   */
  private final DefaultSwingViewer delegateViewer;
  
  private final LayoutHelper gridLayoutHelper = new GridLayoutHelper();
  /**
   * One helper of each kind per viewer, handed out by getLayoutHelper according to the container's
   * layout. The absolute helper is given this viewer.
   */
  private final LayoutHelper absoluteLayoutHelper = new AbsoluteLayoutHelper(this);
  
  /**
   * Tracks the current decoration state, so setDecoratedMode can return early and never add or
   * remove decorations twice.
   */
  private boolean decoratedMode = false;
  
  /**
   * Registered only on the root context (empty name), where it reacts to elements added to or
   * removed from the "scripts" collection property. Each script is kept paired with an execution
   * binding: one is created when the script is added and all are dropped when it is removed.
   */
  private final CollectionListenerAdapter scriptListener = new CollectionListenerAdapter(new CollectionChangeListener()
  {
    @Override
    public void collectionElementAdded(CollectionElementAddedEvent event)
    {
      if (event.getPropertyName().equals("scripts"))
      {
        String script = (String) event.getAddedValue();
        List<ExtendedBinding> bs = WBindingUtils.findScriptExecuteBindings(script, getEngine().getWidget().getBindings());
        
        // Add an executing binding for a new script unless one already exists
        if (bs.size() == 0)
        {
          // The reference targets the script by name under the "form" schema and is paired with an
          // empty expression. This is the shape findScriptExecuteBindings matches when looking for
          // an existing binding.
          Reference ref = new Reference(null, script, 2, null);
          ref.setSchema("form");
          Binding executer = new Binding(ref, new Expression(""));
          getEngine().getWidget().addBinding(executer, new EvaluationOptions(false, false, 0L));
        }
      }
    }
    
    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent event)
    {
      if (event.getPropertyName().equals("scripts"))
      {
        String script = (String) event.getRemovedValue();
        List<ExtendedBinding> bs = WBindingUtils.findScriptExecuteBindings(script, getEngine().getWidget().getBindings());
        
        // Removes every matching binding, not just the first, so no stray executor remains for a
        // deleted script.
        for (ExtendedBinding b : bs)
          getEngine().getWidget().removeBinding(b);
      }
    }
  });
  
  /**
   * Root-only listener for "allBindings" changes. An old or new value that is not a Collection,
   * such as null, counts as empty, so the first assignment marks every bound property as bound.
   */
  private final PropertyChangeListener allBindingsListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      if ("allBindings".equals(evt.getPropertyName()))
      {
        Collection newBindings = evt.getNewValue() instanceof Collection ? (Collection<Binding>) evt.getNewValue() : Collections.emptyList();
        Collection oldBindings = evt.getOldValue() instanceof Collection ? (Collection<Binding>) evt.getOldValue() : Collections.emptyList();
        WorkFormViewer.updateStatuses(oldBindings, newBindings, WorkFormViewer.this);
      }
    }
  };
  
  private final GUIBuilder guiBuilder;
  /**
   * Handles "variableAdded" events: the new variable's name is read from the "name" field of the
   * event data. If any widget binding refers to that component and variable, the variable is
   * marked bound at once. Any failure is rethrown as an EventHandlingException.
   */
  private final ContextEventListener boundStatusListener = new DefaultContextEventListener()
  {
    @Override
    public void handle(Event event) throws EventHandlingException
    {
      try
      {
        String componentName = event.getContext();
        String var = event.getData().rec().getString("name");
        List<ExtendedBinding> list = WBindingUtils.getBindingsWithComponent(getGuiBuilder().getWidget().getBindings(), componentName, var);
        if (list.size() > 0)
        {
          WComponentContext ctx = getComponentContextByName(componentName);
          ctx.updateVariableStatus(var, WComponentContext.STATUS_BOUND, false);
        }
      }
      catch (Exception e)
      {
        throw new EventHandlingException(e);
      }
    }
  };
  
  public WorkFormViewer(GUIBuilder guiBuilder)
  {
    super(guiBuilder);
    this.guiBuilder = guiBuilder;
    // The delegate shares the same GUI builder, so its fallback renderers see the same engine and
    // widget.
    this.delegateViewer = new DefaultSwingViewer(guiBuilder);
  }
  
  /**
   * Any renderer already registered under the component's name is stopped before the context is
   * replaced. Bindings that mention the new context are then diffed against an empty set, so this
   * step can only mark properties bound. A syntax error is logged and the context is still
   * returned.
   */
  @Override
  public WComponentContext createNewComponentContext(WComponent comp)
  {
    WidgetComponentRenderer rend = getComponentRenderer(comp.getName());
    if (rend != null)
      rend.stop();
    WComponentContext ctx = super.createNewComponentContext(comp);
    
    try
    {
      List<ExtendedBinding> relatedToComponent = WBindingUtils.getBindingsRelatedToComponent(ctx.getWidget().getBindings(), ctx.getName());
      updateStatuses(Collections.emptyList(), relatedToComponent, this);
    }
    catch (SyntaxErrorException e)
    {
      Log.GUIBUILDER.error(e);
    }
    
    return ctx;
  }
  
  @Override
  protected void addNecessaryListeners(WComponentContext compContext)
  {
    super.addNecessaryListeners(compContext);
    // Every context also listens to the GUI builder's property changes; removeListeners undoes
    // this.
    getGuiBuilder().addPropertyChangeListener(compContext);
    
    if (compContext.getName().equals(""))
    {
      // Each listener is removed before being added, so calling this again for the root context
      // does not register it twice and fire duplicate updates.
      compContext.getComponent().removePropertyChangeListener(scriptListener);
      compContext.getComponent().addPropertyChangeListener(scriptListener);
      compContext.getComponent().removePropertyChangeListener(allBindingsListener);
      compContext.getComponent().addPropertyChangeListener(allBindingsListener);
    }
    
    // Only contexts that define "variableAdded" get the bound-status listener; asking to listen
    // for an undefined event is avoided.
    EventDefinition vAddedEv = compContext.getEventDefinition("variableAdded");
    if(vAddedEv != null)
    {
      compContext.addEventListener("variableAdded", boundStatusListener);
    }
  }
  
  /**
   * Mirrors addNecessaryListeners step for step, so each listener added there is detached here
   * under the same conditions.
   */
  @Override
  protected void removeListeners(WComponentContext ctx)
  {
    super.removeListeners(ctx);
    getGuiBuilder().removePropertyChangeListener(ctx);
    
    if (ctx.getName().equals(""))
    {
      ctx.getComponent().removePropertyChangeListener(scriptListener);
      ctx.getComponent().removePropertyChangeListener(allBindingsListener);
    }
    
    if(ctx.getEventDefinition("variableAdded") != null)
      ctx.removeEventListener("variableAdded", boundStatusListener);
  }
  
  /**
   * Two paths. A key missing from RENDERERS, such as "label", gets the delegate's Swing renderer
   * with its support set on it, then wrapped. A listed key, such as "polarChart", is built with
   * (engine, context). Any failure, including an IllegalStateException from setRendererSupport, is
   * wrapped in another IllegalStateException that names the key.
   */
  @Override
  protected AbstractEditorRenderer createComponentContextRenderer(WComponentContext compContext)
  {
    try
    {
      if (!RENDERERS.containsKey(compContext.getComponent().getKey()))
      {
        DefaultSwingComponentRenderer swRend = delegateViewer.createComponentContextRenderer(compContext);
        setRendererSupport(compContext, swRend);
        return new WrapperEditorRenderer(swRend);
      }
      
      Class rendererClass = RENDERERS.get(compContext.getComponent().getKey());
      Object[] params = { getEngine(), compContext };
      AbstractEditorRenderer renderer = (AbstractEditorRenderer) ConstructorUtils.invokeConstructor(rendererClass, params);
      setRendererSupport(compContext, renderer);
      return renderer;
    }
    catch(Exception ex)
    {
      throw new IllegalStateException("Cannot create renderer of type: " + compContext.getComponent().getKey(), ex);
    }
  }
  
  @Override
  public void renameWidgetComponentContext(String oldID, String newID)
  {
    // The old context is fetched before the superclass renames it, because its bindings are read
    // afterwards.
    WComponentContext oldContext = getComponentContextByName(oldID);
    super.renameWidgetComponentContext(oldID, newID);
    WComponentContext newContext = getComponentContextByName(newID);
    // The rename must leave a context under the new name; otherwise the bound-status work below
    // cannot proceed.
    if (newContext == null)
      throw new IllegalStateException("Error renaming '" + oldID + "' component to '" + newID + "'");
    try
    {
      List<ExtendedBinding> bindingsRelatedToOldName = WBindingUtils.getBindingsRelatedToComponent(oldContext.getWidget().getBindings(), oldID);
      if (!bindingsRelatedToOldName.isEmpty())
      {
        // Statuses for bindings that referenced the old name are cleared. The entry keyed by the
        // old name is moved to the new name, because that context now answers to the new one. If
        // there was no such entry, the new name maps to null, which setStatusForProperties skips.
        HashMap<String, HashSet<String>> oldBoundPropertiesToClear = allBoundPropertiesByContext(bindingsRelatedToOldName);
        HashSet<String> tmp = oldBoundPropertiesToClear.remove(oldID);
        oldBoundPropertiesToClear.put(newID, tmp);
        setStatusForProperties(oldBoundPropertiesToClear, WComponentContext.STATUS_EMPTY, this);
        
        // Lets the user edit the affected bindings so they point at the new name, and saves them.
        // Only after this are bindings that reference the new name looked up and marked bound
        // below.
        GUIEngineUtilities.editAndSaveBindings(getGuiBuilder(), bindingsRelatedToOldName, newID, Pres.get().getString("gbEditBindings"), Pres.get().getString("gbEditBindingsOnRenameHelp"), false);
      }
      List<ExtendedBinding> bindingsRelatedToNewName = WBindingUtils.getBindingsRelatedToComponent(newContext.getWidget().getBindings(), newID);
      setStatusForProperties(allBoundPropertiesByContext(bindingsRelatedToNewName), WComponentContext.STATUS_BOUND, this);
    }
    catch (AggreGateException e)
    {
      // Checked binding and context errors are rethrown unchecked with the same message, so a
      // failed rename aborts its caller.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  /**
   * Each renderer's support is cast to EditorRendererSupport, which holds because
   * setRendererSupport only installs such supports. Contexts without a renderer are skipped. Sizes
   * are then revalidated from the root panel down, because adding or removing decorations can
   * change renderer extents, and the work pane is repainted.
   */
  public void setDecoratedMode(boolean decoratedMode)
  {
    if (this.decoratedMode == decoratedMode)
      return;
    
    this.decoratedMode = decoratedMode;
    
    for (WComponentContext el : getComponentContexts())
    {
      AbstractEditorRenderer<?, ?, ?, ?> renderer = (AbstractEditorRenderer) getComponentRenderer(el);
      
      if (renderer != null)
      {
        EditorRendererSupport sup = (EditorRendererSupport) renderer.getRendererSupport();
        
        if (decoratedMode)
          sup.addEditorModeDecorations();
        else
          sup.removeEditorModeDecorations();
      }
    }
    
    reviewRendererWidth(getGuiBuilder().getWidget().getRootPanel());
    getGuiBuilder().getWorkPane().repaint();
  }
  
  /**
   * Depth-first and post-order: children are queued before their parent. For root → panel →
   * button, revalidation is deferred for button, then panel, then root.
   */
  public void reviewRendererWidth(WComponent component)
  {
    if (component.isContainer())
      for (WComponent child : ((WContainer) component).getChildren())
      {
        reviewRendererWidth(child);
      }
    
    getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(component);
  }
  
  public boolean isDecoratedMode()
  {
    return decoratedMode;
  }
  
  /**
   * First pass: finds one target coordinate over the selected nodes. That is the smallest top or
   * left edge, or the largest bottom edge, right edge or centre line; the axis options use the
   * maximum centre, not the average. -1 means unset, so the first component always sets it. Second
   * pass: moves each component onto that coordinate within a single change.
   */
  public void editAlign(final String direction)
  {
    int criterion = -1;
    final Map<WComponent, WContainer> components = new HashMap<WComponent, WContainer>();
    for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : getGuiBuilder().getWorkPane().getSelectedNodes())
    {
      // The parent is found through the resource tree and its child constraints are cast to
      // WAbsoluteConstraints, so every selected node must sit in an absolute-layout container.
      WContainer cont = (WContainer) getComponentContextByName(nextNode.getResource().getParent().getID()).getComponent();
      WComponent comp = WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), nextNode.getResource().getID());
      WAbsoluteConstraints cs = (WAbsoluteConstraints) cont.getChildConstraints(comp);
      
      components.put(comp, cont);
      
      // A stored size of 0 means no explicit size, so the rendered component's current size is
      // used instead, both here and in the second pass.
      int compWidth = comp.getWidth();
      if (compWidth == 0)
      {
        compWidth = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().width;
      }
      int compHeight = comp.getHeight();
      if (compHeight == 0)
      {
        compHeight = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().height;
      }
      
      if (direction.equals("alignTop"))
      {
        if (criterion == -1 || cs.getY() < criterion)
        {
          criterion = cs.getY();
        }
      }
      else if (direction.equals("alignBottom"))
      {
        // Example, alignBottom: A at y=10 with h=20 and B at y=50 with h=10 give edges 30 and 60,
        // so the target is 60. A moves to y=40 and B stays put.
        if (criterion == -1 || cs.getY() + compHeight > criterion)
        {
          criterion = cs.getY() + compHeight;
        }
      }
      else if (direction.equals("alignLeft"))
      {
        if (criterion == -1 || cs.getX() < criterion)
        {
          criterion = cs.getX();
        }
      }
      else if (direction.equals("alignRight"))
      {
        if (criterion == -1 || cs.getX() + compWidth > criterion)
        {
          criterion = cs.getX() + compWidth;
        }
      }
      else if (direction.equals("alignHAxis"))
      {
        // Integer division: with h=15 the centre is y+7, and the second pass subtracts the same 7,
        // so positions round the same way in both passes.
        if (criterion == -1 || cs.getY() + compHeight / 2 > criterion)
        {
          criterion = cs.getY() + compHeight / 2;
        }
      }
      else if (direction.equals("alignVAxis"))
      {
        if (criterion == -1 || cs.getX() + compWidth / 2 > criterion)
        {
          criterion = cs.getX() + compWidth / 2;
        }
      }
    }
    
    final int finalCriterion = criterion;
    
    // invoke returns a description of the edit, or Change.DO_NOT_SAVE when no component moved, so
    // a no-op alignment is not recorded.
    getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
    {
      @Override
      public String invoke()
      {
        boolean changed = false;
        for (WComponent comp : components.keySet())
        {
          WContainer cont = components.get(comp);
          int compWidth = comp.getWidth();
          if (compWidth == 0)
          {
            compWidth = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().width;
          }
          int compHeight = comp.getHeight();
          if (compHeight == 0)
          {
            compHeight = ((AbstractEditorRenderer) getComponentRenderer(comp)).getRender().getSize().height;
          }
          WAbsoluteConstraints cs = (WAbsoluteConstraints) cont.getChildConstraints(comp);
          if (direction.equals("alignTop") && cs.getY() != finalCriterion)
          {
            changed = true;
            cs.setY(finalCriterion);
          }
          else if (direction.equals("alignBottom") && cs.getY() + compHeight != finalCriterion)
          {
            changed = true;
            cs.setY(finalCriterion - compHeight);
          }
          else if (direction.equals("alignLeft") && cs.getX() != finalCriterion)
          {
            changed = true;
            cs.setX(finalCriterion);
          }
          else if (direction.equals("alignRight") && cs.getX() + compWidth != finalCriterion)
          {
            changed = true;
            cs.setX(finalCriterion - compWidth);
          }
          else if (direction.equals("alignHAxis") && (cs.getY() + compHeight / 2) != finalCriterion)
          {
            cs.setY(finalCriterion - compHeight / 2);
            changed = true;
          }
          else if (direction.equals("alignVAxis") && (cs.getX() + compWidth / 2) != finalCriterion)
          {
            cs.setX(finalCriterion - compWidth / 2);
            changed = true;
          }
          else
          {
            // A component already on the target is skipped without being re-added to its
            // container.
            continue;
          }
          
          // Re-adds the component with its edited constraints so the container applies the new
          // position.
          cont.add(comp, cs);
        }
        
        if (changed)
        {
          // Top, bottom and horizontal-axis alignment move y; the other three move x. This decides
          // which property the change message names.
          boolean yCoordinateChange = direction.equals("alignTop") || direction.equals("alignBottom") || direction.equals("alignHAxis");
          String prop = yCoordinateChange ? "yCoordinate" : "xCoordinate";
          return MessageFormat.format(Pres.get().getString("gbChangeProperty"), prop, StringUtils.print(getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes()));
        }
        return Change.DO_NOT_SAVE;
      }
    });
  }
  
  /**
   * Same two-pass shape as editAlign: the first pass finds the largest or smallest height or width
   * among the selection, with 0 falling back to the rendered size. The second pass sets each
   * component to it. Example, sameWidthMax with widths 40, 0 (rendered 55) and 30: the target is
   * 55, and all three get width 55.
   */
  public void equalizeSizes(final String kind)
  {
    int criterion = -1;
    final List<WComponent> components = new LinkedList<WComponent>();
    for (TemplateResourcesTreeModel.TemplateResourceNode nextNode : getGuiBuilder().getWorkPane().getSelectedNodes())
    {
      WComponent comp = WidgetUtils.getComponentByName(getGuiBuilder().getWidget(), nextNode.getResource().getID());
      components.add(comp);
      // The renderer is looked up by the node's resource ID, which is also the component's name
      // used just above.
      AbstractEditorRenderer rend = (AbstractEditorRenderer) getComponentRenderer(nextNode.getResource().getID());
      int height = comp.getHeight();
      if (height == 0)
      {
        height = rend.getRender().getHeight();
      }
      int width = comp.getWidth();
      if (width == 0)
      {
        width = rend.getRender().getWidth();
      }
      if (kind.equals("sameHeightMax"))
      {
        if (criterion == -1 || height > criterion)
        {
          criterion = height;
        }
      }
      else if (kind.equals("sameHeightMin"))
      {
        if (criterion == -1 || height < criterion)
        {
          criterion = height;
        }
      }
      else if (kind.equals("sameWidthMax"))
      {
        if (criterion == -1 || width > criterion)
        {
          criterion = width;
        }
      }
      else if (kind.equals("sameWidthMin"))
      {
        if (criterion == -1 || width < criterion)
        {
          criterion = width;
        }
      }
    }
    
    final int finalCriterion = criterion;
    
    getGuiBuilder().getTemplateChangesManager().doSingleChange(new Change()
    {
      @Override
      public String invoke()
      {
        boolean changed = false;
        for (WComponent component : components)
        {
          // This pass compares the stored size, not the rendered fallback, so a component whose
          // stored size is 0 is always given the target explicitly. An empty selection leaves the
          // target at -1, but then no component is visited.
          if (kind.equals("sameHeightMax") && component.getHeight() != finalCriterion)
          {
            component.setHeight(finalCriterion);
            changed = true;
          }
          else if (kind.equals("sameHeightMin") && component.getHeight() != finalCriterion)
          {
            component.setHeight(finalCriterion);
            changed = true;
          }
          else if (kind.equals("sameWidthMax") && component.getWidth() != finalCriterion)
          {
            component.setWidth(finalCriterion);
            changed = true;
          }
          else if (kind.equals("sameWidthMin") && component.getWidth() != finalCriterion)
          {
            component.setWidth(finalCriterion);
            changed = true;
          }
          else
          {
            continue;
          }
          
          // Only components that actually changed are queued for size revalidation.
          getGuiBuilder().getTemplateChangesManager().deferComponentSizeRevalidation(component);
        }
        if (changed)
        {
          boolean heightChanged = kind.equals("sameHeightMax") || kind.equals("sameHeightMin");
          String prop = heightChanged ? "height" : "width";
          return MessageFormat.format(Pres.get().getString("gbChangeProperty"), prop, StringUtils.print(getGuiBuilder().getResourcesFrame().getResTree().getSelectedResourceNodes()));
        }
        return Change.DO_NOT_SAVE;
      }
    });
  }
  
  public void makeSpacing(final String key)
  {
    // Fewer than three selected nodes only logs a warning and changes nothing, since equal spacing
    // needs at least one middle element between two ends.
    if (getGuiBuilder().getWorkPane().getSelectedNodes().size() < 3)
    {
      Log.WIDGETS.warn("Too few selected elements. There should be minimum of 3 for this operation.");
    }
    else
    {
      // The selection is copied into a list in its iteration order before being passed to the
      // spacing strategy together with the key.
      LinkedList<TemplateResourcesTreeModel.TemplateResourceNode> listNodes = new LinkedList<TemplateResourcesTreeModel.TemplateResourceNode>();
      for (TemplateResourcesTreeModel.TemplateResourceNode node : getGuiBuilder().getWorkPane().getSelectedNodes())
      {
        listNodes.add(node);
      }
      
      EqualSpacingStrategy.makeSpacingEqual(this, key, listNodes);
    }
    
  }
  
  /**
   * Scans every registered renderer and matches by identity, either on its produced Swing
   * component or, for an EditableComponent, on its editable wrapper. The scan is linear in the
   * number of renderers, and null is returned when nothing matches.
   */
  public synchronized AbstractEditorRenderer getCorrespondingRenderer(Component component)
  {
    for (AbstractEditorRenderer rend : renderers.values())
    {
      if (rend.getProduction() == component)
        return rend;
      
      if (component instanceof EditableComponent)
        if (rend.getEditableComponent() == component)
          return rend;
    }
    return null;
  }
  
  /**
   * Any layout other than absolute, whatever its value, gets the shared grid helper.
   */
  public LayoutHelper getLayoutHelper(WContainer container)
  {
    // layout type 2 is the absolute layout
    if (container.getLayout() == WContainer.LAYOUT_ABSOLUTE)
    {
      return absoluteLayoutHelper;
    }
    
    return gridLayoutHelper;
  }
  
  public GUIBuilder getGuiBuilder()
  {
    return guiBuilder;
  }
}

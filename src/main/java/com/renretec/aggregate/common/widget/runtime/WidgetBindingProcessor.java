package com.renretec.aggregate.common.widget.runtime;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.DefaultReferenceResolver;
import com.renretec.aggregate.common.expression.EvaluationEnvironment;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Runs the bindings of a widget: a binding writes the value of its expression to its target (a
 * component property "form/name:property", a server variable field, or a function to call) on
 * startup, whenever its activator event fires, whenever a value its expression reads changes (the
 * "on event" option), and every period. References of the "form" schema are resolved in the
 * viewer's component contexts, others in the server's context tree. Each evaluation runs in the
 * engine's executor; errors go to the engine.
 */
public class WidgetBindingProcessor
{
  private static final String E_UPDATED = "updated";
  private static final String VF_VALUE = "value";
  private static final String VF_DESCRIPTION = "description";
  private static final int TYPE_FUNCTION = 2;
  private static final int TYPE_EVENT = 4;
  
  private final AbstractWidgetEngine engine;
  private final Evaluator evaluator;
  private final List<Runnable> cleanups = new LinkedList<Runnable>();
  private ScheduledExecutorService timer;
  private volatile boolean running;
  
  public WidgetBindingProcessor(AbstractWidgetEngine engine)
  {
    this.engine = engine;
    this.evaluator = new Evaluator(engine.getServerContextManager(), engine.getDefaultServerContext(), engine.getInput(), engine.getCallerController());
    DefaultReferenceResolver formResolver = new FormReferenceResolver();
    formResolver.setContextManager(engine.getViewer().getComponentContextManager());
    evaluator.setResolver(WidgetConstants.FORM_SCHEMA, formResolver);
  }
  
  /**
   * Resolves "form/component:property" references to the property's value: a variable holding
   * one value (one field, one record at most) gives that value rather than its table.
   */
  private static class FormReferenceResolver extends DefaultReferenceResolver
  {
    @Override
    public Object resolveReference(Reference ref, EvaluationEnvironment environment) throws SyntaxErrorException, EvaluationException, ContextException
    {
      Object value = super.resolveReference(ref, environment);
      if (value instanceof DataTable && ref.getField() == null && ref.getProperty() == null && ref.getEntity() != null && ref.getEntityType() == 1)
      {
        DataTable table = (DataTable) value;
        Context con = getContextManager().get(ref.getContext() != null ? ref.getContext() : "");
        VariableDefinition vd = con != null ? con.getVariableDefinition(ref.getEntity()) : null;
        TableFormat format = vd != null ? vd.getFormat() : null;
        if (format != null && format.getFieldCount() == 1 && format.isSingleRecord() && table.getFieldCount() == 1)
        {
          return table.getRecordCount() > 0 ? table.get() : null;
        }
      }
      return value;
    }
  }
  
  public Evaluator getEvaluator()
  {
    return evaluator;
  }
  
  public synchronized void start()
  {
    running = true;
    
    List<ExtendedBinding> bindings = engine.getWidget().getBindings();
    
    // Startup bindings filling fields of the input of one function make one call together.
    Map<String, List<ExtendedBinding>> functionCalls = new LinkedHashMap<String, List<ExtendedBinding>>();
    
    for (final ExtendedBinding eb : bindings)
    {
      EvaluationOptions options = eb.getEvaluationOptions();
      
      if (options.getActivator() != null)
      {
        listenToEvent(options.getActivator(), eb);
      }
      
      // With an activator, the binding runs on the activator's event only.
      if (options.isEvent() && options.getActivator() == null)
      {
        try
        {
          for (Reference ref : ExpressionUtils.findReferences(eb.getBinding().getExpression()))
          {
            listenToChanges(ref, eb);
          }
        }
        catch (Exception ex)
        {
          engine.errorInBindingProcessor(eb.getBinding(), 0, null, ex);
        }
      }
      
      if (options.getPeriod() > 0)
      {
        if (timer == null)
        {
          timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
          {
            @Override
            public Thread newThread(Runnable r)
            {
              Thread t = new Thread(r, "WidgetBindingTimer-" + engine.getTitle());
              t.setDaemon(true);
              return t;
            }
          });
        }
        timer.scheduleWithFixedDelay(new Runnable()
        {
          @Override
          public void run()
          {
            process(eb, null);
          }
        }, options.getPeriod(), options.getPeriod(), TimeUnit.MILLISECONDS);
      }
      
      if (options.isStartup())
      {
        Reference target = eb.getBinding().getReference();
        if (target.getEntityType() == TYPE_FUNCTION && target.getField() != null)
        {
          String key = target.getSchema() + "/" + target.getContext() + ":" + target.getEntity();
          if (!functionCalls.containsKey(key))
          {
            functionCalls.put(key, new LinkedList<ExtendedBinding>());
          }
          functionCalls.get(key).add(eb);
        }
        else
        {
          submit(eb, null);
        }
      }
    }
    
    for (final List<ExtendedBinding> call : functionCalls.values())
    {
      submit(new Runnable()
      {
        @Override
        public void run()
        {
          processFunctionCall(call);
        }
      });
    }
  }
  
  /**
   * Evaluates the bindings that fill fields of one function's input and calls the function once
   * with them.
   */
  private void processFunctionCall(List<ExtendedBinding> call)
  {
    if (!running)
    {
      return;
    }
    Reference target = call.get(0).getBinding().getReference();
    try
    {
      Context con = getContext(target);
      if (con == null)
      {
        throw new ContextException("Context not found: " + target.getContext());
      }
      FunctionDefinition fd = con.getFunctionDefinition(target.getEntity());
      if (fd == null)
      {
        throw new ContextException("Function not available: " + target.getEntity());
      }
      DataTable params = new DataTable(fd.getInputFormat(), true);
      if (params.getRecordCount() == 0)
      {
        params.addRecord();
      }
      for (ExtendedBinding eb : call)
      {
        Object value;
        synchronized (evaluator)
        {
          value = evaluator.evaluate(eb.getBinding().getExpression());
        }
        setField(params.rec(), eb.getBinding().getReference().getField(), value);
      }
      con.callFunction(target.getEntity(), isForm(target) ? null : engine.getCallerController(), params);
    }
    catch (Exception ex)
    {
      engine.errorInBindingProcessor(call.get(0).getBinding(), 0, null, ex);
    }
  }
  
  public synchronized void stop()
  {
    running = false;
    if (timer != null)
    {
      timer.shutdownNow();
      timer = null;
    }
    for (Runnable cleanup : cleanups)
    {
      try
      {
        cleanup.run();
      }
      catch (Exception ex)
      {
        Log.WIDGETS.debug("Error removing binding listener", ex);
      }
    }
    cleanups.clear();
  }
  
  private boolean isForm(Reference ref)
  {
    return WidgetConstants.FORM_SCHEMA.equals(ref.getSchema());
  }
  
  /**
   * Context of a reference: a component context for "form", else a server context (relative paths
   * and a missing context part go to the default context).
   */
  public Context getContext(Reference ref)
  {
    String path = ref.getContext();
    if (isForm(ref))
    {
      ContextManager cm = engine.getViewer().getComponentContextManager();
      return cm != null ? cm.get(path != null ? path : "") : null;
    }
    
    Context def = engine.getDefaultServerContext();
    ContextManager cm = engine.getServerContextManager();
    CallerController caller = engine.getCallerController();
    
    if (path == null || path.equals("."))
    {
      return def != null ? def : cm.getRoot();
    }
    if (path.startsWith(".") && def != null)
    {
      return def.get(def.getPath().length() > 0 ? def.getPath() + path : path.substring(1), caller);
    }
    return cm.get(path, caller);
  }
  
  private void listenToEvent(Reference ref, final ExtendedBinding eb)
  {
    final Context con = getContext(ref);
    if (con == null)
    {
      engine.errorInBindingProcessor(eb.getBinding(), 0, ref.getImage(), new IllegalStateException("Context not found: " + ref.getContext()));
      return;
    }
    final String event = ref.getEntity();
    final ContextEventListener listener = new DefaultContextEventListener()
    {
      @Override
      public void handle(Event ev) throws EventHandlingException
      {
        submit(eb, ev);
      }
    };
    con.addEventListener(event, listener);
    cleanups.add(new Runnable()
    {
      @Override
      public void run()
      {
        con.removeEventListener(event, listener);
      }
    });
  }
  
  private void listenToChanges(Reference ref, final ExtendedBinding eb)
  {
    if (ref.getEntity() == null)
    {
      return;
    }
    
    if (ref.getEntityType() == TYPE_EVENT)
    {
      listenToEvent(ref, eb);
      return;
    }
    
    if (ref.getEntityType() == TYPE_FUNCTION)
    {
      return;
    }
    
    final Context con = getContext(ref);
    if (con == null)
    {
      return;
    }
    
    if (isForm(ref) && con instanceof WComponentContext)
    {
      final WComponent component = ((WComponentContext) con).getComponent();
      final String property = ref.getEntity();
      final PropertyChangeListener listener = new PropertyChangeListener()
      {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
          if (property.equals(evt.getPropertyName()))
          {
            submit(eb, null);
          }
        }
      };
      component.addPropertyChangeListener(listener);
      cleanups.add(new Runnable()
      {
        @Override
        public void run()
        {
          component.removePropertyChangeListener(listener);
        }
      });
      return;
    }
    
    final ContextEventListener listener = new VariableUpdateListener(ref.getEntity(), eb.hashCode())
    {
      @Override
      public void handleUpdate(Event event, DataTable value) throws EventHandlingException
      {
        submit(eb, null);
      }
    };
    con.addEventListener(E_UPDATED, listener);
    cleanups.add(new Runnable()
    {
      @Override
      public void run()
      {
        con.removeEventListener(E_UPDATED, listener);
      }
    });
  }
  
  private void submit(final ExtendedBinding eb, final Event cause)
  {
    submit(new Runnable()
    {
      @Override
      public void run()
      {
        process(eb, cause);
      }
    });
  }
  
  private void submit(Runnable task)
  {
    if (!running)
    {
      return;
    }
    ExecutorService es = engine.getExecutorService();
    if (es != null)
    {
      es.submit(task);
    }
    else
    {
      task.run();
    }
  }
  
  /**
   * Evaluates the binding's expression and writes the value to its target.
   */
  public void process(ExtendedBinding eb, Event cause)
  {
    if (!running)
    {
      return;
    }
    Binding binding = eb.getBinding();
    try
    {
      Object value;
      synchronized (evaluator)
      {
        value = evaluator.evaluate(binding.getExpression());
      }
      if (engine.getWidget().getRootPanel().isLogBindingsExecution())
      {
        Log.WIDGETS.info("Binding " + binding + " evaluated to: " + value);
      }
      writeReference(binding.getReference(), value);
    }
    catch (Exception ex)
    {
      engine.errorInBindingProcessor(binding, 0, eb.getEvaluationOptions().getActivator() != null ? eb.getEvaluationOptions().getActivator().getImage() : null, ex);
    }
  }
  
  /**
   * Writes a value to the target of a binding.
   */
  public void writeReference(Reference target, Object value) throws ContextException
  {
    Context con = getContext(target);
    if (con == null)
    {
      throw new ContextException("Context not found: " + target.getContext());
    }
    
    CallerController caller = isForm(target) ? null : engine.getCallerController();
    
    if (target.getEntityType() == TYPE_FUNCTION)
    {
      FunctionDefinition fd = con.getFunctionDefinition(target.getEntity());
      if (value instanceof DataTable && target.getField() == null)
      {
        con.callFunction(target.getEntity(), caller, (DataTable) value);
      }
      else if (target.getField() != null && fd != null)
      {
        DataTable params = new DataTable(fd.getInputFormat(), true);
        if (params.getRecordCount() == 0)
        {
          params.addRecord();
        }
        setField(params.rec(), target.getField(), value);
        con.callFunction(target.getEntity(), caller, params);
      }
      else
      {
        con.callFunction(target.getEntity(), caller);
      }
      return;
    }
    
    if (target.getEntityType() == TYPE_EVENT)
    {
      con.fireEvent(target.getEntity(), value instanceof DataTable ? (DataTable) value : null);
      return;
    }
    
    if (value instanceof DataTable && target.getField() == null)
    {
      con.setVariable(target.getEntity(), caller, (DataTable) value);
      return;
    }
    
    if (value instanceof Map && target.getField() == null)
    {
      con.setVariable(target.getEntity(), caller, mapToTable((Map) value, con.getVariable(target.getEntity(), caller).getFormat()));
      return;
    }
    
    DataTable table = con.getVariable(target.getEntity(), caller).clone();
    int row = target.getRow() != null ? target.getRow() : 0;
    while (table.getRecordCount() <= row)
    {
      table.addRecord();
    }
    String field = target.getField() != null ? target.getField() : table.getFormat().getField(0).getName();
    setField(table.getRecord(row), field, value);
    con.setVariable(target.getEntity(), caller, table);
  }
  
  /**
   * A table of the format with a record per entry of the map (selection values, say): the key goes
   * to the field "value" (the first field when there is none), the text to the field
   * "description" (else the next one).
   */
  static DataTable mapToTable(Map<?, ?> map, TableFormat format)
  {
    DataTable table = new DataTable(format);
    String valueField = format.hasField(VF_VALUE) ? VF_VALUE : format.getField(0).getName();
    String descriptionField = format.hasField(VF_DESCRIPTION) ? VF_DESCRIPTION : (format.getFieldCount() > 1 ? format.getField(1).getName() : null);
    for (Map.Entry<?, ?> entry : map.entrySet())
    {
      DataRecord rec = table.addRecord();
      setField(rec, valueField, entry.getKey());
      if (descriptionField != null && !descriptionField.equals(valueField))
      {
        setField(rec, descriptionField, entry.getValue());
      }
    }
    return table;
  }
  
  private static void setField(DataRecord rec, String field, Object value)
  {
    FieldFormat ff = rec.getFormat().getField(field);
    if (ff != null && value != null && ff.getType() == FieldFormat.STRING_FIELD && !(value instanceof String) && !(value instanceof DataTable))
    {
      value = value.toString();
    }
    if (ff != null && value instanceof Number && ff.getType() != FieldFormat.STRING_FIELD)
    {
      value = ff.valueFromString(value.toString());
    }
    rec.setValueSmart(field, value);
  }
}

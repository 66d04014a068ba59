/*
 * Runs a widget. The constructor fixes the server context tree, caller and default context;
 * start() builds the data model, starts the viewer, places its main component and, outside the
 * editor, starts the binding processor, marking the engine started only when all of that
 * succeeded. stop() undoes this once, bindings before viewer, and always ends with
 * afterEngineStopped. Viewer, data model and binding processor are made lazily on first request,
 * and scripts named in the widget are compiled through the subclass's compiler and cached with
 * their source, so a script is recompiled only when its text changes.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.renretec.aggregate.common.widget.WidgetConstants;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.script.ScriptException;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.engine.WidgetDataModel;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.engine.WidgetScript;
import com.renretec.aggregate.common.widget.engine.WidgetScriptExecutionEnvironment;

/**
 * Base of the widget engines: holds what a running widget works with (the template, the server's
 * context tree, the caller, the executor), builds the viewer and runs the widget's bindings
 * (WidgetBindingProcessor) once the viewer has made the component contexts.
 */
public abstract class AbstractWidgetEngine<V extends AbstractWidgetViewer> implements WidgetEngine
{
  private final String title;
  private final ContextManager serverContextManager;
  private final Context defaultServerContext;
  private final CallerController callerController;
  /**
   * Not final: setWidget can swap the template, and getScript and errorInBindingProcessor read
   * whichever one is current.
   */
  private WidgetTemplate widget;
  private final DataTable input;
  private final String uniqueScriptPrefix;
  private final RemoteConnector connector;
  private final ExecutorService executorService;
  private final boolean editor;
  
  /**
   * Scripts compiled, by name, with the text each was compiled from.
   */
  private final Map<String, WidgetScript> scripts = new HashMap<String, WidgetScript>();
  private final Map<String, String> scriptTexts = new HashMap<String, String>();
  
  private V viewer;
  private WidgetDataModel dataModel;
  private WidgetBindingProcessor bindingProcessor;
  /**
   * Volatile so isStarted sees the latest value from other threads; set only at the end of a
   * successful start and cleared at the beginning of stop.
   */
  private volatile boolean started;
  
  public AbstractWidgetEngine(String title, ContextManager cm, Context defaultContext, CallerController caller, WidgetTemplate template, DataTable input, String uniqueScriptPrefix,
      RemoteConnector connector, ExecutorService executorService, boolean editor)
  {
    this.title = title;
    this.serverContextManager = cm;
    // An explicit caller wins; otherwise the context manager's own caller, or null without a
    // manager.
    this.callerController = caller != null ? caller : (cm != null ? cm.getCallerController() : null);
    this.widget = template;
    this.input = input;
    this.uniqueScriptPrefix = uniqueScriptPrefix;
    this.connector = connector;
    this.executorService = executorService;
    this.editor = editor;
    
    Context def = defaultContext;
    // A default context passed in is used as is; otherwise a non-empty path from the template is
    // resolved through the manager with the caller chosen above, and when any condition fails it
    // stays null.
    if (def == null && cm != null && template != null && template.getDefaultContext() != null && template.getDefaultContext().length() > 0)
    {
      def = cm.get(template.getDefaultContext(), this.callerController);
    }
    this.defaultServerContext = def;
  }
  
  protected abstract V createGEViewer();
  
  /**
   * The data model of the widget, filled from the widget.
   */
  protected WidgetDataModel createDataModel()
  {
    // With no widget the model is returned empty.
    WidgetDataModel dm = new WidgetDataModel();
    if (getWidget() != null)
    {
      dm.rebuildFromWidget(getWidget());
    }
    return dm;
  }
  
  /**
   * Puts the viewer's main component where the widget is shown.
   */
  public abstract void resetMainComponent();
  
  protected abstract void showErrorToClient(String title, String message, Exception ex);
  
  protected abstract void afterEngineStopped();
  
  public abstract ScriptCompiler getScriptCompiler();
  
  public void start()
  {
    try
    {
      // Called for its effect, so the model exists before the viewer starts.
      getDataModel();
      getViewer().start();
      // Runs after the viewer has started, so there is a main component to place.
      resetMainComponent();
      
      // The editor gets contexts and renderers but no live bindings.
      if (!isEditor())
      {
        startBindingProcessor();
      }
      
      // Set last, so a failure anywhere above leaves the engine not started and a later stop()
      // does nothing.
      started = true;
      onStartSuccess();
    }
    catch (Exception ex)
    {
      Log.WIDGETS.error("Error starting widget '" + title + "'", ex);
      // Failures are reported rather than rethrown; the localized title is reused as the message
      // prefix, followed by the exception text.
      showErrorToClient(Res.get().getString("wWidgetStartFailed"), Res.get().getString("wWidgetStartFailed") + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Called once the widget is shown and its bindings run.
   */
  protected void onStartSuccess()
  {
  }
  
  public void stop()
  {
    // Makes stop() run once per successful start; a second call, or one after a failed start,
    // returns at once.
    if (!started)
    {
      return;
    }
    // Cleared before the work below so a call made while stopping returns at the guard.
    started = false;
    
    try
    {
      if (bindingProcessor != null)
      {
        // Bindings stop before the viewer they act on, and the reference is dropped so
        // getBindingProcessor can build a new idle one later.
        bindingProcessor.stop();
        bindingProcessor = null;
      }
      if (viewer != null)
      {
        viewer.stop();
      }
    }
    catch (Exception ex)
    {
      Log.WIDGETS.warn("Error stopping widget '" + title + "'", ex);
    }
    finally
    {
      // Runs even when stopping threw.
      afterEngineStopped();
    }
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  /**
   * Tells the user (or the log) of a binding that failed.
   */
  public void errorInBindingProcessor(Binding binding, int method, String activator, Exception error)
  {
    // A binding printing as b1 with activator click and error text boom gives "Error processing
    // binding b1 (activator click): boom"; with no activator the parenthesis is left out.
    String message = "Error processing binding " + binding + (activator != null ? " (activator " + activator + ")" : "") + ": " + error.getMessage();
    Log.WIDGETS.warn(message, error);
    // Errors are always logged; unless the widget ignores them they are also shown.
    if (widget != null && !widget.getRootPanel().isIgnoreBindingErrors())
    {
      showErrorToClient(Res.get().getString("wWidgetStartFailed"), message, error);
    }
  }
  
  public boolean isEditor()
  {
    return editor;
  }
  
  public boolean isEmbedded()
  {
    return false;
  }
  
  public String getTitle()
  {
    return title;
  }
  
  public WidgetTemplate getWidget()
  {
    return widget;
  }
  
  public void setWidget(WidgetTemplate widget)
  {
    this.widget = widget;
  }
  
  /**
   * The viewer, made on first request (an editor works on it before it starts).
   */
  public V getViewer()
  {
    // Not synchronized; made through the subclass factory on the first call and reused after.
    if (viewer == null)
    {
      viewer = createGEViewer();
    }
    return viewer;
  }
  
  public WidgetDataModel getDataModel()
  {
    if (dataModel == null)
    {
      dataModel = createDataModel();
    }
    return dataModel;
  }
  
  /**
   * Resolvers, by schema, for expressions that editors of the widget evaluate; the default one of
   * the binding processor's evaluator by default.
   */
  protected Map<String, ReferenceResolver> createReferenceResolvers()
  {
    // Calling getBindingProcessor may itself create an idle processor; without one the map stays
    // empty.
    Map<String, ReferenceResolver> resolvers = new HashMap<String, ReferenceResolver>();
    if (getBindingProcessor() != null)
    {
      resolvers.put(WidgetConstants.FORM_SCHEMA, getBindingProcessor().getEvaluator().getResolver(WidgetConstants.FORM_SCHEMA));
    }
    return resolvers;
  }
  
  /**
   * Starts a new binding processor over the viewer's current component contexts.
   */
  protected void startBindingProcessor()
  {
    // Any earlier processor, including an idle one from getBindingProcessor, is stopped before its
    // replacement starts.
    WidgetBindingProcessor old = bindingProcessor;
    if (old != null)
    {
      old.stop();
    }
    WidgetBindingProcessor processor = new WidgetBindingProcessor(this);
    // Stored before starting, so code reached during start() already finds the new processor
    // through getBindingProcessor.
    bindingProcessor = processor;
    processor.start();
  }
  
  public ContextManager getServerContextManager()
  {
    return serverContextManager;
  }
  
  public Context getDefaultServerContext()
  {
    return defaultServerContext;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public ExecutorService getExecutorService()
  {
    return executorService;
  }
  
  public DataTable getInput()
  {
    return input;
  }
  
  public String getUniqueScriptPrefix()
  {
    return uniqueScriptPrefix;
  }
  
  public RemoteConnector getConnector()
  {
    return connector;
  }
  
  /**
   * Runs the widget's script of the name, compiling its text first if it changed since the last
   * run. The script's class is named after the engine's unique script prefix and the script
   * ("prefix_name"), or after the script alone without a prefix.
   */
  public Object executeScript(String name, Object... parameters) throws ScriptException
  {
    // A fresh execution environment is made for each call, bound to this engine.
    return getScript(name).execute(new WidgetScriptExecutionEnvironment(this), parameters);
  }
  
  /**
   * Synchronized so concurrent runs of one script compile it once and update the two cache maps
   * together.
   */
  private synchronized WidgetScript getScript(String name) throws ScriptException
  {
    // The text is read from the current widget on every call, which is how edits are noticed.
    String text = widget != null ? widget.getScripts().get(name) : null;
    if (text == null)
    {
      throw new ScriptException(Res.get().getString("wScriptNotFound") + name);
    }
    
    WidgetScript script = scripts.get(name);
    // A cached instance is reused only while its source is unchanged; once the text of a script is
    // edited, the next call compiles it again and replaces both map entries.
    if (script != null && text.equals(scriptTexts.get(name)))
    {
      return script;
    }
    
    // Prefix w7 and name init give class w7_init; a null or empty prefix gives just init.
    String className = uniqueScriptPrefix != null && uniqueScriptPrefix.length() > 0 ? uniqueScriptPrefix + "_" + name : name;
    Class<?> scriptClass = getScriptCompiler().compile(className, text);
    // The compiled class must be a WidgetScript; anything else is refused before an instance is
    // made.
    if (!WidgetScript.class.isAssignableFrom(scriptClass))
    {
      throw new ScriptException(MessageFormat.format(Res.get().getString("wNotAWidgetScript"), className, WidgetScript.class.getName()));
    }
    
    try
    {
      // Needs an accessible no-argument constructor; reflective failures become a ScriptException
      // carrying the same message and cause.
      script = (WidgetScript) scriptClass.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException ex)
    {
      throw new ScriptException(ex.getMessage(), ex);
    }
    // Instance and text are stored together so the next call can compare texts.
    scripts.put(name, script);
    scriptTexts.put(name, text);
    return script;
  }
  
  /**
   * The binding processor; before one is started, an idle one over the current contexts.
   */
  public synchronized WidgetBindingProcessor getBindingProcessor()
  {
    // Made only once the viewer has a component context manager; it is not started, so it can be
    // queried before start() or in the editor.
    if (bindingProcessor == null && getViewer() != null && getViewer().getComponentContextManager() != null)
    {
      bindingProcessor = new WidgetBindingProcessor(this);
    }
    return bindingProcessor;
  }
}

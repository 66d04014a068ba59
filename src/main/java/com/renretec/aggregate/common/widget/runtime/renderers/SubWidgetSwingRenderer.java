/*
 * Embeds another widget inside this component's panel. On start, the widget named by the
 * component's reference is looked up through the engine's server context manager, its template is
 * imported and an embedded engine is built. This work runs on the engine's executor when there is
 * one, and the engine is then started on the Swing thread. A generation counter ties each load to
 * the start that began it, so a stop or a newer start discards a load still in progress. Any
 * failure replaces the panel's content with a message label.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WSubWidget;
import com.renretec.aggregate.common.widget.context.WSubWidgetContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.EmbeddedSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.Rres;

/**
 * Runs another widget (the widget context the component refers to) inside this component's
 * panel, with an embedded engine started and stopped with the renderer.
 */
public class SubWidgetSwingRenderer extends DefaultSwingComponentRenderer<WSubWidget, WSubWidgetContext, JPanel, SwingRendererSupport>
{
  /**
   * Name of the widget context variable whose first record holds the template text in its template
   * field.
   */
  private static final String V_CHILD_INFO = "childInfo";
  private static final String VF_TEMPLATE = "template";
  
  /**
   * One panel for the renderer's whole lifetime: createRender returns it every time, and both
   * messages and the embedded widget are shown inside it.
   */
  private final JPanel mainPanel = new JPanel(new BorderLayout());
  private EmbeddedSwingWidgetEngine embeddedEngine;
  /**
   * Counts starts and stops. The Swing-thread callback reads it and compares it with the count its
   * load captured, which is why it is volatile.
   */
  private volatile int generation;
  
  public SubWidgetSwingRenderer(WSubWidgetContext componentContext, AbstractSwingWidgetEngine engine)
  {
    super(componentContext, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    return mainPanel;
  }
  
  public JPanel getMainPanel()
  {
    return mainPanel;
  }
  
  /**
   * The template text of the widget the component refers to, or null.
   */
  public static String templateStringOf(WSubWidgetContext context, CallerController caller) throws Exception
  {
    WSubWidget sub = (WSubWidget) context.getComponent();
    return templateStringOf(sub.getReference(), null, caller);
  }
  
  /**
   * The template kept by a widget context (the "template" field of its "childInfo" variable).
   */
  public static String templateStringOf(Context widgetContext, CallerController caller) throws ContextException
  {
    DataTable info = widgetContext.getVariable(V_CHILD_INFO, caller);
    return info.rec().getString(VF_TEMPLATE);
  }
  
  private static String templateStringOf(String reference, AbstractSwingWidgetEngine engine, CallerController caller) throws Exception
  {
    // An empty reference, no engine, or an engine without a server context manager leaves nothing
    // to look up, so null is returned and start shows the not-found message.
    if (reference == null || reference.length() == 0 || engine == null || engine.getServerContextManager() == null)
    {
      return null;
    }
    Context widgetContext = engine.getServerContextManager().get(reference, caller);
    if (widgetContext == null)
    {
      return null;
    }
    DataTable info = widgetContext.getVariable(V_CHILD_INFO, caller);
    return info.rec().getString(VF_TEMPLATE);
  }
  
  @Override
  public void start()
  {
    super.start();
    // When the renderer is not interactive no sub-widget is loaded, and the panel keeps whatever
    // content it has.
    if (getRendererSupport() != null && !getRendererSupport().isInteractive())
    {
      return;
    }
    final String reference = getComponent().getReference();
    if (reference == null || reference.length() == 0)
    {
      return;
    }
    // Each start captures a fresh number. Example: start makes it 1, a stop before the load
    // finishes makes it 2, and the queued callback sees 1 differ from 2 and returns without
    // starting the engine.
    final int gen = ++generation;
    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          String xml = templateStringOf(reference, getEngine(), getEngine().getCallerController());
          if (xml == null)
          {
            showMessage(Rres.get().getString("rSubWidgetNotFound") + ": " + reference);
            return;
          }
          WidgetTemplate wt = WidgetExport.importWidget(xml);
          // A non-empty default context on the component overrides the one stored in the imported
          // template.
          if (getComponent().getDefaultContext() != null && getComponent().getDefaultContext().length() > 0)
          {
            wt.setDefaultContext(getComponent().getDefaultContext());
          }
          final EmbeddedSwingWidgetEngine engine = new EmbeddedSwingWidgetEngine(getComponent().getName(), SubWidgetSwingRenderer.this, getEngine(), wt, getEngine().getUniqueScriptPrefix());
          // The engine is only built here. Assigning and starting it happen on the Swing thread,
          // where the generation check decides whether it is still wanted.
          javax.swing.SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              if (gen != generation)
              {
                return;
              }
              embeddedEngine = engine;
              embeddedEngine.start();
            }
          });
        }
        catch (Exception ex)
        {
          // Errors from lookup, import or engine construction are logged and shown in the panel as
          // the exception's message.
          Log.WIDGETS.warn("Error starting sub-widget " + reference, ex);
          showMessage(ex.getMessage());
        }
      }
    };
    // Without an executor the load runs on the calling thread before start returns; the engine
    // itself is still started later through invokeLater.
    if (getEngine().getExecutorService() != null)
    {
      getEngine().getExecutorService().submit(task);
    }
    else
    {
      task.run();
    }
  }
  
  private void showMessage(final String message)
  {
    javax.swing.SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        // The panel's earlier content, which may be an older message, is replaced by a single
        // centred label.
        mainPanel.removeAll();
        mainPanel.add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
        mainPanel.revalidate();
      }
    });
  }
  
  @Override
  public void stop()
  {
    // Raising the count first invalidates any load still queued from an earlier start.
    generation++;
    if (embeddedEngine != null)
    {
      embeddedEngine.stop();
      // Cleared so that a later stop does not stop the same engine twice.
      embeddedEngine = null;
    }
    super.stop();
  }
}

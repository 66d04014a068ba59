/*
 * Builds a single chart's JFreeChart in the background and keeps it in step with the component.
 * start asks for a first build, and each later property change either asks for a new build or, for
 * layout and look properties, goes to the panel through the common handling. Builds run as
 * ChartRendererThread bodies on the engine's executor, one at a time under a fair lock; without an
 * executor they run on the calling thread. Subclasses choose the builder by overriding
 * createChartBuilder.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartRendererThread;

/**
 * Support of the single charts: the chart is built in the engine's executor when the renderer
 * starts and again whenever a chart property (data, bindings, renderer or plot settings) changes;
 * the component's own properties (size, colours, border...) go to the panel as usual.
 */
public class BaseChartSwingRendererSupport extends SwingRendererSupport<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel>
{
  /**
   * Properties that change the panel, not the chart.
   */
  private static final Set<String> PANEL_PROPERTIES = new HashSet<String>(Arrays.asList(WComponentContext.V_ENABLED, WComponentContext.V_VISIBLE, WComponentContext.V_OPAQUE,
      WComponentContext.V_BACKGROUND, WComponentContext.V_FOREGROUND, WComponentContext.V_FONT, WComponentContext.V_TOOLTIP_TEXT, WComponentContext.V_CURSOR, WComponentContext.V_BORDER,
      WComponentContext.V_POPUP_MENU, WComponentContext.V_WIDTH, WComponentContext.V_HEIGHT, WComponentContext.V_CUSTOM_PROPERTIES, "name", "index", "gridx", "gridy", "gridwidth",
      "gridheight", "weightx", "weighty", "anchor", "fill", "insetsTop", "insetsLeft", "insetsBottom", "insetsRight", "xCoordinate", "yCoordinate", "zOrder"));
  
  /**
   * Made once, in the constructor, and shared by every build of this support.
   */
  private final BaseChartBuilder chartBuilder;
  /**
   * Fair, so waiting builds take the lock in the order they asked for it.
   */
  private final java.util.concurrent.locks.ReentrantLock buildLock = new java.util.concurrent.locks.ReentrantLock(true);
  
  public BaseChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
    // Called from this constructor, so an override runs before its own class's field initializers;
    // subclasses must not rely on those.
    chartBuilder = createChartBuilder();
  }
  
  protected BaseChartBuilder createChartBuilder()
  {
    return new BaseChartSwingBuilder();
  }
  
  public ChartBuilder getChartBuilder()
  {
    return chartBuilder;
  }
  
  /**
   * Whether a change of the property needs the chart built anew.
   */
  public static boolean isPropertyChangeForceToRepaint(String property, AbstractContext context)
  {
    // Everything not listed forces a rebuild; for example "gridx" goes to the panel, while any
    // other name such as a binding or title causes a rebuild. A null property never does.
    return property != null && !PANEL_PROPERTIES.contains(property);
  }
  
  @Override
  public void start()
  {
    super.start();
    // true marks the first build.
    renderInThread(true);
  }
  
  @Override
  public void componentPropertyChanged(String property)
  {
    if (isPropertyChangeForceToRepaint(property, (AbstractContext) getRenderer().getComponentContext()))
    {
      // A rebuild replaces the common handling for the property; it is not applied to the panel as
      // well.
      renderInThread(false);
      return;
    }
    super.componentPropertyChanged(property);
  }
  
  /**
   * Builds run one at a time, in the order asked, so that the last change's chart is the one that
   * stays on screen.
   */
  protected void renderInThread(boolean firstRender)
  {
    // The thread object is never started; only its run method is called, on whichever thread does
    // the build.
    final Thread thread = new ChartRendererThread(firstRender, chartBuilder, getRenderer(), getRenderer().getRender());
    // With an executor the build is queued and this call returns at once; without one it runs to
    // completion here.
    if (getRenderer().getEngine().getExecutorService() != null)
    {
      getRenderer().getEngine().getExecutorService().submit(new Runnable()
      {
        @Override
        public void run()
        {
          // Even if the executor runs tasks in parallel, two builds never overlap, so an older
          // chart cannot overwrite a newer one halfway through.
          buildLock.lock();
          try
          {
            thread.run();
          }
          finally
          {
            buildLock.unlock();
          }
        }
      });
    }
    else
    {
      thread.run();
    }
  }
}

/*
 * Builds a chart panel off the Swing event thread, then swaps the result into the target panel on
 * the event thread through invokeLater. A build exception is stored instead of thrown. If no panel
 * was produced, a component from ChartRendererHelper built from that stored exception is shown in
 * its place. Although it extends Thread, callers may hand it to an executor, where only run() is
 * used.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class ChartRendererThread extends Thread
{

  private final List<WComponentContext>childContexts;
  private final JPanel panel;
  private final ChartBuilder chartBuilder;
  private final AbstractSwingRenderer renderer;

  /**
   * Written in run() on the build thread and read only by the runnable that run() then queues on
   * the event thread.
   */
  private ChartPanel chartPanel;
  private Exception exception;
  private final boolean firstRender;

  public ChartRendererThread(boolean firstRender, ChartBuilder chartBuilder, AbstractSwingRenderer renderer, JPanel panel, List<WComponentContext> childContexts)
  {
    this.firstRender = firstRender;
    this.chartBuilder = chartBuilder;
    this.renderer = renderer;
    this.childContexts = childContexts;
    this.panel = panel;
  }

  public ChartRendererThread(boolean firstRender, ChartBuilder chartBuilder, AbstractSwingRenderer renderer, JPanel panel)
  {
    // Builds with no child contexts.
    this(firstRender, chartBuilder, renderer, panel, Collections.<WComponentContext>emptyList());
  }

  @Override
  public void run()
  {
      try
      {
        // Only this call can leave chartPanel null, either by throwing or by returning null. In
        // the second case the stored exception is still null when the fallback component is made.
        chartPanel = chartBuilder.buildChartPanel(renderer.getComponentContext(), childContexts, firstRender);
      }
      catch (Exception ex)
      {
        exception = ex;
      }

      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run()
        {
          JComponent component = chartPanel;
          if (component == null)
          {
            component = ChartRendererHelper.createChartRenderingFailedLabelAndLog(renderer.getComponentContext(), exception);
          }
          // The swap happens inside invokeLater because Swing components must be changed on the
          // event dispatch thread.
          WidgetComponentRendererUtilities.replaceMainComponent(panel, component);
        }
      });
  }
}

/*
 * Renders a composite chart widget into a Swing panel, using a chart builder chosen once from the
 * component key and reused for every build. Builds run on the engine's executor service. Each
 * build is a first render when started, and a rebuild on a property change. A property change
 * rebuilds only when the first child context reports that it forces a repaint. Otherwise the
 * existing composite plot just re-fires a change event. In both cases legend properties are then
 * applied and the change is passed to the superclass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartRendererThread;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.event.PlotChangeEvent;

public class CompositeChartSwingRendererSupport extends SwingRendererSupport<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel>
{
  protected ChartBuilder chartBuilder;

  public CompositeChartSwingRendererSupport(
      AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
    // Runs after super(renderer), because createChartBuilder reads the component through
    // getRenderer().
    chartBuilder = createChartBuilder();
  }

  @Override
  public void componentPropertyChanged(String property)
  {
    List childContexts = getRenderer().getEngine().getViewer().getChildComponentContexts(
        (WContainerContext)getRenderer().getComponentContext());
    // Only the first child context decides whether a full rebuild is needed. With no child
    // contexts the cheaper re-notify branch runs.
    if (childContexts.size() > 0 && BaseChartSwingRendererSupport.isPropertyChangeForceToRepaint(property, (AbstractContext)childContexts.get(0)))
    {
      // false marks this as a rebuild rather than the first render.
      renderInThread((JPanel)getRenderer().getRender(), false);
    }
    else
    {
      // Re-notify listeners so that the plot repaints
      ((WCompositeChart)getRenderer().getComponent()).getCompositePlot().notifyListeners(new PlotChangeEvent(((WCompositeChart)getRenderer().getComponent()).getCompositePlot()));
    }

    // Runs on the calling thread in both branches, so it may act before a rebuild submitted just
    // above has finished on the executor.
    ChartBuilder.handleLegendProperties(property, ((WCompositeChart)getRenderer().getComponent()).getCompositeChart());
    super.componentPropertyChanged(property);
  }

  @Override
  public void start()
  {
    super.start();
    // The superclass starts first, then the first build is queued with firstRender set to true.
    renderInThread((JPanel)getRenderer().getRender(), true);
  }

  private void renderInThread(JPanel panel, boolean firstRender)
  {
    // Child contexts are read when the build is submitted, not when the executor runs it.
    List<WComponentContext> childContexts =
        (List<WComponentContext>)getRenderer().getEngine().getViewer().getChildComponentContexts((WContainerContext)getRenderer().getComponentContext());
    Thread thread = new ChartRendererThread(firstRender, chartBuilder, getRenderer(), panel,
        childContexts);
    // The thread object is submitted as a task, so its run() executes on an executor worker rather
    // than as a separately started thread.
    getRenderer().getEngine().getExecutorService().submit(thread);
  }

  /**
   * Example: key "mixedCategoryChart" gives a MixedChartBuilder, and "combinedDomainCategoryChart"
   * or "combinedRangeCategoryChart" gives a CombinedChartBuilder. Any other key returns null.
   */
  protected ChartBuilder createChartBuilder(){
    String compKey = (((WCompositeChart) getRenderer().getComponent()).getKey());
    if ("combinedDomainCategoryChart".equals(compKey)
        || "combinedRangeCategoryChart".equals(compKey))
    {
      return new CombinedChartBuilder();
    }
    else if ("mixedCategoryChart".equals(compKey))
    {
      return new MixedChartBuilder();
    }
    else
    {
      return null;
    }
  }
}

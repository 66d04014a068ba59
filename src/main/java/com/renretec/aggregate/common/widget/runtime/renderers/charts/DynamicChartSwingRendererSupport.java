/*
 * Base chart renderer support whose datasets come from a ChartDynamicDataProvider created for the
 * renderer's engine, through an inner builder that replaces dataset preparation. Stopping first
 * detaches every listener the provider registered, then lets the superclass stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;

import javax.swing.JPanel;

import org.jfree.data.general.Dataset;

public class DynamicChartSwingRendererSupport extends BaseChartSwingRendererSupport
{
  private final ChartDynamicDataProvider dataProvider;

  public DynamicChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
    this.dataProvider = new ChartDynamicDataProvider(renderer.getEngine());
  }

  @Override
  protected BaseChartBuilder createChartBuilder()
  {
    return new DynamicChartBuilder();
  }

  /**
   * Inner, non-static class, so each build reads the enclosing support's provider and renderer.
   */
  private class DynamicChartBuilder extends BaseChartSwingBuilder{

    @Override
    protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception
    {
      // The context argument is ignored; the renderer's current component context is passed
      // instead.
      return dataProvider.prepareDataset((WBaseChartContext) getRenderer().getComponentContext());
    }
  }

  @Override
  public void stop()
  {
    // Listeners are removed before the superclass stops, so realtime events stop feeding series of
    // a chart that is being shut down.
    dataProvider.cleanup();
    super.stop();
  }
}

/*
 * Builds XY composite charts with every part drawn in one plot, through a MixedDynamicChartBuilder
 * fed by a ChartDynamicDataProvider. The provider is made in createChartBuilder, which the base
 * support calls from its constructor, and the same provider is cleaned up when the renderer stops,
 * before the inherited stop runs. Builds and property handling are otherwise inherited.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import javax.swing.JPanel;

import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedDynamicChartBuilder;

/**
 * Support of XY composite charts (one plot holding every part): the parts read their data through a dynamic data provider,
 * whose listeners are removed when the renderer stops.
 */
public class MixedXYChartSwingRendererSupport extends CompositeChartSwingRendererSupport
{
  // Set by createChartBuilder, which the super constructor calls; no initializer may reset it.
  private ChartDynamicDataProvider dataProvider;
  
  public MixedXYChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  protected ChartBuilder createChartBuilder()
  {
    // The provider must exist before the builder that reads from it is made.
    dataProvider = new ChartDynamicDataProvider(getRenderer().getEngine());
    return new MixedDynamicChartBuilder(dataProvider);
  }
  
  @Override
  public void stop()
  {
    // Guarded in case no builder was made.
    if (dataProvider != null)
    {
      // Cleanup comes before the inherited stop.
      dataProvider.cleanup();
    }
    super.stop();
  }
}

/*
 * Builds polar charts with the single chart support by giving it a PolarChartBuilder in place of
 * the default builder; starting, rebuilding on chart property changes and serialised background
 * building are all inherited unchanged.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import javax.swing.JPanel;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.PolarChartBuilder;

/**
 * Support of polar charts: built by the polar chart builder.
 */
public class PolarChartSwingRendererSupport extends BaseChartSwingRendererSupport
{
  public PolarChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }
  
  @Override
  protected BaseChartBuilder createChartBuilder()
  {
    // Called from the base support's constructor, so it must not depend on this class's own state.
    return new PolarChartBuilder();
  }
}

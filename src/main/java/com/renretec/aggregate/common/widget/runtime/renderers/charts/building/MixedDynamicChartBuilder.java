/*
 * A mixed chart builder that always has a dynamic data provider, either the one given or a new one
 * built over a widget engine, so its XY renderer parts read their data through that provider
 * rather than through their bindings.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

/**
 * Mixed chart whose parts read event and variable histories through a dynamic data provider.
 */
public class MixedDynamicChartBuilder extends MixedChartBuilder
{
  public MixedDynamicChartBuilder(ChartDynamicDataProvider dataProvider)
  {
    super(dataProvider);
  }
  
  /**
   * A builder reading the histories through a new provider over the engine.
   */
  public MixedDynamicChartBuilder(com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine engine)
  {
    this(new ChartDynamicDataProvider(engine));
  }
}

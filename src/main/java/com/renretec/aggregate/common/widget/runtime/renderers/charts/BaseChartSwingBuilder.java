package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;

/**
 * Chart builder of the Swing runtime; subclasses choose where the dataset comes from.
 */
public class BaseChartSwingBuilder extends BaseChartBuilder
{
}

/*
 * Feeds a JFreeChart TimeSeries from updates of a context variable. On each update, handleUpdate
 * picks the default row of the variable's table and works out a date and a number through
 * ChartHelper and the evaluator. The number goes through the shared ChangeProcessor and can then
 * be rewritten by a value expression. The result is added to the series at the period that matches
 * the chart's time unit. Failures are reported through the chart context instead of being thrown.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.VariableUpdateListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartVariableListener extends VariableUpdateListener
{
  private final WXYItemRendererContext chartContext;
  private final Evaluator evaluator;
  private final TimeSeries ts;
  private final Expression expression;
  private final int aggregation;
  private final int timeUnit;
  
  private final ChangeProcessor changeProcessor;
  private final boolean useKey;
  private final String keyValue;
  private final String keyField;
  private final Expression dateExpression;
  private final Expression valueExpression;

  public ChartVariableListener(WXYItemRendererContext chartContext, Evaluator evaluator, TimeSeries ts, WXYItemRendererChart chart,
      String variable, Expression expression, Expression valueExpression, Expression dateExpression, boolean useKey, String keyValue,
      String keyField, int aggregation, ChangeProcessor changeProcessor)
  {
    // The listener identity combines the chart hash and the series key hash. For example, chart
    // hash 10 and key hash 5 give 31*10+5 = 315, so two listeners for the same chart and series
    // get the same value.
    super(variable, 31 * chart.hashCode() + ts.getKey().hashCode());

    this.chartContext = chartContext;
    this.evaluator = evaluator;
    this.ts = ts;
    // The time unit is copied once here, so later changes to the chart's unit do not reach this
    // listener.
    this.timeUnit = chart.getTimeUnit();
    this.expression = expression;
    this.valueExpression = valueExpression;
    this.dateExpression = dateExpression;
    this.useKey = useKey;
    this.keyValue = keyValue;
    this.keyField = keyField;
    this.aggregation = aggregation;
    this.changeProcessor = changeProcessor;
  }

  @Override
  public void handleUpdate(Event ev, DataTable variableValue) throws EventHandlingException
  {
    try
    {
      // The located row must be set on the default resolver before any expression below is
      // evaluated; with useKey it is found by keyField and keyValue.
      Integer defaultRow = DataTableUtils.findRowNumber(variableValue, useKey, keyField, keyValue);
      evaluator.getDefaultResolver().setDefaultRow(defaultRow);

      Date date = ChartHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), variableValue);
      Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, date, variableValue);
      RegularTimePeriod rtp = ChartHelper.getRegularTimePeriod(date, timeUnit);

      // A null value skips the change processor and leaves updated null. Otherwise the processor
      // gets the date in milliseconds and the value as a double.
      Number updated = value != null ? changeProcessor.process(date.getTime(), value.doubleValue()) : null;

      if (valueExpression != null)
      {
        // The processed number is put into the environment as "value" for valueExpression, whose
        // numeric result then replaces it.
        evaluator.getEnvironmentResolver().set("value", updated);
        updated = evaluator.evaluateToNumber(valueExpression, true, true);
      }
      
      // Nothing is added when either the source expression or the value expression produced no
      // number.
      if (updated == null)
        return;

      ChartHelper.addValueToTimeSeries(ts, rtp, updated, aggregation, true);
    } catch (Exception ex)
    {
      // Every exception from the steps above, expressions included, is caught and reported with a
      // localized prefix.
      chartContext.fireExceptionEvent(Res.get().getString("errUpdatingChart") + ": " + ex.getMessage(), ex);
    }
  }
}

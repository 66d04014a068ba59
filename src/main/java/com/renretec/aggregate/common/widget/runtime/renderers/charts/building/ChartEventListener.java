/*
 * Turns each incoming context event into one point of a TimeSeries. The date comes from the
 * optional date expression, given the event's creation time and data. The value expression is then
 * evaluated at that date, the date is mapped to a period of the configured unit, and the value is
 * added using the configured aggregation. The evaluator is built once in the constructor against
 * the series context and default row, and reused for every event. Failures are reported as an
 * exception event on the chart context instead of escaping handle().
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;

import java.util.Date;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

public class ChartEventListener extends DefaultContextEventListener{

    private final WXYItemRendererContext chartContext;
    private final TimeSeries ts;
    private final Expression expression;
    private final Expression dateExpression;
    private final Evaluator evaluator;
    private final int aggregation;
    private final int timeUnit;

    public ChartEventListener(
        WidgetEngine engine,
        WXYItemRendererContext chartContext, 
        Context seriesContext, 
        TimeSeries ts, 
        int timeUnit, 
        Expression expression, 
        Expression dateExpression, 
        Integer defaultRow, 
        int aggregation)
    {
      this.chartContext = chartContext;
      this.ts = ts;
      this.expression = expression;
      this.dateExpression = dateExpression;
      
      this.timeUnit = timeUnit;
      this.aggregation = aggregation;
      // The engine is used only here to reach the server context manager, and is not kept.
      this.evaluator = ChartHelper.createTimeSeriesEvaluator(engine.getServerContextManager(), seriesContext, null, defaultRow);
    }
    
    @Override
    public void handle(Event ev)
    {
      try
      {
        Date date = ChartHelper.getTimeSeriesDate(evaluator, dateExpression, ev.getCreationtime(), ev.getData());
        
        Number value = ChartHelper.getTimeSeriesValue(evaluator, expression, date, ev.getData());
        
        // The period is computed before the null check. A null value drops the event without
        // adding anything.
        RegularTimePeriod rtp = ChartHelper.getRegularTimePeriod(date, timeUnit);
        
        if (value == null){
          return;
        }

        ChartHelper.addValueToTimeSeries(ts, rtp, value, aggregation, true);

      }
      catch (Exception ex)
      {
        // Catching here lets later events keep updating the series after one bad event. The
        // message is the localized error text joined with the exception message.
        chartContext.fireExceptionEvent(Res.get().getString("errUpdatingChart") + ": " + ex.getMessage(), ex);
      }
    }
    
  }

/*
 * Builds JFreeChart time-series datasets for XY chart widgets from server-side history plus
 * optional realtime updates. prepareDataset takes the dynamic path when an engine is set and
 * dispatches on the chart source: 0 for events, 1 for variables. Both paths call fillHistory,
 * which sends one input record per resolvable series to the "chartData" function of the
 * "utilities" context. Each returned row becomes a TimeSeries seeded with that row's history, plus
 * a listener that appends live values when realtime is included. Every listener attached is
 * remembered so cleanup can detach it from the same context and event.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.event.ContextEventListener;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.util.ChangeProcessor;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.data.xy.XYDataset;

public class ChartDynamicDataProvider
{


  /**
   * Pairs an event name with the context the listener was added to, so cleanup can call
   * removeEventListener with the same pair.
   */
  private class EventAndContext
  {

    public final String event;
    public final Context context;

    private EventAndContext(String event, Context context)
    {
      this.event = event;
      this.context = context;
    }
  }


  /**
   * Keyed by listener instance, in registration order. Registering the same listener twice keeps
   * one entry holding the latest event and context.
   */
  private final Map<ContextEventListener, EventAndContext> addedListeners = new LinkedHashMap<>();
  private final AbstractSwingWidgetEngine engine;

  public ChartDynamicDataProvider(AbstractSwingWidgetEngine engine)
  {
    this.engine = engine;
  }

  /**
   * Returns null when the time range is disabled. Otherwise the range is subtracted, as
   * milliseconds, from the start of the current period. Example: unit hour at 10:25 with a range
   * of 7,200,000 gives 10:00 minus two hours, which is 08:00.
   */
  public static Date getFromDate(WXYItemRendererChart chart) throws Exception
  {
    if (!chart.isEnableTimeRange())
    {
      return null;
    }

    RegularTimePeriod period = ChartHelper.getRegularTimePeriod(new Date(), chart.getTimeUnit());

    return new Date(period.getStart().getTime() - chart.getTimeRange());
  }

  /**
   * TimeSeries counts maximum item age in periods, so the range is divided by the unit length to
   * turn it into a period count. Without a time range, items never age out here.
   */
  public static TimeSeries createTimeSeries(String name, WXYItemRendererChart chart)
  {
    TimeSeries ts = new TimeSeries(name);
    if (chart.isEnableTimeRange())
    {
      ts.setMaximumItemAge(chart.getTimeRange() / TimeHelper.getTimeUnit(chart.getTimeUnit()).getLength());
    }
    return ts;
  }


  /**
   * The stacked XY bar and area renderers need a TableXYDataset, so only for those renderers are
   * the series copied into a TimeTableXYDataset. Any other renderer, or a null collection, gets
   * the argument back unchanged.
   */
  public static XYDataset wrapTimeSeriesInTimeTableIfNeeded(
      WXYItemRendererChart component,
      TimeSeriesCollection timeSeriesCollection
  )
  {
    boolean needsTableDataset = component.getRenderer() instanceof StackedXYBarRenderer || component
        .getRenderer() instanceof StackedXYAreaRenderer2;
    if (timeSeriesCollection != null && needsTableDataset)
    {
      TimeTableXYDataset tableDataset = new TimeTableXYDataset();

      for (Object o : timeSeriesCollection.getSeries())
      {
        TimeSeries ts = (TimeSeries) o;

        // The listener is attached before the existing items are copied, so points added to the
        // series later can reach the table dataset as well.
        ts.addChangeListener(new ChartSeriesChangeListener(tableDataset, component));

        for (Object i : ts.getItems())
        {
          TimeSeriesDataItem di = (TimeSeriesDataItem) i;
          // The series key serves as the table's series name, and the final true asks the table to
          // notify its listeners on each add.
          tableDataset.add(di.getPeriod(), di.getValue(), ts.getKey(), true);
        }
      }
      return tableDataset;
    }
    else
    {
      return timeSeriesCollection;
    }
  }

  /**
   * Falls back to the binding-driven dataset from the context when there is no engine, or when the
   * dynamic path returns null (a source other than 0 or 1).
   */
  public Dataset prepareDataset(WBaseChartContext rendererContext) throws Exception
  {
    WXYItemRendererChart rendererChart = (WXYItemRendererChart) rendererContext.getComponent();

    XYDataset dynamicDataset = null;

    if (engine != null)
    {
      dynamicDataset = prepareDynamicDataset((WXYItemRendererContext) rendererContext);
    }

    WBaseChartContext.ExpressionsList expressionsList = WBaseChartContext.bindingsExpressionList(rendererChart.getChartBindings());
    return (dynamicDataset != null) ? dynamicDataset : (XYDataset) rendererContext.buildDataset(expressionsList);
  }

  public XYDataset prepareDynamicDataset(WXYItemRendererContext xyChartContext) throws Exception
  {
    TimeSeriesCollection timeSeriesCollection = prepareAndListenTimeSeries(xyChartContext);

    return (timeSeriesCollection != null) ?
        wrapTimeSeriesInTimeTableIfNeeded((WXYItemRendererChart) xyChartContext.getComponent(), timeSeriesCollection)
        : null;
  }


  /**
   * A source value other than 0 or 1 leaves the result null, which makes prepareDataset use chart
   * bindings instead.
   */
  public TimeSeriesCollection prepareAndListenTimeSeries(WXYItemRendererContext xyChartContext) throws Exception
  {
    TimeSeriesCollection result = null;

    int chartSource = ((WXYItemRendererChart)xyChartContext.getComponent()).getSource();

    // 0: events, 1: variables
    if (chartSource == 0)
    {
      result = createAndListenEventDataset(xyChartContext, ((WXYItemRendererChart)xyChartContext.getComponent()).isIncludeRealtime());
    }
    else  if (chartSource == 1)
    {
      result = createAndListenVariableDataset(xyChartContext, ((WXYItemRendererChart)xyChartContext.getComponent()).isIncludeRealtime());
    }

    return result;
  }

  /**
   * Each history row describes one subseries. The row names a configured event series by "series",
   * and the copy gets the row's "subseries" name. The row's "expression" drives live updates and
   * its "data" table supplies past points. If any series context cannot be resolved, the whole
   * call throws, while listeners already added for earlier rows stay registered until cleanup.
   */
  public TimeSeriesCollection createAndListenEventDataset(WXYItemRendererContext xyChartContext, boolean includeRealtime) throws Exception
  {
    WXYItemRendererChart lineChart = (WXYItemRendererChart) xyChartContext.getComponent();

    TimeSeriesCollection dataset = new TimeSeriesCollection();

    DataTable history = fillHistory(lineChart, 4, lineChart.getEventSeries());

    for (DataRecord rec : history)
    {
      // Cloning keeps the rename from changing the series configured on the chart.
      EntitySeries series = findSeries(lineChart.getEventSeries(), rec.getString("series")).clone();
      series.setName(rec.getString("subseries"));

      String updateExpression = rec.getString("expression");

      Context seriesContext = ((engine != null) && (engine.getDefaultServerContext() != null)) ? engine.getDefaultServerContext().get(
              series.getContext(), engine.getCallerController()) : null;

      TimeSeries ts = createTimeSeries(series.getName(), lineChart);

      if (seriesContext != null)
      {
        ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, lineChart.getTimeUnit());

        if (includeRealtime)
        {
          Expression dateExpression =
                  (series.getDateExpression() != null) && series.getDateExpression().length() > 0 ? new Expression(series.getDateExpression()) :
                          null;

          ContextEventListener updateListener =
                  new ChartEventListener(engine, xyChartContext, seriesContext, ts, lineChart.getTimeUnit(), new Expression(updateExpression),
                          dateExpression, null, series.getAggregation());
          // The event name registered is the series' entity.
          addEventListener(seriesContext, series.getEntity(), updateListener);
        }

        dataset.addSeries(ts);
      }
      else
      {
        throw new IllegalStateException(Cres.get().getString("conNotAvail") + " " + series.getContext());
      }
    }

    return dataset;
  }

  /**
   * Returns the first series whose name equals the one given, and throws if none matches.
   */
  private EntitySeries findSeries(List<? extends EntitySeries> seriesList, String name) {
    for (EntitySeries series : seriesList) {
      if (series.getName().equals(name)) {
        return series;
      }
    }

    throw new IllegalStateException("Series not found: " + name);
  }

  /**
   * Same row handling as the event path. For realtime, the variable is also read once right now to
   * seed the series before listening. The variable path also reads the row's key settings and an
   * optional value expression. The same ChangeProcessor instance seeds the current value and is
   * then handed to the listener, so its state carries from the seed into later updates.
   */
  public TimeSeriesCollection createAndListenVariableDataset(WXYItemRendererContext xyChartContext, boolean includeRealtime)
          throws Exception
  {
    WXYItemRendererChart chart = (WXYItemRendererChart) xyChartContext.getComponent();

    TimeSeriesCollection dataset = new TimeSeriesCollection();

    DataTable history = fillHistory(chart, 1, chart.getVariableSeries());

    for (DataRecord rec : history)
    {
      String expression = rec.getString("expression");

      boolean useKey = rec.getBoolean("useKey");
      String keyValue = rec.getString("key");
      String keyField = rec.getString("keyField");

      EntitySeries series = findSeries(chart.getVariableSeries(), rec.getString("series")).clone();
      series.setName(rec.getString("subseries"));

      Context context = ((engine != null) && (engine.getDefaultServerContext() != null)) ?
              engine.getDefaultServerContext().get(series.getContext(),
              engine.getCallerController()) : null;

      TimeSeries ts = createTimeSeries(series.getName(), chart);

      if (context != null)
      {
        ChartRendererHelper.processHistory(series.getName(), rec.getDataTable("data"), ts, chart.getTimeUnit());

        if (includeRealtime)
        {
          ChangeProcessor changeProcessor = new ChangeProcessor(series.getType());

          DataTable value = context.getVariable(series.getEntity(), engine.getCallerController());
          // The row picked from the key settings becomes the evaluator's default row, for the seed
          // now and for every later update.
          Integer defaultRow = DataTableUtils.findRowNumber(value, useKey, keyField, keyValue);

          Evaluator evaluator =
                  ChartHelper.createTimeSeriesEvaluator(engine.getServerContextManager(), context, null, defaultRow);

          String valueExpressionString = rec.getString("valueExpression");

          Expression valueExpression = (valueExpressionString != null) && (valueExpressionString.length() > 0) ?
                  new Expression(valueExpressionString) : null;

          Expression dateExpression =
                  (series.getDateExpression() != null) && series.getDateExpression().length() > 0 ? new Expression(series.getDateExpression()) :
                          null;

          // The current date is resolved from the optional date expression against the variable
          // value read just above, with the current time also supplied to the helper.
          Date currentDate = ChartHelper.getTimeSeriesDate(evaluator, dateExpression, new Date(), value);
          // A seed value is computed only for series type 0. Other types get no seed point and
          // rely on later updates alone.
          Number currentValue = series.getType() == 0 ?
                  ChartHelper.getTimeSeriesValue(evaluator, new Expression(expression), currentDate, value) : null;

          Number updatedValue = null;

          if (currentValue != null)
          {
            // The change processor may turn the raw value into null, and then no seed point is
            // added.
            updatedValue = changeProcessor.process(currentDate.getTime(), currentValue.doubleValue());
          }

          if (updatedValue != null)
          {
            // Time period the current value falls into
            RegularTimePeriod rtp = ChartHelper.getRegularTimePeriod(currentDate, chart.getTimeUnit());

            ChartHelper.addValueToTimeSeries(ts, rtp, updatedValue, series.getAggregation(), false);
          }

          // The listener keeps the entity name, because registration below is on the context's
          // generic "updated" event rather than per variable.
          ChartVariableListener updateListener =
                  new ChartVariableListener(xyChartContext, evaluator, ts, chart, series.getEntity(), new Expression(expression), valueExpression,
                          dateExpression, useKey, keyValue, keyField, series.getAggregation(), changeProcessor);

          addEventListener(context, "updated", updateListener);
        }

        dataset.addSeries(ts);
      }
      else
      {
        throw new IllegalStateException(Cres.get().getString("conNotAvail") + " " + series.getContext());
      }
    }

    return dataset;
  }


  /**
   * Values are added by position, so their order must match the ChartHelper.FIFT_CHART_DATA
   * format. Series whose context does not resolve get no input record. The server function fails
   * early with AggreGateException when no "utilities" context is found under the default server
   * context or the root.
   */
  public DataTable fillHistory(WXYItemRendererChart lineChart, int type, List<? extends EntitySeries> seriesList)
          throws Exception
  {
    DataTable input = new DataTable(ChartHelper.FIFT_CHART_DATA);
    Context base = engine.getDefaultServerContext() != null ? engine.getDefaultServerContext() : engine.getServerContextManager().getRoot();
    Context utilities = base.get("utilities", engine.getCallerController());

    if (utilities == null)
    {
      throw new AggreGateException(Cres.get().getString("conNotAvail") + "utilities");
    }

    for (EntitySeries series : seriesList)
    {
      Context context =
              ((engine != null) && (engine.getDefaultServerContext() != null)) ? engine.getDefaultServerContext().get(series.getContext(),
                      engine.getCallerController()) : null;

      if ((context != null))
      {
        DataRecord rec = input.addRecord();

        rec.addString(series.getName());
        rec.addString(context.getRemotePath());
        rec.addString(series.getEntity());
        rec.addInt(type);
        rec.addString(series.getExpression());
        rec.addString(series.getDateExpression());
        rec.addBoolean(series.isPropagate());
        // Every record gets the same start date, which is null when the chart has no time range.
        rec.addDate(getFromDate(lineChart));
        rec.addInt(lineChart.getTimeUnit());
        rec.addInt(series.getAggregation());
        rec.addInt(series.getType());
        rec.addBoolean(lineChart.isIncludeHistory());
      }
    }

    return utilities.callFunction("chartData", engine.getCallerController(), input);
  }


  public void addEventListener(Context context, String event, ContextEventListener listener)
  {
    // Recorded before registering, so cleanup knows this listener and its context.
    addedListeners.put(listener, new EventAndContext(event, context));
    context.addEventListener(event, listener, true);
  }

  /**
   * Removes each remembered listener from the context and event it was added with, in the order
   * they were added.
   */
  public void cleanup()
  {
    for (ContextEventListener listener : addedListeners.keySet())
    {
      EventAndContext contextAndEvent = addedListeners.get(listener);
      contextAndEvent.context.removeEventListener(contextAndEvent.event, listener);
    }
  }

}

/*
 * Serves the chart builders with two helpers: a failure label that also logs and reports the
 * error, and the loading of history records into a JFreeChart time series. History records without
 * a date or a numeric value are skipped, and each kept value is placed in the regular time period
 * of the given unit.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import java.util.Date;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.Rres;

/**
 * Helpers of the chart renderers: the failure label shown instead of a chart, and the filling of
 * time series with history points.
 */
public class ChartRendererHelper
{
  /**
   * A label telling that the chart could not be built; the error is logged and sent as the
   * component context's exception event.
   */
  public static JLabel createChartRenderingFailedLabelAndLog(WComponentContext context, Exception ex)
  {
    // For example an exception with message "No data" gives the resource text for
    // "rChartRenderingFailed" followed by ": No data"; with no exception or no message the
    // resource text stands alone.
    String message = Rres.get().getString("rChartRenderingFailed") + (ex != null && ex.getMessage() != null ? ": " + ex.getMessage() : "");
    // "?" stands for the component name when there is no context.
    Log.WIDGETS.warn(message + " (" + (context != null ? context.getComponent().getName() : "?") + ")", ex);
    // The event is fired only for a WAbstractContext and only when there is an exception.
    if (context instanceof WAbstractContext && ex != null)
    {
      try
      {
        ((WAbstractContext) context).fireExceptionEvent(message, ex);
      }
      catch (Exception e)
      {
        // A failure to fire the event is logged at debug level and the label is still returned.
        Log.WIDGETS.debug("Cannot fire exception event", e);
      }
    }
    JLabel label = new JLabel(message, SwingConstants.CENTER);
    // The tooltip shows the full message when the label is too narrow for it.
    label.setToolTipText(message);
    return label;
  }
  
  /**
   * Adds the history points (records of ChartHelper.FOFFT_CHART_DATA_DATA_ELEMENT: date, count,
   * and the value in "long" or "float") to the series, in periods of the time unit.
   */
  public static void processHistory(String name, DataTable data, TimeSeries ts, int timeUnit)
  {
    // A null table adds nothing; a non-null series is needed for every record that has a date and
    // a value.
    if (data == null)
    {
      return;
    }
    for (DataRecord rec : data)
    {
      Date date = rec.getDate("date");
      if (date == null)
      {
        continue;
      }
      // A "long" value wins over "float"; a record with neither is skipped.
      Number value = rec.getValue("long") != null ? (Number) rec.getValue("long") : (Number) rec.getValue("float");
      if (value == null)
      {
        continue;
      }
      RegularTimePeriod period = ChartHelper.getRegularTimePeriod(date, timeUnit);
      // addOrUpdate means two records in the same period leave the later record's value.
      ts.addOrUpdate(period, value);
    }
    // The count is of all records, skipped ones included.
    Log.WIDGETS.debug("Series '" + name + "' got " + data.getRecordCount() + " history points");
  }
}

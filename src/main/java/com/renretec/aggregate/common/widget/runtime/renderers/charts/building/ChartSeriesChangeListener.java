/*
 * Mirrors a TimeSeries into a TimeTableXYDataset whenever the series fires a change. For the
 * series' key, it first removes the periods the series no longer holds and then adds every current
 * item again. All of this runs while holding the dataset's monitor, so other code that
 * synchronizes on the same dataset never sees a half-copied series.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import org.jfree.data.general.SeriesChangeEvent;
import org.jfree.data.general.SeriesChangeListener;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesDataItem;
import org.jfree.data.time.TimeTableXYDataset;

import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;

/**
 * Copies the points of a changed time series into the table dataset that stacked renderers draw,
 * dropping the periods the series no longer holds. The dataset tells its plot.
 */
public class ChartSeriesChangeListener implements SeriesChangeListener
{
  private final TimeTableXYDataset dataset;
  private final WXYItemRendererChart chart;
  
  public ChartSeriesChangeListener(TimeTableXYDataset dataset, WXYItemRendererChart chart)
  {
    this.dataset = dataset;
    this.chart = chart;
  }
  
  @Override
  public void seriesChanged(SeriesChangeEvent event)
  {
    // Events from sources that are not time series are ignored.
    if (!(event.getSource() instanceof TimeSeries))
    {
      return;
    }
    TimeSeries ts = (TimeSeries) event.getSource();
    synchronized (dataset)
    {
      // The walk runs from the last index down, because a removal may shrink the dataset and would
      // shift the indexes still to be visited.
      for (int i = dataset.getItemCount() - 1; i >= 0; i--)
      {
        org.jfree.data.time.TimePeriod period = dataset.getTimePeriod(i);
        if (period instanceof org.jfree.data.time.RegularTimePeriod && ts.getDataItem((org.jfree.data.time.RegularTimePeriod) period) == null)
        {
          // Removals pass false, so they send no event of their own; listeners hear of the change
          // through the adds below.
          dataset.remove(period, ts.getKey(), false);
        }
      }
      for (Object o : ts.getItems())
      {
        TimeSeriesDataItem item = (TimeSeriesDataItem) o;
        // Adding a period the dataset already holds replaces that series' value there, so
        // unchanged points are rewritten rather than doubled.
        dataset.add(item.getPeriod(), item.getValue(), ts.getKey(), true);
      }
    }
  }
}

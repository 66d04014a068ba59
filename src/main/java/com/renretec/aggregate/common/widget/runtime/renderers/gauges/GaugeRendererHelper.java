/*
 * Builds the Swing panel for a simple dial gauge with JFreeChart and holds the logger shared by
 * the gauge renderers. createSimpleGaugeRender starts a new DialPlot with the gauge's view. It
 * then adds clones of the gauge's background, frame, cap, scales, pointers, indicators,
 * annotations and ranges. Finally it attaches the gauge's datasets and wraps the plot in a
 * transparent chart and panel.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.SimpleGaugeView;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;

import java.awt.Color;
import java.util.Iterator;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialFrame;
import org.jfree.chart.plot.dial.DialLayer;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialScale;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.ValueDataset;

public class GaugeRendererHelper
{
  private static final String LOG = "ag.widgets.gauges";
  
  public static final Logger LOGGER = Logger.getLogger(LOG);
  

  public static JPanel createSimpleGaugeRender(WSimpleGauge gauge)
  {
    try
    {
      DialPlot plot = new DialPlot();
      SimpleGaugeView view = gauge.getView();
      plot.setView(view.getX(), view.getY(), view.getWidth(), view.getHeight());

      // Each part is added as a clone of the gauge's object rather than the object itself.
      plot.setBackground((DialBackground) gauge.getGaugeBackground().clone());
      plot.setDialFrame((DialFrame) gauge.getFrameInternal().clone());
      plot.setCap((DialCap) gauge.getCap().clone());

      int index = 0;
      // Scales get indices 0, 1, 2… in key iteration order, and each dataset key is mapped to its
      // scale's index. For example, keys 0 and 2 give scales 0 and 1, with dataset 2 mapped to
      // scale 1.
      for (Integer dataset : gauge.getScales().keySet())
      {
        plot.addScale(index, (DialScale) ((StandardDialScale) gauge.getScales().get(dataset)).clone());
        plot.mapDatasetToScale(dataset, index);
        index++;
      } 

      for (Iterator p = gauge.getNormalPointers().iterator(); p.hasNext();)
      {
        DialPointer.Pointer pointer = (DialPointer.Pointer) p.next();
        plot.addPointer((DialPointer) pointer.clone());
      }

      for (Iterator p = gauge.getPinPointers().iterator(); p.hasNext();)
      {
        DialPointer.Pin pointer = (DialPointer.Pin) p.next();
        plot.addPointer((DialPointer) pointer.clone());
      }

      for (DialValueIndicator i : gauge.getIndicators())
      {
        plot.addLayer((DialValueIndicator) i.clone());
      }
      
      for (DialTextAnnotation a : gauge.getAnnotations())
      {       
        plot.addLayer((DialLayer) a.clone());
      }

      for (StandardDialRange r : gauge.getRanges())
      {       
        plot.addLayer((DialLayer) r.clone());
      }
      
      // Datasets are set by list position and are not cloned, so the plot shares the dataset
      // objects held by the gauge.
      for (int i = 0; i < gauge.getDatasets().size(); i++)
      {
        plot.setDataset(i, (ValueDataset) gauge.getDatasets().get(i));
      }
      
      JFreeChart chart = new JFreeChart(plot);
      // Alpha 0 on the chart and panel backgrounds, together with the non-opaque panel, lets
      // whatever lies behind the gauge show through.
      chart.setBackgroundPaint(new Color(0, 0, 0, 0));
      chart.setBorderVisible(false);
      
      ChartPanel cp = new ChartPanel(chart);
      cp.setBackground(new Color(0, 0, 0, 0));
      cp.setOpaque(false);
      // With a 200×200 minimum draw size, a smaller panel draws the chart at 200×200 and scales it
      // down.
      cp.setMinimumDrawHeight(200);
      cp.setMinimumDrawWidth(200);
      
      return cp;
    }
    catch (CloneNotSupportedException ex)
    {
      // A failed clone becomes an unchecked IllegalStateException.
      throw new IllegalStateException(ex);
    }
  }

  
}

/*
 * Builds a pie dataset from the source rows. For each row in order, and for each bindings record,
 * it evaluates the series expression as the slice key and the value expression as its number, then
 * adds that number to any slice already present. Pairs where either result is null are skipped. An
 * evaluation error stops the build and is reported as an exception event, but the slices built so
 * far are still returned.
 */
package com.renretec.aggregate.common.widget.chart;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Context of a pie chart. The dataset sums the values of source records of the same series, in
 * the order the series first appear.
 */
public class WPieChartContext extends WBaseChartContext<WComponentContext, WPieChart>
{
  public static final TableFormat VFT_CIRCULAR = new TableFormat(1, 1, "<circular><B><A=1><D=" + Res.get().getString("chCircular") + ">");
  public static final TableFormat VFT_LABEL_FORMAT = new TableFormat(1, 1, "<labelFormat><S><D=" + Res.get().getString("chLabelFormat") + ">");
  
  public WPieChartContext(WPieChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public void addRendererProperties()
  {
    // Both names are readable on WPieChart, so addRendererSetting turns them into ordinary
    // component variables rather than stored renderer settings.
    addRendererPD("circular", Res.get().getString("chCircular"), VFT_CIRCULAR);
    addRendererPD("labelFormat", Res.get().getString("chLabelFormat"), VFT_LABEL_FORMAT);
  }
  
  @Override
  public PieDataset buildDataset(ExpressionsList expressionsList)
  {
    DefaultPieDataset dataset = new DefaultPieDataset();
    try
    {
      DataTable sourceData = getComponent().getSourceData();
      Evaluator evaluator = new Evaluator(sourceData);
      for (int i = 0; i < sourceData.getRecordCount(); i++)
      {
        // Points the evaluator at record i, so the expressions below resolve against that row.
        evaluator.getDefaultResolver().setDefaultRow(i);
        for (TargetToExpression tte : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(tte.get("series"));
          Number value = evaluator.evaluateToNumber(tte.get("value"));
          if (key == null || value == null)
          {
            continue;
          }
          double sum = value.doubleValue();
          // getIndex is negative for a new key, so the first value starts the slice; e.g. rows
          // (A,2), (B,1), (A,3) give A=5 and B=1, with A first.
          if (dataset.getIndex(key) >= 0)
          {
            sum += dataset.getValue(key).doubleValue();
          }
          dataset.setValue(key, sum);
        }
      }
    }
    catch (AggreGateException ex)
    {
      // Exits both loops, so rows after the failing one are not added.
      fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + ex.getMessage(), ex);
    }
    return dataset;
  }
}

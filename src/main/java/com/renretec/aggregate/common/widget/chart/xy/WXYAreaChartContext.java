/*
 * Holds the editable properties of an XY area chart widget and builds its chart data. Static
 * single-field table formats describe each renderer option, and the static block fills the
 * renderer-type and area-mode choices. It also binds each option's enabled state to an expression
 * on the chosen renderer type, so only options that apply to that renderer can be edited.
 * addRendererProperties registers these formats as properties. buildDataset evaluates the series,
 * x and y expressions for every source row and packs the series into a dataset whose class depends
 * on the component's current renderer.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.util.LinkedHashMap;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.data.general.SeriesException;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class WXYAreaChartContext extends WXYItemRendererContext
{
  /**
   * Each of these formats has one record and one field; the field name in angle brackets matches
   * the property name given to addAreaPD below and the "$#enabled" binding targets in the static
   * block, so renaming one requires renaming all three.
   */
  public static final TableFormat VFT_OUTLINE = new TableFormat(1, 1, "<outline><B>");
  public static final TableFormat VFT_ROUND_X_COORDINATES = new TableFormat(1, 1, "<roundXCoordinates><B>");
  public static final TableFormat VFT_PLOT_AREA = new TableFormat(1, 1, "<plotArea><B>");
  public static final TableFormat VFT_SHAPES_VISIBLE = new TableFormat(1, 1, "<shapesVisible><B>");
  public static final TableFormat VFT_SHAPES_FILLED = new TableFormat(1, 1, "<shapesFilled><B>");

  public static final TableFormat VFT_RANGE_BASE = new TableFormat(1, 1, "<rangeBase><F>");
  /**
   * This format and VFT_RENDERER_TYPE start without fields; their integer selection fields are
   * added in the static block.
   */
  public static final TableFormat VFT_XY_AREA_RENDERER_MODE = new TableFormat(1, 1);

  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);

  static
  {
    // The rendererType field offers the four WXYAreaChart renderer constants, each with a
    // localized label.
    FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
    ff.addSelectionValue(WXYAreaChart.RENDERER_AREA, Res.get().getString("chAreaRenderer"));
    ff.addSelectionValue(WXYAreaChart.RENDERER_STACKED, Res.get().getString("chStackedRenderer"));
    ff.addSelectionValue(WXYAreaChart.RENDERER_STEP, Res.get().getString("chStepRenderer"));
    ff.addSelectionValue(WXYAreaChart.RENDERER_DIFFERENCE, Res.get().getString("chDifferenceRenderer"));
    VFT_RENDERER_TYPE.addField(ff);

    // Each fragment is true only when rendererType equals one renderer constant; the bindings
    // below join fragments with "||" to enable a property for several renderers.
    final String stepRenderer = "{rendererType} == " + WXYAreaChart.RENDERER_STEP;
    final String differenceRenderer =  "{rendererType} == " + WXYAreaChart.RENDERER_DIFFERENCE;
    final String areaRenderer = "{rendererType} == " + WXYAreaChart.RENDERER_AREA;
    final String stackedRenderer = "{rendererType} == " + WXYAreaChart.RENDERER_STACKED;

    // A binding target of the form "<property>$#enabled" ties that property's enabled flag to the
    // expression; for example, roundXCoordinates is editable only for the stacked or difference
    // renderer.
    VFT_RENDERER_TYPE.addBinding("XYAreaRendererMode$#enabled", areaRenderer);
    VFT_RENDERER_TYPE.addBinding("roundXCoordinates$#enabled", stackedRenderer + " || " + differenceRenderer);

    // Outline applies to the plain area and step renderers, while plotArea, rangeBase and
    // shapesFilled apply to the step renderer alone.
    VFT_RENDERER_TYPE.addBinding("outline$#enabled", "(" + areaRenderer +") || (" + stepRenderer + ")");
    VFT_RENDERER_TYPE.addBinding("plotArea$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding("rangeBase$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding("shapesFilled$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding("shapesVisible$#enabled", stepRenderer + " || " + differenceRenderer);

    // The positive and negative paints are enabled only for the difference renderer.
    VFT_RENDERER_TYPE.addBinding("positivePaint$#enabled", differenceRenderer);
    VFT_RENDERER_TYPE.addBinding("negativePaint$#enabled", differenceRenderer);


    // The area renderer mode is stored as one of the integers 1 to 5, each shown with a localized
    // label.
    ff = FieldFormat.create("XYAreaRendererMode", 'I');
    ff.addSelectionValue(1, Res.get().getString("chShapes"));
    ff.addSelectionValue(2, Res.get().getString("chLines"));
    ff.addSelectionValue(3, Res.get().getString("chShapesAndLines"));
    ff.addSelectionValue(4, Res.get().getString("chArea"));
    ff.addSelectionValue(5, Res.get().getString("chAreaAndShape"));
    VFT_XY_AREA_RENDERER_MODE.addField(ff);
  }

  /**
   * This method is static so that another XY item renderer context can build its dataset through
   * it by passing itself as the context.
   */
  public static XYDataset buildDataset(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYSeries> series = evaluateSeries(context, expressionsList);
    if (series == null)
      return null;

    XYDataset dataset;
    AbstractXYItemRenderer renderer = context.getComponent().getRenderer();

    // The stacked renderer gets a DefaultTableXYDataset, in which series share x values; the
    // series built by evaluateSeries disallow duplicate x values, which that dataset requires of
    // every added series.
    if (renderer instanceof StackedXYAreaRenderer2)
    {
      DefaultTableXYDataset tableXYDataset = new DefaultTableXYDataset();
      for (XYSeries xySeries : series.values())
        tableXYDataset.addSeries(xySeries);
      dataset = tableXYDataset;
    }
    else
    {
      // Any other renderer gets a DefaultXYDataset that takes each series as a two-row array, with
      // x values in row 0 and y values in row 1. Series keep the order in which their keys first
      // appeared.
      DefaultXYDataset xyDataset = new DefaultXYDataset();

      for (XYSeries xySeries : series.values())
        xyDataset.addSeries(xySeries.getKey(), xySeries.toArray());

      dataset = xyDataset;
    }

    return dataset;
  }

  /**
   * Loops over rows, and for each row over the expression entries. The series key picks or creates
   * an XYSeries that uses the component's autoSort flag and rejects duplicate x values. For
   * example, if two rows give series "A" with x 1, the second add throws SeriesException; that
   * point is logged and dropped. An AggreGateException from any evaluation stops the loop, fires
   * an exception event and returns the points collected so far.
   */
  private static LinkedHashMap<Comparable, XYSeries> evaluateSeries(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYSeries> series = null;
    try
    {
      series = new LinkedHashMap<Comparable, XYSeries>();
      DataTable sourceData = context.getComponent().getSourceData();
      Evaluator evaluator = new Evaluator(sourceData);

      for (int i = 0; i < sourceData.getRecordCount(); i++)
      {
        // The default row has to be set before the entries are evaluated, so that field references
        // in the expressions read the current row.
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          Number x = evaluator.evaluateToNumber(targetToExpression.get("x"));
          Number y = evaluator.evaluateToNumber(targetToExpression.get("y"));

          // Entries that evaluate to the same key add their points to one shared series.
          if (series.get(key) == null)
            series.put(key, new XYSeries(key, context.getComponent().isAutoSort(), false));

          try
          {
            series.get(key).add(x, y);
          }
          catch (SeriesException se)
          {
            // The message includes the rejected x value; the other points in the series are kept.
            Log.EXPRESSIONS.warn(se.getMessage() + " (" + x + ")");
          }
        }
      }
    }
    catch (AggreGateException e)
    {
      context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    return series;
  }

  public WXYAreaChartContext(WXYAreaChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void addDataSourceProperties()
  {
    // Adds this chart's data-source properties first, then the inherited ones, then autoSort,
    // which evaluateSeries reads through isAutoSort when it creates each series.
    addDataSourceProperties(this);
    super.addDataSourceProperties();
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }

  @Override
  public void addRendererProperties()
  {
    // rendererType is registered before the inherited and area properties, because their
    // "$#enabled" bindings are expressions on its value.
    addRendererPD("rendererType", Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    super.addRendererProperties();
    addAreaPD("outline", Res.get().getString("chOutline"), VFT_OUTLINE);
    addAreaPD("XYAreaRendererMode", Res.get().getString("chXYAreaRendererMode"), VFT_XY_AREA_RENDERER_MODE);
    addAreaPD("roundXCoordinates", Res.get().getString("chRoundXCoordinates"), VFT_ROUND_X_COORDINATES);
    addAreaPD("plotArea", Res.get().getString("chPlotArea"), VFT_PLOT_AREA);
    addAreaPD("shapesVisible", Res.get().getString("chShapesVisible"), VFT_SHAPES_VISIBLE);
    addAreaPD("shapesFilled", Res.get().getString("chShapesFilled"), VFT_SHAPES_FILLED);
    addAreaPD("rangeBase", Res.get().getString("chRangeBase"), VFT_RANGE_BASE);
    addAreaPD("positivePaint", Res.get().getString("chPositivePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addAreaPD("negativePaint", Res.get().getString("chNegativePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    // The inherited baseLegendShape variable is switched to the shape format and given a shape
    // help page.
    VariableDefinition vdLegendShape = getVariableDefinition("baseLegendShape");
    vdLegendShape.setFormat(FCShape.FORMAT);
    vdLegendShape.setHelpId("ls_widgets_shape");
  }

  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // The instance override delegates to the static builder, passing this context.
    return buildDataset(this, expressionsList);
  }
}

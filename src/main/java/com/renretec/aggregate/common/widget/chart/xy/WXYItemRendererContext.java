/*
 * Context of an XY item renderer chart. The static block builds the shared formats: a source
 * selection whose bindings enable only the series table that matches the source, the series table,
 * and a time unit selection using the ChartHelper codes. The series variables keep no table of
 * their own. Their getter builds a table from the component's series list, and their setter builds
 * a new list from a table and hands it to the component. Subclasses supply buildDataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.XYDataset;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.EntitySeries;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Context of an XY item renderer chart: the chart variables plus the dynamic data source (source
 * kind, variable and event series, time range) and the renderer settings every item renderer has.
 * Variable and event series are tables with one series per record; a binding may write one field
 * of one series, e.g. "form/chart:variableSeries$context[1]".
 */
public abstract class WXYItemRendererContext<T extends WXYItemRendererChart> extends WBaseChartContext<WComponentContext, T>
{
  public static final String V_SOURCE = "source";
  public static final String V_VARIABLE_SERIES = "variableSeries";
  public static final String V_EVENT_SERIES = "eventSeries";
  
  public static final TableFormat VFT_SOURCE = new TableFormat(1, 1);
  public static final TableFormat VFT_SERIES = new TableFormat();
  public static final TableFormat VFT_AUTO_SORT = new TableFormat(1, 1, "<autoSort><B><A=1><D=" + Res.get().getString("chAutoSort") + ">");
  public static final TableFormat VFT_INCLUDE_REALTIME = new TableFormat(1, 1, "<includeRealtime><B><A=1><D=" + Res.get().getString("chIncludeRealtime") + ">");
  public static final TableFormat VFT_ENABLE_TIME_RANGE = new TableFormat(1, 1, "<enableTimeRange><B><D=" + Res.get().getString("chEnableTimeRange") + ">");
  public static final TableFormat VFT_TIME_RANGE = new TableFormat(1, 1, "<timeRange><L><D=" + Res.get().getString("chTimeRange") + "><E=period>");
  public static final TableFormat VFT_TIME_UNIT = new TableFormat(1, 1);
  public static final TableFormat VFT_DOMAIN_AXIS_LABEL = new TableFormat(1, 1, "<domainAxisLabel><S><F=N><D=" + Res.get().getString("chDomainAxisLabel") + ">");
  public static final TableFormat VFT_RANGE_AXIS_LABEL = new TableFormat(1, 1, "<rangeAxisLabel><S><F=N><D=" + Res.get().getString("chRangeAxisLabel") + ">");
  public static final TableFormat VFT_BASE_SERIES_VISIBLE = new TableFormat(1, 1, "<baseSeriesVisible><B><A=1><D=" + Res.get().getString("chSeriesVisible") + ">");
  
  static
  {
    FieldFormat ff = FieldFormat.create("<" + V_SOURCE + "><I><A=" + WXYItemRendererChart.SOURCE_BINDINGS + "><D=" + Res.get().getString("chSource") + ">");
    ff.addSelectionValue(WXYItemRendererChart.SOURCE_EVENTS, Cres.get().getString("events"));
    ff.addSelectionValue(WXYItemRendererChart.SOURCE_VARIABLES, Res.get().getString("chVariables"));
    ff.addSelectionValue(WXYItemRendererChart.SOURCE_BINDINGS, Res.get().getString("chChartBindings"));
    VFT_SOURCE.addField(ff);
    // Only the series table matching the source is enabled: variable series for SOURCE_VARIABLES
    // and event series for SOURCE_EVENTS; under SOURCE_BINDINGS both stay disabled.
    VFT_SOURCE.addBinding(V_VARIABLE_SERIES + "$#enabled", "{" + V_SOURCE + "} == " + WXYItemRendererChart.SOURCE_VARIABLES);
    VFT_SOURCE.addBinding(V_EVENT_SERIES + "$#enabled", "{" + V_SOURCE + "} == " + WXYItemRendererChart.SOURCE_EVENTS);
    
    // The getter in addSeriesDefinition fills records by position in this field order, so the two
    // must change together.
    VFT_SERIES.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    VFT_SERIES.addField("<context><S><F=N><D=" + Cres.get().getString("context") + "><E=context>");
    VFT_SERIES.addField("<entity><S><F=N><D=" + Res.get().getString("chEntity") + ">");
    VFT_SERIES.addField("<expression><S><F=N><D=" + Cres.get().getString("expression") + "><E=expression>");
    VFT_SERIES.addField("<dateExpression><S><F=N><D=" + Res.get().getString("chDateExpression") + "><E=expression>");
    VFT_SERIES.addField("<aggregation><I><D=" + Res.get().getString("chAggregation") + ">");
    VFT_SERIES.addField("<propagate><B><D=" + Res.get().getString("chPropagate") + ">");
    VFT_SERIES.addField("<type><I><D=" + Cres.get().getString("type") + ">");
    
    ff = FieldFormat.create("<timeUnit><I><A=1><D=" + Res.get().getString("chTimeUnit") + ">");
    // These codes are the cases of ChartHelper.getRegularTimePeriod, from 0 for millisecond to 8
    // for year.
    ff.addSelectionValue(0, Res.get().getString("chMillisecond"));
    ff.addSelectionValue(1, Res.get().getString("chSecond"));
    ff.addSelectionValue(2, Res.get().getString("chMinute"));
    ff.addSelectionValue(3, Res.get().getString("chHour"));
    ff.addSelectionValue(4, Res.get().getString("chDay"));
    ff.addSelectionValue(5, Res.get().getString("chWeek"));
    ff.addSelectionValue(6, Res.get().getString("chMonth"));
    ff.addSelectionValue(7, Res.get().getString("chQuarter"));
    ff.addSelectionValue(8, Res.get().getString("chYear"));
    VFT_TIME_UNIT.addField(ff);
  }
  
  public WXYItemRendererContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  /**
   * Declared here so that the component's class is known through raw references to this context.
   */
  @Override
  public T getComponent()
  {
    return super.getComponent();
  }
  
  @Override
  protected void addDataSourceProperties()
  {
    addDataPD(V_SOURCE, Res.get().getString("chSource"), VFT_SOURCE);
    addSeriesDefinition(V_VARIABLE_SERIES, Res.get().getString("chVariableSeries"), true);
    addSeriesDefinition(V_EVENT_SERIES, Res.get().getString("chEventSeries"), false);
    addDataPD("includeRealtime", Res.get().getString("chIncludeRealtime"), VFT_INCLUDE_REALTIME);
    // The includeHistory format is built inline on each call instead of being a shared constant.
    addDataPD("includeHistory", Res.get().getString("chIncludeHistory"), new TableFormat(1, 1, "<includeHistory><B><A=1><D=" + Res.get().getString("chIncludeHistory") + ">"));
    addDataPD("enableTimeRange", Res.get().getString("chEnableTimeRange"), VFT_ENABLE_TIME_RANGE);
    addDataPD("timeRange", Res.get().getString("chTimeRange"), VFT_TIME_RANGE);
    addDataPD("timeUnit", Res.get().getString("chTimeUnit"), VFT_TIME_UNIT);
  }
  
  @Override
  public void addRendererProperties()
  {
    addChartPD("domainAxisLabel", Res.get().getString("chDomainAxisLabel"), VFT_DOMAIN_AXIS_LABEL);
    addChartPD("rangeAxisLabel", Res.get().getString("chRangeAxisLabel"), VFT_RANGE_AXIS_LABEL);
    addRendererPD("baseSeriesVisible", Res.get().getString("chSeriesVisible"), VFT_BASE_SERIES_VISIBLE);
    // The base paint is edited as an FCPaint record and the legend shape as an FCShape record,
    // each with its own help page.
    addRendererPD("basePaint", Res.get().getString("chBasePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addRendererPD("baseLegendShape", Res.get().getString("chLegendShape"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
  }
  
  @Override
  protected Object getRendererObject()
  {
    // The renderer properties read and write the component's cached renderer; getRenderer creates
    // it when it is missing.
    return getComponent().getRenderer();
  }
  
  @Override
  public abstract XYDataset buildDataset(ExpressionsList expressionsList);
  
  private void addSeriesDefinition(final String name, String description, final boolean variables)
  {
    VariableDefinition vd = new VariableDefinition(name, VFT_SERIES, true, true, description, GROUP_DATA);
    vd.setGetter((con, def, caller, request) -> {
      DataTable res = new DataTable(VFT_SERIES);
      // The component getters return copies, so the table is a snapshot of the series at the
      // moment of reading.
      List<? extends EntitySeries> list = variables ? getComponent().getVariableSeries() : getComponent().getEventSeries();
      for (EntitySeries es : list)
      {
        // Values are added by position and must follow the VFT_SERIES field order: name, context,
        // entity, expression, dateExpression, aggregation, propagate, type.
        res.addRecord().addString(es.getName()).addString(es.getContext()).addString(es.getEntity()).addString(es.getExpression()).addString(es.getDateExpression()).addInt(es.getAggregation())
            .addBoolean(es.isPropagate()).addInt(es.getType());
      }
      return res;
    });
    vd.setSetter((con, def, caller, request, value) -> {
      List<VariableSeries> vs = new ArrayList<VariableSeries>();
      List<EntitySeries> es = new ArrayList<EntitySeries>();
      for (DataRecord rec : value)
      {
        // A null aggregation or type becomes 0 and a null propagate becomes false, so a partly
        // filled row still makes a series.
        Integer aggregation = rec.getInt("aggregation");
        Integer type = rec.getInt("type");
        Boolean propagate = rec.getBoolean("propagate");
        // Variable rows become VariableSeries, so the cast below holds; event rows become plain
        // EntitySeries.
        EntitySeries series = variables
            ? new VariableSeries(rec.getString("name"), rec.getString("context"), rec.getString("entity"), rec.getString("expression"), aggregation != null ? aggregation : 0,
                propagate != null && propagate, type != null ? type : 0)
            : new EntitySeries(rec.getString("name"), rec.getString("context"), rec.getString("entity"), rec.getString("expression"), aggregation != null ? aggregation : 0,
                propagate != null && propagate, type != null ? type : 0);
        // The date expression is not a constructor argument, so it is set afterwards.
        series.setDateExpression(rec.getString("dateExpression"));
        if (variables)
        {
          vs.add((VariableSeries) series);
        }
        else
        {
          es.add(series);
        }
      }
      // The whole list is replaced in one step, firing one change event on the component; a table
      // with no rows clears the series.
      if (variables)
      {
        getComponent().setVariableSeries(vs);
      }
      else
      {
        getComponent().setEventSeries(es);
      }
      return true;
    });
    addVariableDefinition(vd);
  }
}

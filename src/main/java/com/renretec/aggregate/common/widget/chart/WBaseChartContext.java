/*
 * Builds a chart's context variables and reads and writes them. createVariableDefinitions adds the
 * component variables, then the chart settings, then the data-source and renderer variables
 * through overridable hooks. A renderer setting becomes a plain component variable when the
 * component has that property. Otherwise its getter reads the stored setting first and falls back
 * to the live renderer object, and its setter writes to both. bindingsExpressionList turns the
 * bindings table into the expression list that the subclass's buildDataset evaluates against the
 * source data.
 */
package com.renretec.aggregate.common.widget.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.jfree.data.general.Dataset;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

/**
 * Base of the chart contexts. Besides the component variables it has the chart settings (title,
 * legend, tooltips, background), the data source (source data and chart bindings) and the renderer
 * settings. A renderer setting is a property of the component when the component has it, else a
 * property of the chart's renderer or plot (getRendererObject), stored with the component so that
 * it is saved and applied again.
 */
public abstract class WBaseChartContext<C extends Context, T extends WBaseChart> extends WAbstractContext<C, T>
{
  public static final String GROUP_CHART = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("chChart"));
  public static final String GROUP_DATA = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("chData"));
  public static final String GROUP_RENDERER = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("chRenderer"));
  /**
   * Groups nest under the default group, with GROUP_AREA placed inside GROUP_RENDERER.
   */
  public static final String GROUP_AREA = ContextUtils.createGroup(GROUP_RENDERER, Res.get().getString("chArea"));
  
  public static final TableFormat VFT_TITLE = new TableFormat(1, 1, "<title><S><F=N><D=" + Res.get().getString("chTitle") + ">");
  public static final TableFormat VFT_LEGEND = new TableFormat(1, 1, "<legend><B><A=1><D=" + Res.get().getString("chLegend") + ">");
  public static final TableFormat VFT_TOOLTIPS = new TableFormat(1, 1, "<tooltips><B><A=1><D=" + Res.get().getString("chTooltips") + ">");
  
  public WBaseChartContext(T component, WidgetTemplate widget)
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
  public String getDefaultPropertyName()
  {
    return WBaseChart.P_SOURCE_DATA;
  }
  
  /**
   * Fills the source data with real data: the value of the expression of each widget binding that
   * writes this chart's source data, evaluated now (the editor uses it to preview a chart).
   */
  public void loadRealData(com.renretec.aggregate.common.expression.Evaluator evaluator) throws com.renretec.aggregate.common.AggreGateException
  {
    // Without a widget there are no bindings to read, so the source data is left as it is.
    if (getWidget() == null)
    {
      return;
    }
    // Only bindings aimed at this component's sourceData are used; if there are several, each
    // table replaces the one before, so the last one wins.
    for (com.renretec.aggregate.common.binding.ExtendedBinding eb : com.renretec.aggregate.common.widget.WBindingUtils.getBindingsRelatedToEntity(getWidget().getBindings(), getComponent().getName(),
        WBaseChart.P_SOURCE_DATA))
    {
      Object value = evaluator.evaluate(eb.getBinding().getExpression());
      // Results that are not tables, null included, are ignored and leave the source data
      // unchanged.
      if (value instanceof DataTable)
      {
        getComponent().setSourceData((DataTable) value);
      }
    }
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // The superclass's variables are added first; the last two calls are hooks that subclasses
    // override to add their own data and renderer variables.
    super.createVariableDefinitions();
    addChartPD("title", Res.get().getString("chTitle"), VFT_TITLE);
    addChartPD("legend", Res.get().getString("chLegend"), VFT_LEGEND);
    addChartPD("tooltips", Res.get().getString("chTooltips"), VFT_TOOLTIPS);
    addChartPD("backgroundPaint", Res.get().getString("chBackgroundPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addDataSourceProperties();
    addRendererProperties();
  }
  
  /**
   * Adds the data source variables: the common ones (addDataSourceProperties(WBaseChartContext)).
   */
  protected void addDataSourceProperties()
  {
    // Delegates to the static form so other contexts can add the same variables.
    addDataSourceProperties(this);
  }
  
  /**
   * Adds the variables every chart reads its data from: "sourceData" (the table itself) and
   * "chartBindings" (one record of the chart's bindings format).
   */
  public static void addDataSourceProperties(WBaseChartContext context)
  {
    context.addDataPD(WBaseChart.P_SOURCE_DATA, Res.get().getString("chSourceData"), null);
    // chartBindings takes the component's own bindings format, so its fields match the keys
    // buildDataset reads, e.g. series and value for a pie chart.
    context.addDataPD(WBaseChart.P_CHART_BINDINGS, Res.get().getString("chChartBindings"), context.getComponent().getChartBindingsFormat());
  }
  
  /**
   * Adds the renderer variables; the base has none.
   */
  public void addRendererProperties()
  {
  }
  
  /**
   * The dataset of the chart built from its source data and the bindings' expressions.
   */
  public abstract Dataset buildDataset(ExpressionsList expressionsList);
  
  /**
   * The object renderer settings apply to when the component has no such property: the chart's
   * renderer or plot, or null when there is none yet.
   */
  protected Object getRendererObject()
  {
    // Only the plot in the base class; subclasses can return the renderer instead.
    return getComponent().getPlot();
  }
  
  protected VariableDefinition addChartPD(String name, String description, TableFormat format)
  {
    return addComponentPropertyDefinition(name, description, format, GROUP_CHART);
  }
  
  protected VariableDefinition addDataPD(String name, String description, TableFormat format)
  {
    return addComponentPropertyDefinition(name, description, format, GROUP_DATA);
  }
  
  protected VariableDefinition addRendererPD(String name, String description, TableFormat format)
  {
    return addRendererSetting(name, description, format, GROUP_RENDERER);
  }
  
  protected VariableDefinition addAreaPD(String name, String description, TableFormat format)
  {
    return addRendererSetting(name, description, format, GROUP_AREA);
  }
  
  private VariableDefinition addRendererSetting(final String name, String description, TableFormat format, String group)
  {
    // A property the component itself exposes becomes an ordinary component variable, and the
    // stored-setting path below is not used for it.
    if (PropertyUtils.isReadable(getComponent(), name))
    {
      return addComponentPropertyDefinition(name, description, format, group);
    }
    
    VariableDefinition vd = new VariableDefinition(name, format, true, true, description, group);
    vd.setGetter((con, def, caller, request) -> {
      // A stored setting wins over the live object, so a value set before the chart exists, or one
      // restored from saving, is what reads back.
      DataTable stored = getComponent().getRendererSettings().get(name);
      if (stored != null)
      {
        return stored;
      }
      Object target = getRendererObject();
      if (target == null || !PropertyUtils.isReadable(target, name))
      {
        // With nothing to read from, an empty table of the variable's format is returned, or null
        // when the definition has no format.
        return def.getFormat() != null ? new DataTable(def.getFormat(), true) : null;
      }
      try
      {
        return readComponentProperty(target, name, def.getFormat());
      }
      catch (Exception ex)
      {
        // Reflection failures reach the caller as a ContextException.
        throw new ContextException(ex.getMessage(), ex);
      }
    });
    vd.setSetter((con, def, caller, request, value) -> {
      Object target = getRendererObject();
      // If no chart exists yet or the target lacks the property, the live write is skipped but the
      // value is still stored below for applyRendererSettings.
      if (target != null && PropertyUtils.isWriteable(target, name))
      {
        try
        {
          writeComponentProperty(target, name, def.getFormat(), value);
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
      // Stored even after a successful live write, so the setting outlives the built chart; this
      // call also fires the property change.
      getComponent().putRendererSetting(name, value);
      // Reports success whenever it is reached; only a failed live write stops earlier, by
      // throwing.
      return true;
    });
    addVariableDefinition(vd);
    return vd;
  }
  
  /**
   * Expressions of the chart bindings: one map per bindings record, from field name to expression.
   */
  public static ExpressionsList bindingsExpressionList(DataTable chartBindings)
  {
    ExpressionsList res = new ExpressionsList();
    // A null table gives an empty list, so buildDataset evaluates nothing and the dataset stays
    // empty.
    if (chartBindings == null)
    {
      return res;
    }
    for (DataRecord rec : chartBindings)
    {
      TargetToExpression tte = new TargetToExpression();
      for (FieldFormat ff : rec.getFormat())
      {
        Object value = rec.getValue(ff.getName());
        // A null cell becomes an empty expression instead of being skipped, so every field name is
        // present in each map.
        tte.put(ff.getName(), new Expression(value != null ? value.toString() : ""));
      }
      res.add(tte);
    }
    return res;
  }
  
  /**
   * Expressions of one chart bindings record by target (field) name.
   */
  public static class TargetToExpression extends LinkedHashMap<String, Expression>
  {
  }
  
  /**
   * Holds one entry per bindings record, in record order; buildDataset evaluates every entry
   * against each source row.
   */
  public static class ExpressionsList extends ArrayList<TargetToExpression>
  {
  }
}

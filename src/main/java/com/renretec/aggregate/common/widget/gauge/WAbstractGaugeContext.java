/*
 * Publishes a gauge's settings as context variables in their own group and records each published
 * name, in order, for gaugeVariables. Plain settings go through addGaugePD, which builds a
 * one-field format and a component property definition. Enum settings go through addEnumPD, which
 * builds a selection field of constant names plus a getter and setter that reach the component's
 * bean property by reflection. All registration happens inside createVariableDefinitions, so the
 * name list is created lazily.
 */
package com.renretec.aggregate.common.widget.gauge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import eu.hansolo.steelseries.tools.BackgroundColor;
import eu.hansolo.steelseries.tools.FrameDesign;
import eu.hansolo.steelseries.tools.NumberFormat;

/**
 * Context of a gauge: the component variables plus the gauge's own (gaugeVariables(), which the
 * runtime copies to the library gauge by name). Enumerated settings show as their constant names.
 */
public class WAbstractGaugeContext extends WAbstractContext<WComponentContext, WAbstractGauge>
{
  /**
   * One group under the default group holds every gauge variable, labelled from the resources.
   */
  public static final String GROUP_GAUGE = ContextUtils.createGroup(ContextUtils.GROUP_DEFAULT, Res.get().getString("wGauge"));
  
  // Filled while the base constructor makes the definitions, so it has no initializer
  private List<String> gaugeVariables;
  
  public WAbstractGaugeContext(WAbstractGauge component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public String getDefaultPropertyName()
  {
    return "value";
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Base definitions come first, then the gauge ones in this order, which is also the order of
    // gaugeVariables.
    super.createVariableDefinitions();
    addGaugePD("value", "<E>", "wValue");
    addGaugePD("minValue", "<E>", "wMinimum");
    addGaugePD("maxValue", "<E><A=100>", "wMaximum");
    addGaugePD("threshold", "<E>", "wThreshold");
    addGaugePD("thresholdVisible", "<B>", "wThresholdVisible");
    addGaugePD("title", "<S><F=N>", "wTitle");
    addGaugePD("unitString", "<S><F=N>", "wUnit");
    addGaugePD("ledVisible", "<B>", "wLedVisible");
    addGaugePD("lcdVisible", "<B>", "wLcdVisible");
    addGaugePD("logScale", "<B>", "wLogScale");
    addGaugePD("glowVisible", "<B>", "wGlowVisible");
    addGaugePD("glowPulsating", "<B>", "wGlowPulsating");
    addEnumPD("labelNumberFormat", NumberFormat.class, "wLabelNumberFormat");
    addEnumPD("frameDesign", FrameDesign.class, "wFrameDesign");
    addEnumPD("backgroundColor", BackgroundColor.class, "wGaugeBackground");
  }
  
  /**
   * Names of the gauge properties the runtime copies to the library gauge.
   */
  public List<String> gaugeVariables()
  {
    // Returns an empty list if nothing was registered yet; otherwise a read-only view that
    // reflects later additions.
    return gaugeVariables != null ? Collections.unmodifiableList(gaugeVariables) : Collections.<String> emptyList();
  }
  
  private void addGaugeVariable(String name)
  {
    if (gaugeVariables == null)
    {
      gaugeVariables = new ArrayList<String>();
    }
    gaugeVariables.add(name);
  }
  
  protected void addGaugePD(String name, String type, String descriptionKey)
  {
    // For example, addGaugePD("title", "<S><F=N>", "wTitle") gives the format "<title><S><F=N><D="
    // plus the localized title label plus ">".
    addComponentPropertyDefinition(name, Res.get().getString(descriptionKey), new TableFormat(1, 1, "<" + name + ">" + type + "<D=" + Res.get().getString(descriptionKey) + ">"), GROUP_GAUGE);
    addGaugeVariable(name);
  }
  
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected <E extends Enum<E>> void addEnumPD(final String name, final Class<E> enumClass, String descriptionKey)
  {
    // A string field whose selection values are the constant names, each shown as itself.
    FieldFormat ff = FieldFormat.create("<" + name + "><S><D=" + Res.get().getString(descriptionKey) + ">");
    for (E constant : enumClass.getEnumConstants())
    {
      ff.addSelectionValue(constant.name(), constant.name());
    }
    final TableFormat format = new TableFormat(1, 1);
    format.addField(ff);
    VariableDefinition vd = new VariableDefinition(name, format, true, true, Res.get().getString(descriptionKey), GROUP_GAUGE);
    vd.setGetter((con, def, caller, request) -> {
      try
      {
        // Read through the component's bean getter named after the variable, so that getter must
        // return this enum type.
        Object value = org.apache.commons.beanutils.PropertyUtils.getProperty(getComponent(), name);
        // A null property gives a null field.
        return new DataTable(format, value != null ? ((Enum) value).name() : null);
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    });
    vd.setSetter((con, def, caller, request, value) -> {
      try
      {
        // A null text stores null. A name that matches no constant makes Enum.valueOf throw, and
        // the catch turns that into a ContextException.
        String text = value.rec().getString(name);
        org.apache.commons.beanutils.PropertyUtils.setProperty(getComponent(), name, text != null ? Enum.valueOf(enumClass, text) : null);
        return true;
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    });
    addVariableDefinition(vd);
    // Recorded like the plain gauge properties, so the runtime copies enum settings by name too.
    addGaugeVariable(name);
  }
}

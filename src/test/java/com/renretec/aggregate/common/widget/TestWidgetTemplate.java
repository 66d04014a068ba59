/*
 * Tests of WidgetTemplate round trips and of component contexts. createTemplate builds a fresh
 * fixture for each test. The fixture is exported to XML and imported again, cloned, or wrapped in
 * a context whose variables read and write component properties. Placement constraints and custom
 * properties are also exposed as variables. Chart tests check that series and renderer settings
 * written through a context survive XML. They also check that a pie chart groups source rows by
 * its bound series expression.
 */
package com.renretec.aggregate.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.general.PieDataset;
import org.jfree.chart.renderer.xy.XYDifferenceRenderer;

import javax.swing.BorderFactory;
import javax.swing.border.LineBorder;

import org.junit.Test;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.chart.WPieChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChartContext;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WLabelContext;

public class TestWidgetTemplate
{
  /**
   * Builds a root panel holding absolute-layout panel1 at grid constraints (0, 1, true, true).
   * panel1 holds label1 at (10, 20, 1) and field1 at (10, 60). One binding writes field1's text
   * into label1's text, and one script is named "refresh".
   */
  private static WidgetTemplate createTemplate()
  {
    WidgetTemplate wt = new WidgetTemplate();
    wt.setDefaultContext("users.admin");
    // Both below the defaults (5 and 100): normal must be lowered before maximum
    wt.getRootPanel().setNormalConcurrentBindings(0);
    wt.getRootPanel().setMaximumConcurrentBindings(0);
    
    WPanel panel = new WPanel("panel1");
    panel.setLayout(WContainer.LAYOUT_ABSOLUTE);
    wt.getRootPanel().add(panel, new WGridConstraints(0, 1, true, true));
    
    WLabel label = new WLabel("label1");
    label.setText("Status");
    label.setBackground(Color.RED);
    label.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
    label.setFont(new Font("Dialog", Font.BOLD, 14));
    // A table with one integer field "limit" holding 42, kept as a custom property; both the round
    // trip and the context test read 42 back.
    DataTable limit = new DataTable(new TableFormat(1, 1, "<limit><I>"), true);
    limit.rec().setValue("limit", 42);
    label.setCustomProperty("limit", limit);
    panel.add(label, new WAbsoluteConstraints(10, 20, 1));
    
    WTextField field = new WTextField("field1");
    field.setEditable(false);
    field.setWidth(230);
    panel.add(field, new WAbsoluteConstraints(10, 60));
    
    // These options and their activator are compared one property at a time with the original
    // after the round trip.
    EvaluationOptions options = new EvaluationOptions(false, true);
    options.setActivator(new Reference("form/field1:text@"));
    wt.addBinding(new Binding("form/label1:text", "{form/field1:text}"), options);
    wt.addScript("refresh", "return null;");
    return wt;
  }
  
  @Test
  public void testXmlRoundTrip() throws Exception
  {
    WidgetTemplate wt = createTemplate();
    
    // Everything below is read from the imported copy, and wt is kept only for comparison.
    WidgetTemplate read = WidgetExport.importWidget(WidgetExport.exportToXML(wt));
    
    assertEquals("users.admin", read.getDefaultContext());
    List<WComponent> expected = wt.getFullComponentList();
    List<WComponent> actual = read.getFullComponentList();
    // createTemplate adds three components, yet four entries are expected, so the full list holds
    // one beyond those added. Entries are compared by index, so the export must keep their order.
    assertEquals(4, actual.size());
    for (int i = 0; i < expected.size(); i++)
    {
      assertEquals(expected.get(i).getClass(), actual.get(i).getClass());
      assertEquals(expected.get(i).getName(), actual.get(i).getName());
    }
    
    // panel1 is the root panel's first child; its layout and grid constraints must come back from
    // the XML.
    WPanel panel = (WPanel) read.getRootPanel().getChildAt(0);
    assertEquals(WContainer.LAYOUT_ABSOLUTE, panel.getLayout());
    assertEquals(new WGridConstraints(0, 1, true, true), read.getRootPanel().getChildConstraints(panel));
    
    WLabel label = (WLabel) WidgetUtils.getComponentByName(read, "label1");
    assertEquals("Status", label.getText());
    assertEquals(Color.RED, label.getBackground());
    assertEquals(Color.BLUE, ((LineBorder) label.getBorder()).getLineColor());
    assertEquals(2, ((LineBorder) label.getBorder()).getThickness());
    assertEquals(new Font("Dialog", Font.BOLD, 14), label.getFont());
    // Only the maximum, lowered to 0 in createTemplate, is checked here.
    assertEquals(0, read.getRootPanel().getMaximumConcurrentBindings());
    // The custom property comes back as a DataTable whose first record holds 42 in "limit".
    assertEquals(42, label.getCustomProperty("limit").rec().getInt("limit").intValue());
    assertEquals(new WAbsoluteConstraints(10, 20, 1), panel.getChildConstraints(label));
    
    WTextField field = (WTextField) WidgetUtils.getComponentByName(read, "field1");
    assertEquals(false, field.isEditable());
    assertEquals(230, field.getWidth());
    
    // Exactly one binding; its reference, expression, the two option flags and the activator must
    // match the original.
    assertEquals(1, read.getBindings().size());
    ExtendedBinding b = read.getBindings().get(0);
    ExtendedBinding orig = wt.getBindings().get(0);
    assertEquals(orig.getBinding().getReference(), b.getBinding().getReference());
    assertEquals(orig.getBinding().getExpression(), b.getBinding().getExpression());
    assertEquals(orig.getEvaluationOptions().isStartup(), b.getEvaluationOptions().isStartup());
    assertEquals(orig.getEvaluationOptions().isEvent(), b.getEvaluationOptions().isEvent());
    assertEquals(orig.getEvaluationOptions().getActivator(), b.getEvaluationOptions().getActivator());
    assertEquals("return null;", read.getScripts().get("refresh"));
  }
  
  @Test
  public void testContextVariablesAreComponentProperties() throws Exception
  {
    WidgetTemplate wt = createTemplate();
    WLabel label = (WLabel) WidgetUtils.getComponentByName(wt, "label1");
    // Each variable reads as a DataTable whose record has a field named like the variable, and
    // setting one writes through to the label at once.
    WLabelContext ctx = new WLabelContext(label, wt);
    
    assertEquals("Status", ctx.getVariable("text").rec().getString("text"));
    ctx.setVariable("text", "Ready");
    assertEquals("Ready", label.getText());
    
    // The placement in the absolute panel shows as xCoordinate, yCoordinate and zOrder
    ctx.setVariable("xCoordinate", 15);
    // Setting xCoordinate rewrites the label's WAbsoluteConstraints in panel1, moving x from 10 to
    // 15.
    assertEquals(15, ((WAbsoluteConstraints) WidgetUtils.getComponentParent(label, wt).getChildConstraints(label)).getX());
    
    // Custom properties are variables of their own
    assertEquals(42, ctx.getVariable("limit").rec().getInt("limit").intValue());
  }
  
  @Test
  public void testRootPanelRejectsNormalBindingsAboveMaximum() throws Exception
  {
    WRootPanel root = new WRootPanel();
    try
    {
      // On a fresh root panel, normal is set to maximum + 1. It must be rejected and left at its
      // default of 5.
      root.setNormalConcurrentBindings(root.getMaximumConcurrentBindings() + 1);
      fail();
    }
    catch (IllegalArgumentException ex)
    {
      assertEquals(5, root.getNormalConcurrentBindings());
    }
  }
  
  @Test
  public void testCloneIsDeep()
  {
    WidgetTemplate wt = createTemplate();
    // The clone must be deep. The copied label is another object, changing its text leaves the
    // original "Status", and its parent panel is a different object too.
    WidgetTemplate copy = wt.clone();
    WLabel label = (WLabel) WidgetUtils.getComponentByName(copy, "label1");
    assertNotSame(WidgetUtils.getComponentByName(wt, "label1"), label);
    label.setText("Other");
    assertEquals("Status", ((WLabel) WidgetUtils.getComponentByName(wt, "label1")).getText());
    assertTrue(WidgetUtils.getComponentParent(label, copy) != WidgetUtils.getComponentParent(WidgetUtils.getComponentByName(wt, "label1"), wt));
  }
  
  @Test(expected = ContextException.class)
  public void testConstraintVariableOfWrongLayoutIsMissing() throws Exception
  {
    WidgetTemplate wt = createTemplate();
    // label1 sits in an absolute-layout panel, so a grid variable such as "gridx" is not defined
    // for its context and getVariable throws ContextException.
    new WLabelContext((WLabel) WidgetUtils.getComponentByName(wt, "label1"), wt).getVariable("gridx");
  }
  
  @Test
  public void testChartSeriesAndRendererSettingsSurviveXml() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WXYAreaChart chart = new WXYAreaChart("chart");
    List<VariableSeries> series = new ArrayList<VariableSeries>();
    // Two series, "cpu" and "mem", both start with an empty context string.
    series.add(new VariableSeries("cpu", "", "load", "{cpu}", 2, false, 0));
    series.add(new VariableSeries("mem", "", "load", "{mem}", 2, false, 0));
    chart.setVariableSeries(series);
    chart.setSource(WXYItemRendererChart.SOURCE_VARIABLES);
    wt.getRootPanel().add(chart, new WGridConstraints(0, 0));
    
    WXYAreaChartContext ctx = new WXYAreaChartContext(chart, wt);
    // What a binding to "form/chart:variableSeries$context[1]" writes
    DataTable vs = ctx.getVariable("variableSeries");
    // Record 1 is the "mem" series. Only its context changes, so after the round trip series 0
    // still has "".
    vs.getRecord(1).setValue("context", "users.admin.devices.dev1");
    ctx.setVariable("variableSeries", vs);
    ctx.setVariable("outline", true);
    // FCPaint turns a red-to-blue GradientPaint into a record; wrap makes it the DataTable the
    // positivePaint variable takes.
    DataTable paint = new FCPaint().convertToRecord(new GradientPaint(0, 0, Color.RED, 10, 10, Color.BLUE)).wrap();
    ctx.setVariable("positivePaint", paint);
    
    WidgetTemplate read = WidgetExport.importWidget(WidgetExport.exportToXML(wt));
    WXYAreaChart readChart = (WXYAreaChart) WidgetUtils.getComponentByName(read, "chart");
    
    assertEquals("users.admin.devices.dev1", readChart.getVariableSeries().get(1).getContext());
    assertEquals("", readChart.getVariableSeries().get(0).getContext());
    assertEquals(WXYItemRendererChart.SOURCE_VARIABLES, readChart.getSource());
    // The outline flag written through the context reaches the area renderer and survives the
    // export.
    assertTrue(((XYAreaRenderer) readChart.getRenderer()).isOutline());
    
    // The difference renderer gets the stored paint when the renderer type changes to it
    readChart.setRendererType(WXYAreaChart.RENDERER_DIFFERENCE);
    GradientPaint gp = (GradientPaint) ((XYDifferenceRenderer) readChart.getRenderer()).getPositivePaint();
    // A second color of BLUE shows the gradient stored earlier, not a default paint.
    assertEquals(Color.BLUE, gp.getColor2());
  }
  
  @Test
  public void testEveryComponentTypeReadsAndWritesItsVariables() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    int row = 0;
    // Adds one component of every factory group to the root panel, each in its own grid row.
    // "root" is skipped because the template already has its root panel, and dependent containers
    // are skipped too.
    for (String key : WidgetComponentFactory.getGroups().keySet())
    {
      if (key.equals("root"))
      {
        continue;
      }
      WComponent component = WidgetComponentFactory.createWComponent(key, key + "1");
      if (component.isDependentContainer())
      {
        continue;
      }
      wt.getRootPanel().add(component, new WGridConstraints(0, row++));
    }
    
    // For every component, each writable variable is written back with the value just read; null
    // values are skipped. Any failing get or set throws and fails the test, and the exported
    // template must then import with the same component count.
    for (WComponent component : wt.getFullComponentList())
    {
      WComponentContext ctx = WidgetComponentFactory.createContext(component, wt);
      for (VariableDefinition vd : (List<VariableDefinition>) ctx.getVariableDefinitions())
      {
        DataTable value = ctx.getVariable(vd.getName());
        if (vd.isWritable() && value != null)
        {
          ctx.setVariable(vd.getName(), value);
        }
      }
    }
    
    WidgetTemplate read = WidgetExport.importWidget(WidgetExport.exportToXML(wt));
    assertEquals(wt.getFullComponentList().size(), read.getFullComponentList().size());
  }
  
  @Test
  public void testPieChartSumsValuesOfEachSeries() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WPieChart chart = new WPieChart("pie");
    wt.getRootPanel().add(chart, new WGridConstraints(0, 0));
    // Three source rows with repeated protocol "tcp": tcp 100, udp 20 and tcp 5.
    DataTable data = new DataTable(new TableFormat(0, 10, "<protocol><S>").addField("<bytes><L>"));
    data.addRecord().addString("tcp").addLong(100L);
    data.addRecord().addString("udp").addLong(20L);
    data.addRecord().addString("tcp").addLong(5L);
    chart.setSourceData(data);
    // One bindings record in the chart's own format: the series comes from "{protocol}" and the
    // value from "{bytes}".
    DataTable bindings = new DataTable(chart.getChartBindingsFormat(), true);
    bindings.rec().setValue("series", "{protocol}");
    bindings.rec().setValue("value", "{bytes}");
    chart.setChartBindings(bindings);
    
    WPieChartContext ctx = new WPieChartContext(chart, wt);
    // Values are summed per series: tcp = 100 + 5 = 105 and udp = 20, giving two items.
    PieDataset dataset = ctx.buildDataset(WBaseChartContext.bindingsExpressionList(chart.getChartBindings()));
    
    assertEquals(2, dataset.getItemCount());
    assertEquals(105.0, dataset.getValue("tcp").doubleValue(), 0.0);
    assertEquals(20.0, dataset.getValue("udp").doubleValue(), 0.0);
  }
}

/*
 * Each test plays a template on a DefaultSwingWidgetEngine whose main container is a plain JPanel
 * the test can inspect. setUp resets a virtual device first: it waits for its "int" and "table"
 * variables, sets int to 7 and fills table with alpha 5 and beta 3. play starts the engine on the
 * EDT and waits for it to show something, and tearDown stops it on the EDT. Checks poll with
 * TestUtils.wait because component and variable updates arrive asynchronously.
 */
package com.renretec.aggregate.common.widget.runtime;

import java.awt.Container;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.plot.PiePlot;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

/**
 * A widget run by the Swing engine on the server's own context tree (no display needed: it is
 * shown in a panel): bindings read server variables into components, a button's click writes one,
 * typed text reaches the component, a chart draws bound data, and a close button stops the widget.
 */
public class TestWidgetRuntime extends ServerTestCase
{
  private static final String DEVICE = "widgetRuntimeDevice";
  /**
   * Prefix of the device references in binding expressions, e.g. DEVICE_PATH + ":int$int".
   */
  private static final String DEVICE_PATH = "users.admin.devices." + DEVICE;
  
  private Context device;
  private DefaultSwingWidgetEngine engine;
  private JPanel container;
  private ExecutorService executor;
  
  public TestWidgetRuntime()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // The device is reused if the context tree already has one, and created otherwise.
    device = Server.getContextManager().get(DEVICE_PATH);
    if (device == null)
    {
      device = createVirtualDevice(DEVICE);
    }
    // The device's variable definitions may appear only after creation; this waits up to 20 s,
    // polling every 100 ms.
    assertTrue(TestUtils.wait(20000, 100, new Condition()
    {
      @Override
      public boolean check()
      {
        return device.getVariableDefinition("table") != null && device.getVariableDefinition("int") != null;
      }
    }));
    setDeviceInt(7);
    // The current table is emptied and refilled with two rows. The pie test expects exactly two
    // items, with alpha at 5.
    DataTable table = device.getVariable("table").clone();
    while (table.getRecordCount() > 0)
    {
      table.removeRecord(0);
    }
    table.addRecord().setValue("string", "alpha").setValue("int", 5);
    table.addRecord().setValue("string", "beta").setValue("int", 3);
    device.setVariable("table", table);
    executor = Executors.newCachedThreadPool();
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    // engine stays null if play was never reached. Stopping runs on the EDT, as starting does.
    if (engine != null)
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          engine.stop();
        }
      });
    }
    executor.shutdownNow();
    super.tearDown();
  }
  
  private void setDeviceInt(int value) throws Exception
  {
    // Edits a clone of the current value and writes the whole table back.
    DataTable iv = device.getVariable("int").clone();
    iv.rec().setValue("int", value);
    device.setVariable("int", iv);
  }
  
  private int getDeviceInt() throws Exception
  {
    return device.getVariable("int").rec().getInt("int");
  }
  
  private void play(final WidgetTemplate wt) throws Exception
  {
    container = new JPanel();
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // getMainContainer is overridden to return the test's panel and createGEViewer to return a
        // DefaultSwingViewer. The executor from setUp is passed in.
        engine = new DefaultSwingWidgetEngine("Test", null, Server.getContextManager(), null, Server.getCallerController(), wt, null, "test", null, executor, null, null)
        {
          @Override
          protected Container getMainContainer()
          {
            return container;
          }
          
          @Override
          protected AbstractSwingViewer createGEViewer()
          {
            return new DefaultSwingViewer(this);
          }
        };
        engine.start();
      }
    });
    // Up to 5 s for the engine to put its main panel into the container.
    assertTrue("Widget not shown", TestUtils.wait(5000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        return container.getComponentCount() > 0;
      }
    }));
  }
  
  private JPanel main()
  {
    // The widget's main panel; the tests index its children in the order the template added them.
    return (JPanel) container.getComponent(0);
  }
  
  public void testBindingsBetweenServerAndComponents() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    wt.getRootPanel().add(new WLabel("label1"), new WGridConstraints(0, 0));
    WButton button = new WButton("button1");
    wt.getRootPanel().add(button, new WGridConstraints(1, 0));
    wt.getRootPanel().add(new WTextField("text1"), new WGridConstraints(2, 0));
    WLabel echo = new WLabel("echo");
    wt.getRootPanel().add(echo, new WGridConstraints(3, 0));
    
    // The label shows "Value: " plus the device int; the assertion messages below expect it at
    // startup and again after every change of the variable.
    wt.addBinding(new Binding("form/label1:text", "'Value: ' + {" + DEVICE_PATH + ":int$int}"), new EvaluationOptions(true, true, 0));
    EvaluationOptions click = new EvaluationOptions(false, false, 0);
    click.setActivator(new Reference("form/button1:click@"));
    // Only a click on button1 writes text1's text into the device int. The echo binding lets the
    // test see typed text arrive without any click.
    wt.addBinding(new Binding(DEVICE_PATH + ":int$int", "{form/text1:text}"), click);
    wt.addBinding(new Binding("form/echo:text", "{form/text1:text}"), new EvaluationOptions(false, true, 0));
    
    play(wt);
    
    final JLabel label = (JLabel) main().getComponent(0);
    final JButton jButton = (JButton) main().getComponent(1);
    final JTextField field = (JTextField) main().getComponent(2);
    final JLabel echoLabel = (JLabel) main().getComponent(3);
    
    assertTrue("Startup binding did not show the variable: " + label.getText(), TestUtils.wait(3000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        return "Value: 7".equals(label.getText());
      }
    }));
    
    // Changing the variable from the server side must update the label without any widget action.
    setDeviceInt(8);
    assertTrue("Event binding did not follow the variable: " + label.getText(), TestUtils.wait(3000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        return "Value: 8".equals(label.getText());
      }
    }));
    
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        field.setText("42");
      }
    });
    assertTrue("Typed text did not reach the component", TestUtils.wait(3000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        return "42".equals(echoLabel.getText());
      }
    }));
    // Typing alone must not write the device; it still holds 8 until the click.
    assertEquals(8, getDeviceInt());
    
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        jButton.doClick();
      }
    });
    assertTrue("Click binding did not write the variable", TestUtils.wait(3000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        // This override declares no exception, so a failed read just counts as not yet true. The
        // click writes 42, and the label binding then shows "Value: 42".
        try
        {
          return getDeviceInt() == 42 && "Value: 42".equals(label.getText());
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    }));
  }
  
  public void testChartDrawsBoundData() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WPieChart chart = new WPieChart("chart1");
    // The default bindings are cloned to keep their format; series come from the table's "string"
    // column and values from its "int" column.
    DataTable cb = chart.getChartBindings().clone();
    cb.rec().setValue("series", "{string}");
    cb.rec().setValue("value", "{int}");
    chart.setChartBindings(cb);
    wt.getRootPanel().add(chart, new WGridConstraints(0, 0));
    wt.addBinding(new Binding("form/chart1:sourceData", "{" + DEVICE_PATH + ":table}"), new EvaluationOptions(true, true, 0));
    
    play(wt);
    
    // The running chart is taken from the viewer's component context, not from the template's
    // object.
    final WPieChart running = (WPieChart) engine.getViewer().getComponentContextByName("chart1").getComponent();
    assertTrue("Chart not built from the bound data", TestUtils.wait(5000, 50, new Condition()
    {
      @Override
      public boolean check()
      {
        // getChart stays null until bound data arrives; then both rows, alpha and beta, must be
        // present.
        return running.getChart() != null && ((PiePlot) running.getChart().getPlot()).getDataset().getItemCount() == 2;
      }
    }));
    assertEquals(5.0, ((PiePlot) running.getChart().getPlot()).getDataset().getValue("alpha").doubleValue(), 0.001);
  }
  
  public void testCloseButtonStopsWidget() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WButton button = new WButton("close1");
    // The operations list is fetched, extended with "close" and set back.
    java.util.List<String> ops = button.getOperations();
    ops.add("close");
    button.setOperations(ops);
    wt.getRootPanel().add(button, new WGridConstraints(0, 0));
    play(wt);
    
    final JButton jButton = (JButton) main().getComponent(0);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        jButton.doClick();
      }
    });
    // Checked right after the click with no wait, so the test expects the close to complete within
    // doClick on the EDT.
    assertFalse(engine.isStarted());
    assertNull(engine.getViewer().getComponentContextByName("close1"));
  }
}

/*
 * Gives each test a running GUIBuilder. setUp configures log4j, initializes resources, wraps an
 * empty widget in a context manager, starts a builder over the template from widgetTemplate(), and
 * blocks until its properties editor is idle. tearDown stops that builder. Subclasses override
 * widgetTemplate to use other templates, and the static helpers let tests start extra builders or
 * build a two-label absolute-layout template.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.context.WRootPanelContext;
import com.renretec.aggregate.common.widget.runtime.TestWidgets;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;
import com.renretec.aggregate.resource.Resource;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract class BaseGUIBuilderTest extends ComponentTestCase
{
  static final String LABEL_ID1 = "label1";
  static final String LABEL_ID2 = "label2";
  static final String TEXT_FIELD = "textField1";

  protected GUIBuilder builder;

  public static GUIBuilder runGuiBuilder(WidgetTemplate wt, DefaultContextManager contextManager)
  {
    // With an unbounded queue the executor never grows past its five core threads; extra tasks
    // wait in the queue.
    ExecutorService es = new ThreadPoolExecutor(5, 200, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // The builder receives the template as exported XML, not as the object itself.
    String xml = WidgetExport.exportToXML(wt);
    GUIBuilder builder = new GUIBuilder("zzz", contextManager, null, null, xml, "frr", null, es);
    builder.start();

    return builder;
  }

  public static void waitForPropertiesEditor(final GUIBuilder builder) throws Exception
  {
    Condition cond = new Condition()
    {
      @Override
      public boolean check()
      {
        PropertiesEditor pe = (PropertiesEditor) builder.getPropsWindow().getMainComponent();
        // Ready only when the props window has produced a main component and that editor reports
        // idle.
        return pe != null && pe.isIdle();
      }
    };
    // Fails the test if TestUtils.wait gives up before the condition holds.
    if (!TestUtils.wait(9000, 250, cond))
    {
      fail("Properties Editor still wasn't load");
    }
  }

  public static WidgetTemplate createWidgetWith2Labels()
  {
    WidgetTemplate wt = TestWidgets.createWidgetWithCustomProperties();

    // Layout id 2 is the absolute layout
    wt.getRootPanel().setLayout(WContainer.LAYOUT_ABSOLUTE);
    WLabel lab2 = new WLabel(LABEL_ID2);
    WAbsoluteConstraints cs = new WAbsoluteConstraints(10, 10, 0);
    wt.getRootPanel().add(lab2, cs);

    // The child at index 0 is cast to WComponent, resized to 150x150 and moved to (20,30), so it
    // lies inside label2's area of (10,10) to (260,260).
    WComponent lab1 = (WComponent) wt.getRootPanel().getChildren().get(0);
    lab1.setWidth(150);
    lab1.setHeight(150);

    lab2.setWidth(250);
    lab2.setHeight(250);

    WAbsoluteConstraints cs1 = new WAbsoluteConstraints(20, 30, 0);
    wt.getRootPanel().setComponentConstraints(lab1, cs1);

    return wt;
  }

  @Override
  public void setUp() throws Exception
  {
    super.setUp();

    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);

    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);

    WidgetTemplate widget = new WidgetTemplate();
    // The context manager wraps a fresh, separate WidgetTemplate; the template under test comes
    // from widgetTemplate().
    WRootPanelContext<WRootPanel> stubContext = new WRootPanelContext<WRootPanel>(widget.getRootPanel(), widget);
    DefaultContextManager cm = new DefaultContextManager(stubContext, false);
    WidgetTemplate wt = widgetTemplate();

    builder = runGuiBuilder(wt, cm);

    // Tests start only after the properties editor has loaded, so they do not race its
    // initialization.
    waitForPropertiesEditor(builder);
  }

  @Override
  protected void tearDown() throws Exception
  {
    // Stops the builder started in setUp before the base teardown runs.
    builder.stop();
    super.tearDown();
  }

  /**
   * Override to start the builder on a different template; the default is the custom-properties
   * test widget.
   */
  protected WidgetTemplate widgetTemplate()
  {
    return TestWidgets.createWidgetWithCustomProperties();
  }

}

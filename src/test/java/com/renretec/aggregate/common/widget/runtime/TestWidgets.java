/*
 * Integration tests for widget templates run against a live server connection. Each test builds a
 * WidgetTemplate in code by placing components on a grid and attaching bindings with evaluation
 * options. It then plays the template in a Swing frame and polls the rendered Swing components or
 * server variables until the bindings' effect shows up; if the timeout passes first, the test
 * fails. playWidget runs play on the event dispatch thread, which stops any earlier engine,
 * installs a fresh content panel, starts a new engine and sizes the frame. setUp prepares server
 * state, tearDown undoes it, and the frame, connection, engine and action counter are fields
 * shared by the tests and their anonymous callbacks.
 */
package com.renretec.aggregate.common.widget.runtime;

import com.sun.org.apache.xml.internal.security.exceptions.Base64DecodingException;
import com.sun.org.apache.xml.internal.security.utils.Base64;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.protocol.ProxyContext;
import com.renretec.aggregate.common.protocol.RemoteServer;
import com.renretec.aggregate.common.protocol.RemoteServerController;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.util.GuiUtils;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.TemplateComponentFactory;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButton;
import com.renretec.aggregate.common.widget.component.WCheckBox;
import com.renretec.aggregate.common.widget.component.WComboBox;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.aggregate.common.widget.component.WImage;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.common.widget.component.WList;
import com.renretec.aggregate.common.widget.component.WPanel;
import com.renretec.aggregate.common.widget.component.WRadioButton;
import com.renretec.aggregate.common.widget.component.WRootPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanel;
import com.renretec.aggregate.common.widget.component.WTabbedPanelTab;
import com.renretec.aggregate.common.widget.component.WTextComponent;
import com.renretec.aggregate.common.widget.component.WTextField;
import com.renretec.aggregate.common.widget.component.WToggleButton;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.engine.WidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.component.ComponentTestCase;
import com.renretec.aggregate.component.datatableeditor.DataTableEditor;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

public class TestWidgets extends ComponentTestCase
{
  
  /**
   * Login of the server connection, and the user whose contexts (for example
   * users.admin:childInfo) the bindings read and write.
   */
  private static final String USERNAME = "admin";
  private static final String LABEL_ID = "label1";
  private static final String TEXT_FIELD_ID = "textField1";
  private static final String BUTTON1_ID = "button1";
  private static final String BUTTON2_ID = "button2";
  private static final String DTE_ID = "dte";
  
  private static final String CUSTOM_PROPERTY = "customProperty";
  private static final String CUSTOM_PROPERTY_VALUE = "customPropertyValue";
  private static final String TEST_USERNAME = "testUser";
  private static final String FUNCTION_NAME = "testFunction";
  private static final String TOGGLE_BUTTON1_ID = "toglB1";
  private static final String TOGGLE_BUTTON2_ID = "toglB2";
  private static final String RADIO_BUTTON1 = "rButton1";
  private static final String RADIO_BUTTON2 = "rButton2";
  private static final String BUTTON_GROUP1 = "bGroup1";
  private static final String CHECKBOX1 = "checkB1";
  private static final String LIST_ID = "list1";
  private static final String COMBO_ID = "combo1";
  private static final String FIRST_OPTION = "one";
  private static final String PANEL1_ID = "panel1";
  private static final String IMAGE_ID = "image1";
  private static final String IMAGE_SECOND_KEY = "image2";
  /**
   * Expression text pointing at the icon variable of the admin user context; the periodic image
   * binding compares against and returns this exact text.
   */
  private static final String INTERNAL_ICON_REFERENCE = "{users.admin:#icon}";
  
  private static final String SCRIPT_NAME = "bindings";
  /**
   * Set only in the static block below to the source of a widget script class.
   */
  private static final String SCRIPT_CONTENTS;
  private static final String UNIQUE_SCRIPT_PREFIX = "scriptPrefix";
  private static final String CHART_NAME = "chart";
  private static final int CHART_CHANGES_COUNT = 2;
  private static final int CHART_CHANGE_TIMEOUT = 11000;
  /**
   * Device that createConfiguredVirtualDevice recreates and tearDown deletes.
   */
  private static final String DEVICE_NAME = "testVirtual";
  
  /**
   * Incremented by the debug function registered in setUp; testFunctionBindings waits for it to
   * become positive after button2 is clicked.
   */
  private int actionCounter = 0;
  /**
   * Base64 text decoded into TEST_ICON and into image data for two widgets; tests compare only the
   * decoded icon's height, never its content.
   */
  private static final String IMAGE_DATA = "iVBORw0KGgoAAAANSUhEUgAAABIAAAAOCAIAAACtuNvgAAAACXBIWXMAAAsTAAALEwEAmpwYAAAABGdBTUEAALGOfPtRkwAAACBjSFJNAAB6JQAAgIMAAPn/AACA6QAAdTAAAOpgAAA6mAAAF2+SX8VGAAAAnUlEQVR42mL8//8/A+mABc7aKyMKZzs/eY1fnAUup5sZDmFfnr4SWSkDAwNcaq+MKEQnCwMDQzcjY3xL9s8TdxkYGF78+IGsDmIKAwMDRJZPUweikwWr0yGK8AAmBrLAcNaGPSQh0UBAW+n//92MjBE+HhChc0/fMDw9gBLdMMaBPQdK//9nYGBghKfJbkZGuLpSpISKVZyRvKQMGADzl0C6QwgW/wAAAABJRU5ErkJggg==";
  private static final ImageIcon TEST_ICON;

  /**
   * Runs once when the class loads: it decodes the icon, then builds the script source.
   */
  static
  {
    try
    {
      TEST_ICON = new ImageIcon(Base64.decode(IMAGE_DATA));
    }
    catch (Base64DecodingException ex)
    {
      // An exception thrown from a static initializer fails class initialization, so a bad icon
      // string stops every test in the class from running.
      throw new IllegalStateException("Failed to prepare test icon", ex);
    }
    
    // The generated script reads all bindings of the running widget, maps each binding's toString
    // to its position (0, 1, 2, ...) and sets that map as the items of list1. Bindings with equal
    // text collapse into one map key, so the list size equals the binding count only when all
    // binding texts differ.
    StringBuilder sb = new StringBuilder();
    sb.append("import java.util.*;\n");
    sb.append("\n");
    sb.append("import com.renretec.aggregate.common.binding.*;\n");
    sb.append("import com.renretec.aggregate.common.widget.context.*;\n");
    sb.append("import com.renretec.aggregate.common.script.*;\n");
    sb.append("import com.renretec.aggregate.common.widget.*;\n");
    sb.append("import com.renretec.aggregate.common.widget.engine.*;\n");
    sb.append("\n");
    // The class name joins UNIQUE_SCRIPT_PREFIX and SCRIPT_NAME with an underscore; play passes
    // the same prefix to the engine.
    sb.append("public class " + UNIQUE_SCRIPT_PREFIX + "_" + SCRIPT_NAME +" implements WidgetScript\n");
    sb.append("{\n");
    sb.append("public Object execute(WidgetScriptExecutionEnvironment environment, Object... parameters)\n");
    sb.append("{\n");
    sb.append("List<ExtendedBinding> bgs = environment.getEngine().getWidget().getBindings();\n");
    sb.append("WListContext list1 = (WListContext) environment.getComponentContext(\""+LIST_ID+"\");\n");
    sb.append("Map<String, Object> listItems = new HashMap<String, Object>();\n"); 
    sb.append("int i = 0;\n");
    sb.append("for (ExtendedBinding bg : bgs)\n");
    sb.append("{\n");
    sb.append("listItems.put(bg.getBinding().toString(), i);\n");
    sb.append("i++;\n");
    sb.append("}\n");
    sb.append("list1.getComponent().setListItems(listItems);\n");
    sb.append("return null;\n");
    sb.append("}\n");
    sb.append("}\n");
    
    SCRIPT_CONTENTS = sb.toString();
    
  }
  
  /**
   * Width in pixels that the click-activated binding in createWidgetWithComboBox gives the label;
   * the text field then shows it as text ("235").
   */
  private static final int EXPECTED_WIDTH = 235;

  /**
   * Country read in setUp and written back in tearDown, because testRadioButtonsAndButtonGroup
   * changes the user's country on the server.
   */
  private int startCountryValue;
  
  private JFrame frame;
  /**
   * Connected and logged in by setUp; every proxy context in the tests comes from its context
   * manager, and tearDown disconnects it last.
   */
  private RemoteServerController rlc;
  
  /**
   * Replaced on each play call, which first stops the previous engine; tearDown stops whatever
   * engine is left.
   */
  private WidgetEngine engine;

  /**
   * Set by the close event listener in testCloseButton and read by its polling condition.
   */
  private boolean closed;
  
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    
    frame = new JFrame();
    frame.setTitle("Widget Test Window");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    
    String serverAddress = "localhost";
    int serverPort = 6460;
    String password = "admin";
    
    // Opens the server session used by the whole test; connect must come before login.
    RemoteServer rls = new RemoteServer(serverAddress, serverPort, USERNAME, password);
    rlc = new RemoteServerController(rls, true);
    rlc.connect();
    rlc.login();
    
    // Captured before any test can change the country.
    startCountryValue = getCountry();
    
    ProxyContext common = (ProxyContext)rlc.getContextManager().get(ContextUtils.commonDataContextPath(USERNAME));
    String tableName = "testTable";
    // Deleting before creating replaces a table that an earlier run may have left behind, so every
    // test starts from the same two rows.
    common.callFunction("delete", tableName);
    common.callFunction("create", tableName);
    Thread.sleep(200);
    ProxyContext table = (ProxyContext)rlc.getContextManager().get(ContextUtils.commonTableContextPath(USERNAME, tableName));
    // Adds one string field named field1 (type "S") to the table format; the value table then has
    // a single column.
    DataTable fields = table.getVariable("fields");
    DataRecord rec = fields.addRecord();
    rec.setValue("name", "field1");
    rec.setValue("type", "S");
    table.setVariable("fields", fields);
    
    // Writes two rows into column 0: row 0 is "value1" and row 1 is "value2".
    // createWidgetWithTextField binds to field1[1], so its field should first show "value2".
    DataTable val = table.getVariable("value");
    val.addRecord().setValue(0, "value1");
    val.addRecord().setValue(0, "value2");
    table.setVariable("value", val);
    
    val = table.getVariable("value");
    // Function with empty input and output formats; its implementation only counts calls and
    // returns null.
    FunctionDefinition testFunction = new FunctionDefinition(FUNCTION_NAME, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, FUNCTION_NAME);
    testFunction.setImplementation(new FunctionImplementation()
      {
        @Override
        public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
        {
          actionCounter++;
          return null;
        }
      });
    // Registered on the debug context so the binding target "debug:testFunction()" can reach it;
    // tearDown removes it again.
    Context debugContext = rlc.getContextManager().get("debug");
    debugContext.addFunctionDefinition(testFunction);

  }
  
  /**
   * Deletes and re-adds the virtual device so it starts from its defaults, then sets the sync
   * period of the "sine" setting to 20000 and writes the options table back.
   */
  private Context createConfiguredVirtualDevice() throws ContextException
  {
    ProxyContext devices = (ProxyContext) rlc.getContextManager().get(ContextUtils.devicesContextPath(USERNAME));
    
    devices.callFunction("delete", DEVICE_NAME);
    devices.callFunction("add", "com.renretec.linkserver.plugin.device.virtual", DEVICE_NAME, DEVICE_NAME);
    
    String devPath = ContextUtils.createName(devices.getPath(), DEVICE_NAME);
    ProxyContext device = (ProxyContext) rlc.getContextManager().get(devPath);
    
    DataTable syncOpts = device.getVariable("settingSyncOptions");
    // Only rows whose name is exactly "sine" are changed; every other row keeps its period.
    for (DataRecord dr : syncOpts)
    {
      if (dr.getString("name").equals("sine"))
      {
        dr.setValue("syncPeriod", 20000);
      }
    }
    // The edited table is a local copy until this setVariable sends it back to the device.
    device.setVariable("settingSyncOptions", syncOpts);
    
    return device;
  }
  
  /**
   * Paints comp into a new ABGR image of its current size. The component must already be laid out,
   * because BufferedImage throws IllegalArgumentException for a zero width or height.
   */
  public static BufferedImage createComponentImage(JComponent comp)
  {
    BufferedImage image = new BufferedImage(comp.getWidth(), comp.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    comp.paint(image.createGraphics());
    return image;
  }
  
  /**
   * Returns once the frame's content pane has at least one child, polling every 100 ms for up to 7
   * s, and fails the test otherwise.
   */
  private void playWidget(final WidgetTemplate wt) throws Exception
  {
    // play creates and shows Swing components, so it runs on the event dispatch thread rather than
    // the test thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        play(wt, rlc.getContextManager());
      }  
    });
    
    Condition cond = new Condition()
    {
      public boolean check()
      {
        return frame.getContentPane().getComponentCount() > 0;
      }
    };
    
    boolean conditionMet = TestUtils.wait(7000, 100, cond);
    if (!conditionMet)
    {
      fail("Widget frame still inconsistent after engine start");
    }
  }
  
  /**
   * First child of the content pane, the panel the engine placed into mainPanel. Tests index its
   * children in the order the template added components to the root panel.
   */
  private JPanel getMainContainer()
  {
    return (JPanel) frame.getContentPane().getComponent(0);
  }
  
  /**
   * Builds a root panel with zero normal and zero maximum concurrent bindings, holding one label
   * whose custom property is a one-row string table.
   */
  public static WidgetTemplate createWidgetWithCustomProperties()
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    root.setNormalConcurrentBindings(0);
    root.setMaximumConcurrentBindings(0);
    
    WLabel label = new WLabel(LABEL_ID);
    WGridConstraints cs = new WGridConstraints(0, 0);
    cs.setFill(GridBagConstraints.NONE);
    root.add(label, cs);
    wt.setRootPanel(root);
    
    // The format text declares a single string field named customProperty; wrap() turns it into a
    // table format, and one record carries the value.
    FieldFormat ff = FieldFormat.create("<" + CUSTOM_PROPERTY + "><S>");
    DataTable custPropVal = new DataTable(ff.wrap());
    custPropVal.addRecord().setValue(0, CUSTOM_PROPERTY_VALUE);
    label.setCustomProperty(CUSTOM_PROPERTY, custPropVal);
    
    label.setHeight(50);
    
    return wt;
  }
  
  /**
   * Builds a label and a button. The label's custom property is a one-row table whose single field
   * holds the decoded image bytes as Data. One binding copies that property into the label's icon,
   * activated by button1's click; the test expects no icon before the click.
   */
  public static WidgetTemplate createWidgetForLabelIconChange() throws Base64DecodingException
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WLabel label = new WLabel(LABEL_ID);
    WGridConstraints cs = new WGridConstraints(0, 0);
    cs.setFill(GridBagConstraints.NONE);
    root.add(label, cs);
    
    WButton button1 = new WButton(BUTTON1_ID);
    WGridConstraints cs1 = new WGridConstraints(0, 1);
    cs.setFill(GridBagConstraints.NONE);
    root.add(button1, cs1);
    
    wt.setRootPanel(root);
    
    FieldFormat ff = FieldFormat.create("<" + CUSTOM_PROPERTY + "><A>");
    DataTable custPropVal = new DataTable(ff.wrap());
    DataRecord rec = custPropVal.addRecord();
    
    String someIconExpression = IMAGE_DATA;
    rec.setValue(0, new Data(Base64.decode(someIconExpression)));
    
    label.setCustomProperty(CUSTOM_PROPERTY, custPropVal);
    
    Binding bg = new Binding("form/" + LABEL_ID + ":icon", "{form/" + LABEL_ID + ":" + CUSTOM_PROPERTY + "}");
    // The string activator names the click event of button1, the same reference form that other
    // templates build with new Reference.
    wt.addBinding(bg, new EvaluationOptions(false, "form/button1:click@"));
    
    return wt;
  }
  
  
  /**
   * The label context's customProperties variable holds the property value as a nested table in
   * column 1 of its first record. The test edits that value, exports the running template to XML,
   * imports and replays it, and checks the new value through customProperties, through the
   * component getter, and through a variable named after the property.
   */
  public void testCustomProperties() throws Exception
  {
    WidgetTemplate widget = createWidgetWithCustomProperties();
    playWidget(widget);
    
    WComponentContext labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
    DataTable cp = labelCtx.getVariable("customProperties");
    DataTable val = cp.rec().getDataTable(1);
    assertEquals(CUSTOM_PROPERTY_VALUE, val.get());
    
    String newValue = CUSTOM_PROPERTY_VALUE + CUSTOM_PROPERTY_VALUE;
    // Edits the nested table in place; the setVariable below writes the outer table, which carries
    // the change into the component.
    val.rec().setValue(0, newValue);
 
    labelCtx.setVariable("customProperties", cp);
    
    // The engine's current template already holds the edited value, so the export below includes
    // it.
    WidgetTemplate wt = engine.getWidget();
    String xml = WidgetExport.exportToXML(wt);
    wt = WidgetExport.importWidget(xml);
    
    playWidget(wt);
    labelCtx = engine.getViewer().getComponentContextByName(LABEL_ID);
    cp = labelCtx.getVariable("customProperties");
    val = cp.rec().getDataTable(1);
    assertEquals(newValue, val.get());
    
    WLabel label = (WLabel) labelCtx.getComponent();
    DataTable theSameVal = label.getCustomProperty(CUSTOM_PROPERTY);
    
    assertEquals(val, theSameVal);
    DataTable custVar = labelCtx.getVariable(CUSTOM_PROPERTY);
    
    assertEquals(val, custVar);
    
  }
  
  /**
   * The Swing children are label (0), text field (1), button (2) and combo (3), following the add
   * order in createWidgetWithComboBox.
   */
  public void testComboWithBinding() throws Exception
  {
    WidgetTemplate wt = createWidgetWithComboBox();
    playWidget(wt);
    JPanel main = getMainContainer();
    
    final JLabel label1 = (JLabel)main.getComponent(0);
    final JTextField tf = (JTextField)main.getComponent(1);
    final JComboBox combo = (JComboBox)main.getComponent(3);
    
    // The template selects option key 1, whose text "one" is what the Swing combo reports.
    assertEquals(FIRST_OPTION, combo.getSelectedItem());
    
    // Startup bindings set the label text from the user's childInfo name. The text field shows the
    // label width, which the test expects to be 0 at this point.
    Condition cond = new Condition()
    {
      public boolean check()
      {
        return label1.getText().equals(USERNAME) && tf.getText().equals("0");
      }
    };
    
    boolean conditionMet = TestUtils.wait(1000, 40, cond);
    if (!conditionMet)
    {
      fail("Bindings started succesfully");
    }
    
    // If the label already has the target width, it is widened by 10 (for example 235 to 245).
    // That way the later check can only pass if the click binding sets the width back.
    if (label1.getSize().width == EXPECTED_WIDTH)
    {
      label1.setSize(new Dimension(EXPECTED_WIDTH + 10, label1.getSize().height));
    }
    final JButton button1 = (JButton)main.getComponent(2);
    // The click runs on the event dispatch thread. The click-activated binding sets the width to
    // 235, and the text field binding is then expected to show "235".
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        button1.doClick();
      }
    });
    
    cond = new Condition()
    {
      public boolean check()
      {
        return label1.getSize().width == EXPECTED_WIDTH && Integer.toString(EXPECTED_WIDTH).equals(tf.getText());
      }
    };
    
    conditionMet = TestUtils.wait(2000, 40, cond);
    if (!conditionMet)
    {
      fail("Bindings were not successfully evaluated");
    }
  }
  
  /**
   * Drives the user's country on the server and checks that the radio group and list follow it. It
   * then submits a selection back to the server, moves the group from the radio buttons to the
   * toggle buttons, and checks that the reset bindings refill the toggle buttons.
   */
  public void testRadioButtonsAndButtonGroup() throws Exception
  {
    final WidgetTemplate wt = createToggleButtonsAndButtonGroup();
    playWidget(wt);
    // The condition never holds, so this is a fixed one-second pause, polling every 500 ms, before
    // the components are read.
    TestUtils.wait(1000, 500, new Condition()
    {
      public boolean check()
      {
        return false;
      }
    });
    
    JPanel main = getMainContainer();
    
    // Indices follow the add order: radios 0 and 1, toggles 2 and 3, buttons 4 and 5, checkbox 6,
    // scroll pane 7. The scroll pane's first child is its viewport, which holds panel1 and then
    // the list.
    final JRadioButton rButton1 = (JRadioButton)main.getComponent(0);
    final JRadioButton rButton2 = (JRadioButton)main.getComponent(1);
    final JToggleButton tButton1 = (JToggleButton)main.getComponent(2);
    final JToggleButton tButton2 = (JToggleButton)main.getComponent(3);
    final JButton button = (JButton)main.getComponent(4);
    final JButton button2 = (JButton)main.getComponent(5);
    final JCheckBox check = (JCheckBox)main.getComponent(6);
    final JScrollPane scroll = (JScrollPane)main.getComponent(7);
    JPanel panel1 = (JPanel)((JComponent)scroll.getComponent(0)).getComponent(0);
    final JList list = (JList)panel1.getComponent(0);
    
    // The country field's selection values map keys to labels. Group options and list items are
    // bound from the same "#options" reference, so the test treats position i in keys and vals as
    // radio i and list row i.
    Map<Object, String> svs = engine.getServerContextManager().getRoot().get("users." + USERNAME).getVariable("childInfo").getFormat("country").getSelectionValues();
    final Object[] vals = svs.values().toArray();
    final Object[] keys = svs.keySet().toArray();
    assertEquals(rButton1.getText(), vals[0].toString());
    assertEquals(rButton2.getText(), vals[1].toString());
    assertEquals(list.getModel().getSize(), svs.size());
    // The list selection must already match the current server country after the startup bindings.
    assertTrue((Integer)keys[list.getSelectedIndex()] == getCountry());
    
    // Writing the first key to the server should select radio 1 and list row 0 through the
    // startup/change bindings on selectedValue and selectedItem.
    setCountry((Integer)keys[0]);
    Condition cond = new Condition()
    {
      public boolean check()
      {
        return rButton1.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 0;
      }
    };
    
    boolean conditionMet = TestUtils.wait(1800, 70, cond);
    if (!conditionMet)
    {
      fail("Binding didn't change selectedValue in button group to: " + rButton1.getText() + " or selectedItem in list");
    }
    
    setCountry((Integer)keys[1]);
    
    cond = new Condition()
    {
      public boolean check()
      {
        return rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1;
      }
    };
    
    conditionMet = TestUtils.wait(2000, 30, cond);
    if (!conditionMet)
    {
      fail("Binding didn't change selectedValue in button group and/or list to value: " + rButton2.getText());
    }
    
    // Only two radio buttons exist, so the third key (which needs at least three selection values)
    // should leave both radios unselected while the list moves to row 2.
    setCountry((Integer)keys[2]);
    
    cond = new Condition()
    {
      public boolean check()
      {
        return !rButton1.isSelected() && !rButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 2;
      }
    };
    
    conditionMet = TestUtils.wait(1000, 30, cond);
    if (!conditionMet)
    {
      fail("Binding didn't deselect both radio buttons in button group and/or list");
    }
    
    // Selects radio 1 and clicks the submit button. The checkbox is still selected, so the submit
    // binding writes the group's selectedValue to the country. The check expects country 0, so it
    // assumes the first selection key is 0.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        rButton1.setSelected(true);
        button.doClick();
      }
    });
    
    cond = new Condition()
    {
      public boolean check()
      {
        try
        {
          return getCountry() == 0 && list.getSelectedIndex() != -1 && (Integer)keys[list.getSelectedIndex()] == 0;
        }
        catch (ContextException ex)
        {
          // check() cannot throw the checked ContextException, so it is wrapped in an unchecked
          // exception.
          throw new IllegalStateException(ex);
        }
      }
    };
    
    conditionMet = TestUtils.wait(2000, 50, cond);
    if (!conditionMet)
    {
      fail("Binding didn't save country set in form to user context");
    }
    
    // Unchecking the checkbox makes the submit binding take the list's selected item instead of
    // the group value. The group membership then moves from the radio buttons to the toggle
    // buttons, and all of these template edits run on the event dispatch thread.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        check.setSelected(false);
        WRadioButton radio1 = (WRadioButton)WidgetUtils.getComponentByName(wt, RADIO_BUTTON1);
        WRadioButton radio2 = (WRadioButton)WidgetUtils.getComponentByName(wt, RADIO_BUTTON2);
        radio1.setButtonGroupID(null);
        radio2.setButtonGroupID(null);
        
        WToggleButton togl1 = (WToggleButton)WidgetUtils.getComponentByName(wt, TOGGLE_BUTTON1_ID);
        WToggleButton togl2 = (WToggleButton)WidgetUtils.getComponentByName(wt, TOGGLE_BUTTON2_ID);
        
        togl1.setButtonGroupID(BUTTON_GROUP1);
        togl2.setButtonGroupID(BUTTON_GROUP1);
        
      }
    });
    
    conditionMet = TestUtils.wait(1500, 50, new Condition()
    {
      public boolean check()
      {
        List<WToggleButton> tbs = WidgetUtils.getToggleButtonsForGroup(wt, BUTTON_GROUP1);
        return tbs.size() == 2 && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID) && tbs.get(0).getName().equals(TOGGLE_BUTTON1_ID);
      }
    });
    if(!conditionMet)
    {
      fail("Button group didn't change it's members");
    }
    
    // button2 has the "logout" operation. The reset-activated bindings are then expected to give
    // the toggle buttons the group options and to select toggle 1, since the country still holds
    // the first key.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        button2.doClick();
      }
    });
    
    
    conditionMet = TestUtils.wait(2000, 50, new Condition()
    {
      public boolean check()
      {
        return tButton1.getText().equals(vals[0].toString()) 
            && tButton2.getText().equals(vals[1].toString()) 
            && tButton1.isSelected();
      }
    });
    
    if(!conditionMet)
    {
      fail("Bindings didn't set toggle button options corresponding button group settings after 'reset'");
    }
    
    // With the toggle buttons now in the group, a server change to the second key should select
    // toggle 2 and list row 1.
    setCountry((Integer)keys[1]);
    
    cond = new Condition()
    {
      public boolean check()
      {
        return !tButton1.isSelected() && tButton2.isSelected() && list.getSelectedIndex() != -1 && list.getSelectedIndex() == 1;
      }
    };
    
    conditionMet = TestUtils.wait(1500, 30, cond);
    if (!conditionMet)
    {
      fail("Binding didn't change selectedValue in button group and/or list to value: " + tButton2.getText());
    }
  }
  
  /**
   * The image label is child 0 and the scroll pane child 1. The scroll pane holds panel1 through
   * its viewport, and panel1's first child is the list.
   */
  public void testListAndImage() throws Exception
  {
    final WidgetTemplate wt = createWidgetWithListAndImage();
    playWidget(wt);
    
    JPanel main = getMainContainer();
    
    final JLabel icon = (JLabel)main.getComponent(0);
    JScrollPane scroll = (JScrollPane)main.getComponent(1);
    JPanel panel1 = (JPanel)((JComponent)scroll.getComponent(0)).getComponent(0);
    final JList list = (JList)panel1.getComponent(0);
    
    Condition condition = new Condition()
    {
      // These counters live in the single condition instance, so they add up across polls. The
      // test needs at least two samples with no icon and two with an icon of the test icon's
      // height.
      private int iconIsNull = 0;
      private int iconIsntNull = 0;
      
      @Override
      public boolean check()
      {
        if (icon.getIcon() == null)
        {
          iconIsNull++;
        }
        else if (icon.getIcon().getIconHeight() == TEST_ICON.getIconHeight())
        {
          iconIsntNull++;
        }
        
        // The list must also hold one item per binding, which the startup script provides.
        return iconIsNull >= 2 && iconIsntNull >= 2 && list.getModel().getSize() == wt.getBindings().size();
      }
    };
    
    // Polls every 200 ms for up to 3 s, about 15 samples, to catch several periodic image changes.
    boolean conditionMet = TestUtils.wait(3000, 200, condition);
    if (!conditionMet)
    {
      // Chooses the failure message by which half of the condition did not hold.
      if (list.getModel().getSize() != wt.getBindings().size())
      {
        fail("Binding doesn't change list items");
      }
      else
      {
        fail("Periodic binding doesn't change icons expression");
      }
    }
  }
  
  /**
   * Checks that each non-container component renders as one Swing child. It then round-trips the
   * template through a DOM and compares every variable of a context built for each decoded
   * component with one built for the original. The sourceData variable of the ganttChart and
   * financialChart components is skipped.
   */
  public void testAllComponents() throws Exception
  {
    WidgetTemplate widget = createWidgetWithAllComponents();
    playWidget(widget);
    List<WComponent> wChildren = widget.getRootPanel().getChildren();
    JPanel main = getMainContainer();
    assertEquals(wChildren.size(), main.getComponentCount());
    
    Document xml = WidgetExport.exportToDOM(widget);
    WidgetTemplate newWidget = WidgetExport.decodeFromDOM(xml, null, null);
    
    for (WComponent newComp : newWidget.getFullComponentList())
    {
      WComponent issueComp = WidgetUtils.getComponentByName(widget, newComp.getName());
    
      // Both contexts come straight from the factory for their template, independent of the
      // running viewer.
      WComponentContext issueContext = WidgetComponentFactory.createWComponentContext(issueComp.getKey(), issueComp.getName(), widget);
      WComponentContext newContext = WidgetComponentFactory.createWComponentContext(newComp.getKey(), newComp.getName(), newWidget);
      
      List<VariableDefinition> variableDefinitions = newContext.getVariableDefinitions();
      
      for (VariableDefinition variable : variableDefinitions)
      {
        if ((newComp.getKey().equals("ganttChart") || newComp.getKey().equals("financialChart")) && variable.getName().equals("sourceData"))
        {
          continue;
        }
        
        DataTable newData = newContext.getVariable(variable.getName());
        DataTable issueData = issueContext.getVariable(variable.getName());
        assertEquals(issueData, newData);
      }
    }
  }
  
  /**
   * Builds three tabs with index 2 selected, replays a "children" property change on the tab
   * renderer, and checks that both the Swing tabbed pane and the template still report index 2.
   */
  public void testTabbedPanelKeepsSelectedTabWhenTabsChange() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WTabbedPanel tabs = new WTabbedPanel("tabs");
    for (int i = 1; i <= 3; i++)
    {
      tabs.add(new WTabbedPanelTab("tab" + i), new WGridConstraints());
    }
    tabs.setSelectedIndex(2);
    wt.getRootPanel().add(tabs, new WGridConstraints(0, 0));
    playWidget(wt);
    
    // play always creates a DefaultSwingWidgetEngine, so the cast holds for engines started by
    // this class.
    final DefaultSwingComponentRenderer renderer = (DefaultSwingComponentRenderer) ((DefaultSwingWidgetEngine) engine).getViewer().getComponentRenderer("tabs");
    // invokeAndWait makes the renderer update finish on the event dispatch thread before the
    // assertions read it.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        renderer.componentPropertyChanged("children");
      }
    });
    assertEquals(2, ((JTabbedPane) renderer.getRender()).getSelectedIndex());
    assertEquals(2, tabs.getSelectedIndex());
  }
  
  /**
   * Places every non-container template component, named key + "1", three per column. For example,
   * i = 0..2 go to gridx 0 with gridy 0..2, and i = 3 starts gridx 1 at gridy 0. The order follows
   * the iteration order of the group map.
   */
  public static WidgetTemplate createWidgetWithAllComponents()
  {
    WidgetTemplate widget = new WidgetTemplate();
    WRootPanel rootPanel = new WRootPanel();
    widget.setRootPanel(rootPanel);
    Map<WidgetComponentFactory.ComponentGroup, Collection<TemplateComponent>> allComponents = TemplateComponentFactory.getTemplateComponentsByGroup();
    List<String> componentKeys = new ArrayList<String>();
    for (WidgetComponentFactory.ComponentGroup group : allComponents.keySet())
    {
      if (!group.equals(WidgetComponentFactory.ComponentGroup.CONTAINER))
      {
        for (TemplateComponent comp : allComponents.get(group))
        {
          componentKeys.add(comp.getKey());
        }
      }
    }
    
    int i = 0;
    // Starts at -1 because the first pass (i = 0) increments it to 0.
    int gridx = -1;
    for (String compKey : componentKeys)
    {
      WComponent component = WidgetComponentFactory.createWComponent(compKey, compKey + "1");
      if (i % 3 == 0)
      {
        gridx++;
      }
      WGridConstraints cs = new WGridConstraints();
      cs.setGridx(gridx);
      cs.setGridy(i % 3);
      rootPanel.add(component, cs);
      i++;
    }
    return widget;
  }
  
  /**
   * Grid: label at (0,0), text field at (1,0), button at (0,1), and combo at (1,1) with its option
   * key 1 ("one") selected.
   */
  private WidgetTemplate createWidgetWithComboBox()
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WLabel label = new WLabel(LABEL_ID);
    WButton button = new WButton(BUTTON1_ID);
    WTextField field = new WTextField(TEXT_FIELD_ID);
   
    root.add(label ,new WGridConstraints(0,0));
    
    root.add(field ,new WGridConstraints(1,0));
    
    WGridConstraints cs = new WGridConstraints(0,1);
    
    root.add(button ,cs);
    
    WComboBox combo = new WComboBox(COMBO_ID);
    Map<Object, String> options = new HashMap<Object, String>();
    options.put(1, FIRST_OPTION);
    options.put(2,"two");
    combo.setOptions(options);
    combo.setSelectedItem(1);
    
    root.add(combo, new WGridConstraints(1,1,true,false));
    
    // Startup binding: the label text comes from the name field of the user's childInfo variable.
    Binding bg1 = new Binding("form/" + LABEL_ID + ":text",
        "{users." + USERNAME + ":childInfo$name}");
    
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));
    
    // Constant expression "235", evaluated only when button1 is clicked.
    Binding bg2 = new Binding("form/" + LABEL_ID + ":width",
        Integer.toString(EXPECTED_WIDTH));
    
    EvaluationOptions eOpts = new EvaluationOptions(false,true,0);
    eOpts.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    wt.addBinding(bg2, eOpts);
    
    
    // Text field text follows the label width; the test expects it to pick up both the startup
    // width and the later click change.
    Binding bg3 = new Binding("form/" + TEXT_FIELD_ID + ":text",
        "{form/" + LABEL_ID + ":width}");
    
    wt.addBinding(bg3, new EvaluationOptions(true, true, 0));
    
    return wt;
  }
  
  /**
   * At startup the field should show row 1 of the table, "value2". The test then sets new text on
   * the template component, clicks the button, and waits for the click-activated binding to write
   * the text back to row 1 on the server.
   */
  public void testTextFieldAndBinding() throws Exception
  {
    WidgetTemplate wt = createWidgetWithTextField();
    playWidget(wt);
    JPanel main = getMainContainer();
    
    final JTextField tf = (JTextField)main.getComponent(0);
    final JButton button = (JButton)main.getComponent(1);
    
    Condition cond = new Condition()
    {
      public boolean check()
      {
        return tf.getText() != null && tf.getText().equals("value2");
      }
    };
    
    boolean conditionMet = TestUtils.wait(1000, 30, cond);
    if (!conditionMet)
    {
      fail("Binding didn't change textField text");
    }
    
    String newValue = "new value";
    WTextComponent fieldComponent = (WTextComponent)WidgetUtils.getComponentByName(wt, TEXT_FIELD_ID);
    // Text is set on the template component, which the click binding reads as
    // form/textField1:text.
    fieldComponent.setText("new value");
    
    button.doClick();
    
    Condition cond1 = new Condition()
    {
      @Override
      public boolean check()
      {
        ProxyContext table = (ProxyContext)rlc.getContextManager().get("common.testTable");
        try
        {
          DataTable val = table.getVariable("value");
          // Row index 1, column 0 (field1), the same cell the binding reference field1[1] names.
          String testedFieldValue = val.getRecord(1).getString(0);
          System.out.println("testedFieldValue: " + testedFieldValue);
          return testedFieldValue != null && testedFieldValue.equals("new value");
        }
        catch (ContextException ignored)
        {
          return false;
        }
      }
    };

    boolean conditionMet1 = TestUtils.wait(1300, 70, cond1);
    if (!conditionMet1)
    {
      fail("Binding didn't change value in table");
    }
  }
  
  /**
   * The label has no icon before the click. After the click-activated binding it must have an icon
   * and a larger width than before.
   */
  public void testLabelIconChange() throws Exception
  {
    WidgetTemplate wt = createWidgetForLabelIconChange();
    playWidget(wt);
    JPanel main = getMainContainer();
    
    final JLabel label = (JLabel)main.getComponent(0);
    final JButton button = (JButton)main.getComponent(1);
    
    // getSize returns a new Dimension, so later layout changes do not alter sizeBefore.
    final Dimension sizeBefore = label.getSize();
    assertNull(label.getIcon());
    
    button.doClick();
    
    Condition cond1 = new Condition()
    {
      @Override
      public boolean check()
      {
        // The label is looked up again on every poll rather than reusing the reference taken
        // before the click.
        JLabel lab = (JLabel)getMainContainer().getComponent(0);
        return lab.getIcon() != null && lab.getSize().getWidth() > sizeBefore.getWidth();
      }
    };
    
    boolean conditionMet1 = TestUtils.wait(700, 30, cond1);
    if (!conditionMet1)
    {
      fail("Label will get icon after button click. And it's sizes will increase.");
    }
  }
  
  /**
   * Startup bindings should create the test user. button1 should load users:list() into the data
   * table editor, and button2 should call the debug function that increments actionCounter.
   */
  public void testFunctionBindings() throws Exception
  {
    WidgetTemplate wt = createWidgetWithFunctionBindings();
    playWidget(wt);
    
    Condition cond1 = new Condition()
    {
      @Override
      public boolean check()
      {
        ProxyContext testUser = (ProxyContext)rlc.getContextManager().get("users." + TEST_USERNAME);
        return testUser != null;
      }
    };
    
    boolean conditionMet1 = TestUtils.wait(1000, 30, cond1);
    if (!conditionMet1)
    {
      fail("Startup binding didn't create new user");
    }
    
    JPanel main = getMainContainer();
    
    JButton button1 = (JButton)main.getComponent(0);
    JButton button2 = (JButton)main.getComponent(1);
    // The Swing render of a WDataTableEditor is expected to be a DataTableEditor.
    final DataTableEditor dte = (DataTableEditor)main.getComponent(2);
    
    
    Condition cond2 = new Condition()
    {
      @Override
      public boolean check()
      {
        // The editor's table stays null until the click binding fills it, so null counts as not
        // yet done.
        DataTable dataTable = dte.getModel().getDataTable();
        if (dataTable != null)
        {
          for (DataRecord rec : dataTable.getRecords())
          {
            if (rec.hasField("name") && TEST_USERNAME.equals(rec.getString("name")))
            {
              return true;
            }
          }
        }
        return false;
      }
    };
    
    
    button1.doClick();
    if (!TestUtils.wait(1000, 30, cond2))
    {
      fail("Binding with activator 'button1' didn't set users.list() output to dte");
    }
    
    Condition cond3 = new Condition()
    {
      @Override
      public boolean check()
      {
        return actionCounter > 0;
      }
    };
    
    button2.doClick();
    if (!TestUtils.wait(2000, 30, cond3))
    {
      fail("Binding with activator 'button2' didn't call function");
    }
  }
  
  /**
   * Adds "close" to the button's operations, listens for the close event on the root context (the
   * name ""), and clicks the button. It then expects the close event, the removal of the button's
   * context, and the frame being hidden.
   */
  public void testCloseButton() throws Exception
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WButton button = new WButton(BUTTON1_ID);
    // The operations list is edited and then set back, so the button keeps any default operations.
    List<String> ops = button.getOperations();
    ops.add("close");
    button.setOperations(ops);
    
    root.add(button, new WGridConstraints(0, 0));
    wt.setRootPanel(root);
    
    playWidget(wt);
    JPanel main = getMainContainer();
    final JButton jBut = (JButton) main.getComponent(0);
    WComponentContext rootCtx = engine.getViewer().getComponentContextByName("");
    closed = false;
    rootCtx.addEventListener("close", new DefaultContextEventListener()
    {
      @Override
      public void handle(Event event) throws EventHandlingException
      {
        closed = true;
      }
    });
    // invokeAndWait makes the click finish on the event dispatch thread before polling starts.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        jBut.doClick();
      }
    });
    
    
    Condition cond = new Condition()
    {
      public boolean check()
      {
        WComponentContext butCtx = engine.getViewer().getComponentContextByName(BUTTON1_ID);
        
        return closed && butCtx == null;
      }
    };
    
    boolean conditionMet = TestUtils.wait(1000, 100, cond);
    if (!conditionMet)
    {
      fail("Widget wasn't closed as expected");
    }
    
    // Stopping the engine runs afterEngineStopped in play, which disposes the frame.
    assertFalse(frame.isVisible());
  }
  
  /**
   * Reads the server value on every call, from the country field of the first record of childInfo.
   */
  private int getCountry() throws ContextException
  {
    ProxyContext userCtxt = (ProxyContext)rlc.getContextManager().get(ContextUtils.userContextPath(USERNAME));
    DataTable info = userCtxt.getVariable("childInfo");
    return info.rec().getInt("country");
  }
  
  /**
   * Read-modify-write of the whole childInfo table; every field other than country is sent back
   * with the value just read.
   */
  private void setCountry(int country) throws ContextException
  {
    ProxyContext userCtxt = (ProxyContext)rlc.getContextManager().get(ContextUtils.userContextPath(USERNAME));
    DataTable info = userCtxt.getVariable("childInfo");
    info.rec().setValue("country", country);
    userCtxt.setVariable("childInfo", info);
  }
  
  /**
   * Builds two radio buttons in group bGroup1, two toggle buttons with no group, a submit button,
   * a logout button, a selected checkbox, and a list inside panel1. It adds a submit binding that
   * writes the country, plus startup/change and reset bindings that fill the group and list.
   */
  private WidgetTemplate createToggleButtonsAndButtonGroup()
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WRadioButton rBut1 = new WRadioButton(RADIO_BUTTON1);
    rBut1.setButtonGroupID(BUTTON_GROUP1);
    WRadioButton rBut2 = new WRadioButton(RADIO_BUTTON2);
    rBut2.setButtonGroupID(BUTTON_GROUP1);
    
    WButton button = new WButton(BUTTON1_ID);
    List<String> operations = new LinkedList<String>();
    operations.add("submit");
    button.setOperations(operations);
    
    WButton button2 = new WButton(BUTTON2_ID);
    List<String> operations2 = new LinkedList<String>();
    operations2.add("logout");
    button2.setOperations(operations2);
    
    WToggleButton toglB1 = new WToggleButton(TOGGLE_BUTTON1_ID);
    WToggleButton toglB2 = new WToggleButton(TOGGLE_BUTTON2_ID);
    
    
    root.add(rBut1, new WGridConstraints(0,0));
    
    root.add(rBut2, new WGridConstraints(0,1));
    
    root.add(toglB1, new WGridConstraints(0,2));
    
    root.add(toglB2, new WGridConstraints(0,3));
    
    root.add(button, new WGridConstraints(0,4));
    
    root.add(button2, new WGridConstraints(0,5));
    
    WCheckBox check1 = new WCheckBox(CHECKBOX1);
    // Starting selected makes the submit binding use the group's selectedValue.
    check1.setSelected(true);
    WGridConstraints cs = new WGridConstraints(1,4);
    cs.setGridheight(2);
    root.add(check1, cs);
    
    WPanel panel = new WPanel(PANEL1_ID);
    panel.setScrolling(1);
    
    WList list = new WList(LIST_ID);
    panel.add(list, new WGridConstraints(0,0, true, false));
    
    WGridConstraints cs1 = new WGridConstraints(1,0);
    cs1.setGridheight(4);
    cs1.setFill(GridBagConstraints.BOTH);
    root.add(panel, cs1);
    
    // Conditional expression: if the checkbox is selected, take the group's selectedValue,
    // otherwise the list's selectedItem; the result is written to the country on submit.
    Binding bg1 = new Binding("users." + USERNAME + ":childInfo$country", "{form/" + CHECKBOX1 + ":selected}" +
    "?{form/" + BUTTON_GROUP1 + ":selectedValue}" +
    ":{form/" + LIST_ID + ":selectedItem}");
    
    EvaluationOptions eOpts = new EvaluationOptions(false, true, 0);
    eOpts.setActivator(WBindingUtils.getSubmitReference());
    
    wt.addBinding(bg1, eOpts);
    
    Binding bg2 = new Binding("form/" + BUTTON_GROUP1 + ":options", 
        "{users." + USERNAME + ":childInfo$country#options}");
    
    EvaluationOptions startOpts = new EvaluationOptions(true, true, 0);
    EvaluationOptions resetOpts = new EvaluationOptions(false, true, 0);
    resetOpts.setActivator(WBindingUtils.getResetReference());
    
    wt.addBinding(bg2, startOpts);
    // Each of these four bindings is added twice, once with the startup options and once as a new
    // Binding with the same reference and copied expression text, activated by the reset
    // reference.
    wt.addBinding(new Binding(bg2.getReference(), new Expression(bg2.getExpression().getText())), resetOpts);
    
    Binding bg3 = new Binding("form/" + LIST_ID + ":listItems", 
        "{users." + USERNAME + ":childInfo$country#options}");
    wt.addBinding(bg3, startOpts);
    wt.addBinding(new Binding(bg3.getReference(), new Expression(bg3.getExpression().getText())), resetOpts);
    
    Binding bg4 = new Binding("form/" + BUTTON_GROUP1 + ":selectedValue", 
        "{users." + USERNAME + ":childInfo$country}");
    wt.addBinding(bg4, startOpts);
    wt.addBinding(new Binding(bg4.getReference(), new Expression(bg4.getExpression().getText())), resetOpts);
    
    Binding bg5 = new Binding("form/" + LIST_ID + ":selectedItem", 
        "{users." + USERNAME + ":childInfo$country}");
    wt.addBinding(bg5, startOpts);
    wt.addBinding(new Binding(bg5.getReference(), new Expression(bg5.getExpression().getText())), resetOpts);
    
    return wt;
  }
  
  /**
   * Must run on the event dispatch thread. It installs a fresh GridBagLayout content panel, stops
   * any previous engine, and starts a new engine that renders into that panel. It then sizes the
   * frame to the root panel plus the frame insets and centers it.
   */
  private void play(WidgetTemplate wt, ContextManager contextManager)
  {
    final JPanel mainPanel = new JPanel(new GridBagLayout());
    
    frame.setContentPane(mainPanel);
    
    if (engine != null)
    {
      engine.stop();
    }
    
    // The queue is unbounded, so work beyond the five core threads waits in the queue instead of
    // starting extra threads.
    ExecutorService es = new ThreadPoolExecutor(5, 200, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    engine = new DefaultSwingWidgetEngine("Test", frame, contextManager, null, null , wt, null, UNIQUE_SCRIPT_PREFIX, null, es, null, WidgetUtils.defaultScriptCompiler())
    {
      @Override
      protected Container getMainContainer()
      {
        return mainPanel;
      }
      
      @Override
      protected void afterEngineStopped()
      {
        // Also runs when play or tearDown stops an engine; the setVisible(true) below shows the
        // frame again after a replay.
        frame.dispose();
      }
      
      @Override
      protected AbstractSwingViewer createGEViewer()
      {
        return new DefaultSwingViewer(this);
      }
    };
    
    engine.start();
    
    // Root panel size taken from the template, for example 400 x 300.
    int width = engine.getWidget().getRootPanel().getWidth();
    int height = engine.getWidget().getRootPanel().getHeight();
    
    frame.setSize(width, height);
    
    frame.setVisible(true);
    
    Dimension size = frame.getSize();
    // Insets are read after setVisible because a frame's decoration insets are known only once it
    // is displayable. For example, insets of 30, 8, 8 and 8 grow a 400 x 300 frame to 416 x 338.
    Insets insets = frame.getInsets();
    int insetwidth = insets.left + insets.right;
    int insetheight = insets.top + insets.bottom;
    
    frame.setSize((int)size.getWidth() + insetwidth, (int)size.getHeight() + insetheight);
    
    GuiUtils.centerComponent(frame);
    
  }
  
  /**
   * Adds a second image-table entry, image2, holding the decoded image bytes, and puts the list in
   * an auto-scrolling panel. It adds a periodic binding on the image expression and a startup
   * binding that runs the list-filling script.
   */
  private WidgetTemplate createWidgetWithListAndImage() throws Base64DecodingException
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WImage image = new WImage(IMAGE_ID);
    Map<String, Data> it = image.getImageTable();
    it.put(IMAGE_SECOND_KEY, new Data(Base64.decode(IMAGE_DATA)));
    image.setImageTable(it);
    
    root.add(image, new WGridConstraints(0,0));
    
    WList list = new WList(LIST_ID);
    
    
    WPanel panel = new WPanel(PANEL1_ID);
    panel.setScrollingAuto(true);
    panel.setScrolling(2);
    panel.add(list, new WGridConstraints(0,0));
    
    root.add(panel, new WGridConstraints(1,0, true, true));
    
    // Periodically switches the image expression between the user icon and the image table entries
    Binding bg = new Binding("form/" + IMAGE_ID + ":expression",
        "{form/" + IMAGE_ID + ":expression}!='" + INTERNAL_ICON_REFERENCE + "'?"
        + "({form/" + IMAGE_ID + ":expression}=='\\'image1\\''?"
        + "'\\'" + IMAGE_SECOND_KEY + "\\'':'\\'" + IMAGE_ID + "\\''):'" + INTERNAL_ICON_REFERENCE + "'");
    
    // Evaluated at startup and every 500 ms. The current text 'image1' becomes 'image2', any other
    // text except the icon reference becomes 'image1', and the icon reference maps to itself.
    wt.addBinding(bg, new EvaluationOptions(true, false, 500));
    
    
    // The target is a call of the widget script named SCRIPT_NAME with an empty expression, run
    // once at startup.
    Binding bg1 = new Binding("form/" + SCRIPT_NAME + "()", "");
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));
    // Registers the generated source under the name the binding calls.
    wt.addScript(SCRIPT_NAME, SCRIPT_CONTENTS);
    
    return wt;
  }
  
  /**
   * Two bindings on one table cell: at startup the cell is copied into the text field, and on
   * button1 click the field text is copied back.
   */
  private WidgetTemplate createWidgetWithTextField()
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root = wt.getRootPanel();
    
    WButton button = new WButton(BUTTON1_ID);
    WTextField field = new WTextField(TEXT_FIELD_ID);
    
    root.add(field, new WGridConstraints(0,0));
    
    WGridConstraints cs = new WGridConstraints(0,1);
    
    root.add(button, cs);
    
    // [1] selects row index 1 of the value table, which setUp set to "value2".
    Binding bg1 = new Binding("form/" + TEXT_FIELD_ID + ":text",
        "{common.testTable:value$field1[1]}");
    
    wt.addBinding(bg1, new EvaluationOptions(true, false, 0));
    
    Binding bg2 = new Binding("common.testTable:value$field1[1]",
        "{form/" + TEXT_FIELD_ID + ":text}");
    
    EvaluationOptions eOpts = new EvaluationOptions(false,true,0);
    eOpts.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    wt.addBinding(bg2, eOpts);
    
    return wt;
  }
  
  /**
   * Two startup bindings give the name and password fields of the users:create() call, and the
   * test expects the user to exist afterwards. button1 loads the users:list() output into the
   * editor, and button2 calls the debug function.
   */
  private WidgetTemplate createWidgetWithFunctionBindings()
  {
    WidgetTemplate wt = new WidgetTemplate();
    WRootPanel root  = wt.getRootPanel();
    
    WButton button1 = new WButton(BUTTON1_ID);
    root.add(button1, new WGridConstraints(0,0));
    
    WButton button2 = new WButton(BUTTON2_ID);
    root.add(button2, new WGridConstraints(0,1));
    
    WDataTableEditor dte = new WDataTableEditor(DTE_ID);
    
    WGridConstraints cs = new WGridConstraints(1,0);
    cs.setGridwidth(2);
    cs.setFill(GridBagConstraints.BOTH);
    
    root.add(dte, cs);
    
    Binding bg1 = new Binding("users:create()$name", "'" + TEST_USERNAME + "'");
    EvaluationOptions eOpts = new EvaluationOptions(true, false, 0);
    wt.addBinding(bg1, eOpts);
    
    Binding bg2 = new Binding("users:create()$password", "'fairlyEnoughSymbols'");
    wt.addBinding(bg2, eOpts);
    
    Binding bg3 = new Binding("form/" + DTE_ID + ":dataTable", "{users:list()}");
    
    EvaluationOptions eOpts1 = new EvaluationOptions(false, true, 0);
    eOpts1.setActivator(new Reference("form/" + BUTTON1_ID + ":click@"));
    
    wt.addBinding(bg3, eOpts1);
    
    // A function-call target with an empty expression; each button2 click should call the function
    // registered in setUp.
    Binding bg4 = new Binding("debug:" + FUNCTION_NAME + "()" , "");
    
    EvaluationOptions eOpts2 = new EvaluationOptions(false, true, 0);
    eOpts2.setActivator(new Reference("form/" + BUTTON2_ID + ":click@"));
    
    wt.addBinding(bg4, eOpts2);
    
    return wt;
  }
  
  /**
   * Restores the country, deletes the test table, and deletes the test user if it exists. It then
   * removes the debug function, stops the engine, deletes the virtual device, and disposes the
   * frame. Disconnecting comes last because every earlier step uses the connection.
   */
  @Override
  public void tearDown() throws Exception
  {
    super.tearDown();
    setCountry(startCountryValue);
    ProxyContext common = (ProxyContext)rlc.getContextManager().get(ContextUtils.commonDataContextPath(USERNAME));
    String tableName = "testTable";
    common.callFunction("delete", tableName);
    
    ProxyContext testUser = (ProxyContext)rlc.getContextManager().get(ContextUtils.userContextPath(TEST_USERNAME));
    // The user exists only if the startup bindings of testFunctionBindings created it, so the
    // delete call is skipped otherwise.
    if (testUser != null)
    {
      ProxyContext users = (ProxyContext)rlc.getContextManager().get("users");
      users.callFunction("delete", TEST_USERNAME);
    }
    Context debugContext = rlc.getContextManager().get("debug");
    debugContext.removeFunctionDefinition(FUNCTION_NAME);
    if (engine != null)
    {
      engine.stop();
    }
    
    ProxyContext devices = (ProxyContext) rlc.getContextManager().get(ContextUtils.devicesContextPath(USERNAME));
    devices.callFunction("delete", DEVICE_NAME);
    
    frame.dispose();
    rlc.disconnect();
  }
}

package com.renretec.aggregate.client.guibuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import junit.framework.TestCase;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultContextManager;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;

/**
 * The widget editor on an empty template: a label dragged from the palette onto the work form
 * becomes a component of the widget, and saving writes the template with the label into the widget
 * context. Needs a display (run under Xvfb); without one it does nothing.
 */
public class TestWidgetEditing extends TestCase
{
  private static final TableFormat CHILD_INFO_FORMAT = new TableFormat(1, 1, "<template><S><F=N>");

  /**
   * A widget context keeping its template in the "template" field of "childInfo".
   */
  public static class WidgetHolderContext extends AbstractContext<Context>
  {
    private DataTable childInfo = new DataTable(CHILD_INFO_FORMAT, (Object) null);

    public WidgetHolderContext(String name)
    {
      super(name);
    }

    @Override
    public void setupMyself() throws ContextException
    {
      super.setupMyself();
      addVariableDefinition(new VariableDefinition("childInfo", CHILD_INFO_FORMAT, true, true));
    }

    public DataTable getVchildInfo(VariableDefinition def, CallerController caller, RequestController request)
    {
      return childInfo;
    }

    public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
    {
      childInfo = value;
    }
  }

  private GUIBuilder builder;

  @Override
  protected void tearDown() throws Exception
  {
    if (builder != null)
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          builder.stop();
        }
      });
    }
    super.tearDown();
  }

  public void testLabelDroppedFromPaletteIsSaved() throws Exception
  {
    if (GraphicsEnvironment.isHeadless())
    {
      return;
    }
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);

    final WidgetHolderContext widgetContext = new WidgetHolderContext("");
    final DefaultContextManager<Context> cm = new DefaultContextManager<Context>(widgetContext, false);
    final String template = WidgetExport.exportToXML(new WidgetTemplate());

    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        builder = new GUIBuilder("test", cm, widgetContext, null, template, "test", null, Executors.newCachedThreadPool());
        builder.start();
        ((WorkFormViewer) builder.getViewer()).setDecoratedMode(true);
      }
    });
    Thread.sleep(2000);

    final JComponent[] found = new JComponent[1];
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        found[0] = paletteButton(builder.getMainFrame(), "label");
        Container parent = found[0].getParent();
        while (!(parent instanceof JTabbedPane))
        {
          parent = parent.getParent();
        }
        JTabbedPane tabs = (JTabbedPane) parent;
        for (int i = 0; i < tabs.getTabCount(); i++)
        {
          if (SwingUtilities.isDescendingFrom(found[0], tabs.getComponentAt(i)))
          {
            tabs.setSelectedIndex(i);
          }
        }
      }
    });
    Thread.sleep(500);

    // Windows of earlier tests may cover the editor: it is brought to the front before each try.
    for (int attempt = 0; attempt < 3 && builder.getWidget().getRootPanel().getChildren().isEmpty(); attempt++)
    {
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          builder.getMainFrame().toFront();
          builder.getMainFrame().requestFocus();
        }
      });
      Thread.sleep(500);
      dragOnto(found[0], builder.getViewer().getMainTemlateComponent());
      long deadline = System.currentTimeMillis() + 3000;
      while (builder.getWidget().getRootPanel().getChildren().isEmpty() && System.currentTimeMillis() < deadline)
      {
        Thread.sleep(100);
      }
    }
    assertEquals(1, builder.getWidget().getRootPanel().getChildren().size());
    WComponent label = (WComponent) builder.getWidget().getRootPanel().getChildren().get(0);
    assertEquals("label", label.getKey());
    assertNotNull(builder.getComponentRenderer(label.getName()));

    builder.callSaveTemplate();
    long deadline = System.currentTimeMillis() + 5000;
    while (widgetContext.getVariable("childInfo", null).rec().getString("template") == null && System.currentTimeMillis() < deadline)
    {
      Thread.sleep(100);
    }
    String saved = widgetContext.getVariable("childInfo", null).rec().getString("template");
    assertNotNull(saved);
    WidgetTemplate savedWidget = WidgetExport.importWidget(saved);
    assertEquals(label.getName(), ((WComponent) savedWidget.getRootPanel().getChildren().get(0)).getName());
  }

  /**
   * Drags with the mouse from the middle of one component to the middle of the other.
   */
  private static void dragOnto(Component source, Component target) throws Exception
  {
    Point from = source.getLocationOnScreen();
    from.translate(source.getWidth() / 2, source.getHeight() / 2);
    Point to = target.getLocationOnScreen();
    to.translate(target.getWidth() / 2, target.getHeight() / 2);

    Robot robot = new Robot();
    robot.setAutoDelay(20);
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 30; i++)
    {
      robot.mouseMove(from.x + (to.x - from.x) * i / 30, from.y + (to.y - from.y) * i / 30);
    }
    Thread.sleep(500);
    robot.mouseMove(to.x + 1, to.y + 1);
    Thread.sleep(500);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
  }

  private static JComponent paletteButton(Component c, String key)
  {
    if (c instanceof JComponent && ((JComponent) c).getClientProperty(TemplateComponent.class) instanceof TemplateComponent
        && key.equals(((TemplateComponent) ((JComponent) c).getClientProperty(TemplateComponent.class)).getKey()))
    {
      return (JComponent) c;
    }
    if (c instanceof Container)
    {
      for (Component child : ((Container) c).getComponents())
      {
        JComponent res = paletteButton(child, key);
        if (res != null)
        {
          return res;
        }
      }
    }
    return null;
  }
}

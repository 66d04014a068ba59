/*
 * Starts a GUI builder on the event thread over one context holding an empty exported template,
 * adds the palette's label at (10, 10), and checks that the widget model gained it and that a
 * renderer exists for it. Saving then writes back to the context's childInfo variable; the test
 * polls for the template field and imports the saved XML to compare the label's name. The builder
 * is kept in a field so tearDown can stop it on the event thread whether or not the test got
 * through.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.concurrent.Executors;

import javax.swing.JComponent;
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
 * The widget editor on an empty template: the palette's label added to the work form becomes a
 * component of the widget, and saving writes the template with the label into the widget
 * context. Needs a display (run under Xvfb); without one it does nothing.
 */
public class TestWidgetEditing extends TestCase
{
  /**
   * One record with a single string field; N makes the field nullable, which lets the context
   * start with no template and lets the test poll for null until the save arrives.
   */
  private static final TableFormat CHILD_INFO_FORMAT = new TableFormat(1, 1, "<template><S><F=N>");

  /**
   * A widget context keeping its template in the "template" field of "childInfo".
   */
  public static class WidgetHolderContext extends AbstractContext<Context>
  {
    /**
     * The (Object) cast passes one null value to the varargs constructor, giving one record whose
     * template is null rather than a null values array.
     */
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

    /**
     * The context reaches these accessors through the getV/setV-plus-variable-name pattern that
     * TestContexts exercises; the setter replaces the table outright, so later reads return
     * exactly what the save wrote.
     */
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

  public void testAddedLabelIsSaved() throws Exception
  {
    // Without a display no Swing frame can be shown, so the test returns at once and passes.
    if (GraphicsEnvironment.isHeadless())
    {
      return;
    }
    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);

    // The same context serves as the manager's root and as the widget being edited.
    final WidgetHolderContext widgetContext = new WidgetHolderContext("");
    final DefaultContextManager<Context> cm = new DefaultContextManager<Context>(widgetContext, false);
    final String template = WidgetExport.exportToXML(new WidgetTemplate());

    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // Creating and starting the builder happens on the event thread because both build Swing
        // components.
        builder = new GUIBuilder("test", cm, widgetContext, null, template, "test", null, Executors.newCachedThreadPool());
        builder.start();
        builder.getViewer().setDecoratedMode(true);
      }
    });
    // A fixed pause lets the frames started above finish laying out before the palette is
    // searched.
    Thread.sleep(2000);

    // The palette's label is added to the root as the work form's "add component" menu does it
    // (the drop from the palette is TestGuiBuilderDND's).
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // The palette button carries its TemplateComponent as a client property keyed by that
        // class; this template, the empty parent name and the point are handed to addComponent.
        JComponent button = paletteButton(builder.getMainFrame(), "label");
        builder.addComponent("", (TemplateComponent) button.getClientProperty(TemplateComponent.class), new Point(10, 10));
      }
    });
    assertEquals(1, builder.getWidget().getRootPanel().getChildren().size());
    WComponent label = (WComponent) builder.getWidget().getRootPanel().getChildren().get(0);
    assertEquals("label", label.getKey());
    assertNotNull(builder.getComponentRenderer(label.getName()));

    builder.callSaveTemplate();
    // Saving may complete after callSaveTemplate returns, so the test polls every 100 ms for up to
    // 5 s until the template field is no longer null.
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
   * Depth-first search from c that returns the first component, in pre-order, whose
   * TemplateComponent client property has the given key, or null if there is none.
   */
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

/*
 * Boots a server in this program on a throwaway copy of the home directory, then works on its
 * context tree through one caller controller. Each context is made by calling the parent's
 * "create" function with a bean turned into a table, then fetched back by the same name. Every
 * Swing window is built on the event thread through invokeAndWait or invokeLater, so the viewer
 * frame field is only touched there. In editor mode the main thread then polls the widget's
 * template forever, so closing the dashboard window, which exits the program, is what ends it.
 */
package com.renretec.aggregate.client.example;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.gui.dashboard.ScrollableDashboard;
import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.SwingWidgetComponent;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.component.WLabel;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.resource.Resource;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.widgets.Widget;

/**
 * Starts the server on a new temporary home (copied from "home" in the working directory) in this
 * program, creates a widget context of the widgets plug-in and opens the widget editor on it. Each
 * time the template is saved in the editor (its Save button), the saved widget is run in a Swing
 * viewer. It also opens a scrollable client dashboard for a dashboard context, whose elements show
 * a widget with a label. With "-noeditor" the label widget is saved into the widget context at once
 * instead of opening the editor.
 */
public class WidgetEditorExample
{
  private static final String USER = "admin";
  private static final String WIDGET = "exampleWidget";
  private static final String DASHBOARD = "exampleDashboard";

  public static void main(String[] args) throws Exception
  {
    // Only the first argument is checked: with no arguments, or anything else first, the editor
    // opens.
    boolean noEditor = args.length > 0 && "-noeditor".equals(args[0]);
    File home = Files.createTempDirectory("linkserver-example").toFile();
    FileUtils.copyDirectory(new File("home"), home);
    startServer(home);

    ContextManager cm = Server.getContextManager();
    CallerController caller = Server.getCallerController();
    // Declared final so the anonymous Runnables below can use it; it wraps the in-process context
    // manager, not a network link.
    final RemoteConnector connector = new ServerRemoteConnector(cm);

    ResourceManager.initialize(ComponentHelper.getCustomizationUrl(), Resource.class);

    // A widget context of the widgets plug-in, with its template saved into the context.
    Context widgets = cm.get(ContextUtils.widgetsContextPath(USER), caller);
    // The bean is turned into a table in Widget.FORMAT and handed to "create". The getChild call
    // below looks the new context up by the same WIDGET name, so the two names must stay equal.
    widgets.callFunction("create", caller, DataTableConversion.beanToTable(new Widget(WIDGET, "Example widget"), Widget.FORMAT, true));
    final Context widgetContext = widgets.getChild(WIDGET, caller);
    // Exported once and reused for the dashboard in both modes, so the dashboard keeps showing the
    // label widget whatever the editor saves later.
    final String labelTemplate = WidgetExport.exportToXML(labelWidget());
    if (noEditor)
    {
      // Only this mode overwrites the context's template. In editor mode the editor starts from
      // whatever the new context already holds.
      widgetContext.setVariableField("childInfo", "template", labelTemplate, caller);
    }

    // A dashboard context of the dashboards plug-in.
    Context dashboards = cm.get(ContextUtils.dashboardsContextPath(USER), caller);
    Dashboard dashboard = new Dashboard(DASHBOARD, "Example dashboard");
    // The scrollable layout and two columns here match the two-column ScrollableDashboard and the
    // two elements that showDashboard builds.
    dashboard.setLayout(Dashboard.LAYOUT_SCROLLABLE);
    dashboard.setColumns(2);
    dashboards.callFunction("create", caller, DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
    final Context dashboardContext = dashboards.getChild(DASHBOARD, caller);

    if (noEditor)
    {
      // Read back from the context rather than reusing labelTemplate, so the viewer shows what the
      // context actually stored.
      final String saved = templateOf(widgetContext, caller);
      SwingUtilities.invokeAndWait(new Runnable()
      {
        @Override
        public void run()
        {
          showWidget(connector, widgetContext, saved);
          showDashboard(connector, dashboardContext, widgetContext, labelTemplate);
        }
      });
      // Returns without polling, so in this mode nothing follows later changes to the template.
      return;
    }

    // Taken before the editor opens and used as the baseline for the loop below, so the starting
    // template only reaches the viewer once a save changes it.
    final String initial = templateOf(widgetContext, caller);
    SwingUtilities.invokeAndWait(new Runnable()
    {
      @Override
      public void run()
      {
        // Built and started on the event thread inside invokeAndWait, so main does not start
        // polling until the editor window exists.
        GUIBuilder builder = new GUIBuilder(WIDGET, connector.getContextManager(), widgetContext, null, initial, "example", connector, ComponentHelper.getIoThreadPool());
        builder.start();
        showDashboard(connector, dashboardContext, widgetContext, labelTemplate);
      }
    });

    // Runs the widget again whenever the editor saves a new template into the context.
    String shown = initial;
    while (true)
    {
      // Polls every 500 ms and never exits. String equality is used, so saving an unchanged
      // template does not reopen the viewer.
      Thread.sleep(500);
      final String current = templateOf(widgetContext, caller);
      // A null template means none has been saved yet, and it is skipped.
      if (current != null && !current.equals(shown))
      {
        shown = current;
        // Current is a fresh final local on each pass, so each queued Runnable shows the template
        // read on its own pass.
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            showWidget(connector, widgetContext, current);
          }
        });
      }
    }
  }

  private static String templateOf(Context widgetContext, CallerController caller) throws Exception
  {
    // Reads the "template" field from the record of the "childInfo" variable. It may be null,
    // which the polling loop handles.
    return widgetContext.getVariable("childInfo", caller).rec().getString("template");
  }

  /**
   * Only read and written inside showWidget, which always runs on the event thread; it holds the
   * one viewer window currently open.
   */
  private static JFrame viewerFrame;

  /**
   * Brings the server up step by step in this fixed order. The home directory is set before
   * initialConfiguration, and main reads the context manager and caller controller only after this
   * returns.
   */
  private static void startServer(File home) throws Exception
  {
    Server server = Server.getInstance();
    Server.setTesting(true);
    Server.getRuntimeConfig().setHomeDirectory(home.getAbsolutePath());
    server.initialConfiguration();
    Server.startLogging();
    server.setConfig(Server.getConfig());
    server.startDatabase();
    Server.startSecurityDirector();
    server.startSdfManager();
    server.startPluginDirector();
    server.loadContextTree();
    server.installContextPlugins();
    server.startContextManager();
    server.launchContextPlugins();
  }

  /**
   * What the widget editor's palette and save give: a root panel holding one label.
   */
  private static WidgetTemplate labelWidget()
  {
    WidgetTemplate template = new WidgetTemplate();
    WLabel label = new WLabel("label1");
    label.setText("Saved label");
    template.getRootPanel().add(label, new WGridConstraints(0, 0));
    return template;
  }

  private static SwingWidgetComponent widgetComponent(JFrame parent, RemoteConnector connector, Context widgetContext, String template)
  {
    // Each call builds and starts a new component, so the viewer and every dashboard element get
    // their own instance of the same template.
    SwingWidgetComponent component = new SwingWidgetComponent(widgetContext.getName(), parent, connector.getContextManager(), widgetContext, template, null,
        "example", connector, new ClientReferredActionExecutor(), null);
    component.start();
    return component;
  }

  /**
   * Shows the widget in the viewer window, replacing what it showed before.
   */
  private static void showWidget(RemoteConnector connector, Context widgetContext, String template)
  {
    // Disposes the previous viewer so only one viewer window is open at a time. Its default close
    // operation only hides it, so closing it by hand does not end the program.
    if (viewerFrame != null)
    {
      viewerFrame.dispose();
    }
    JFrame frame = new JFrame("Widget " + widgetContext.getPath());
    frame.getContentPane().add(widgetComponent(frame, connector, widgetContext, template), BorderLayout.CENTER);
    frame.setSize(new Dimension(420, 200));
    frame.setLocation(600, 20);
    frame.setVisible(true);
    frame.toFront();
    viewerFrame = frame;
  }

  private static void showDashboard(RemoteConnector connector, Context dashboardContext, Context widgetContext, String template)
  {
    JFrame frame = new JFrame("Dashboard " + dashboardContext.getPath());
    // The only window set to exit on close, so closing the dashboard ends the program, including
    // the endless polling loop in main.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    ScrollableDashboard dashboard = new ScrollableDashboard(dashboardContext.getPath(), 2);
    // One element per column, 0 and 1, each with its own widget component. The keys come out as
    // "element0" and "element1".
    for (int column = 0; column < 2; column++)
    {
      InternalFrame element = new InternalFrame("element" + column, widgetContext.getName() + " " + column, new WindowLocation(0, 0, column, new Dimension(200, 120)),
          widgetComponent(frame, connector, widgetContext, template), false, false, null);
      dashboard.addElement(element, true);
    }
    frame.getContentPane().add(dashboard, BorderLayout.CENTER);
    frame.setSize(new Dimension(600, 260));
    frame.setLocation(600, 700);
    frame.setVisible(true);
    frame.toFront();
  }
}

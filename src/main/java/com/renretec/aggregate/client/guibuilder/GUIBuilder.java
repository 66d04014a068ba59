/*
 * Hosts the Swing editor for widget templates, built on AbstractSwingWidgetEngine, inside a
 * maximized DefaultDockableHolder with docked palette, resources tree, properties, work form,
 * event log and, when a server root exists, entity selector frames. The constructors build an
 * empty widget, the data model and the view, and the second one can then import template XML.
 * start() launches the binding processor off the event thread, starts renderers and creates the
 * TemplateChangesManager. Until start() runs that manager is null, so callers that use it without
 * a null check need start() first. Edits run as Change objects through doSingleChange, and
 * setSelectedResourceID keeps the work-pane and tree selections in step. Drag listeners update the
 * shared symmetric and clone flags, and arrow-key nudges share the move-tracking fields.
 */
package com.renretec.aggregate.client.guibuilder;

import com.jidesoft.docking.DefaultDockableHolder;
import com.jidesoft.docking.DockableHolder;
import com.renretec.aggregate.client.Pres;
import com.renretec.aggregate.client.action.ClientReferredActionExecutor;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;
import com.renretec.aggregate.client.guibuilder.editableComponent.ContainerEditableComponent;
import com.renretec.aggregate.client.guibuilder.modifiers.Modifiers;
import com.renretec.aggregate.client.guibuilder.mouseTools.MouseTool;
import com.renretec.aggregate.client.guibuilder.mouseTools.MouseToolAdapter;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.ContainerEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.EditorRendererSupport;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext;
import com.renretec.aggregate.client.guibuilder.renderers.TransferableComponentContext.ComponentAndGUIBuilder;
import com.renretec.aggregate.client.guibuilder.renderers.WidgetComponentContextTransferHandler;
import com.renretec.aggregate.client.util.ClientUtils;
import com.renretec.aggregate.client.util.WorkerManager;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.ExtendedBinding;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.expression.ReferenceResolver;
import com.renretec.aggregate.common.resource.ResourceManager;
import com.renretec.aggregate.common.script.ScriptCompiler;
import com.renretec.aggregate.common.util.AggreGateSwingWorker;
import com.renretec.aggregate.common.util.BrowseHelper;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.UserSettings;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.aggregate.common.widget.CollectionChangeListener;
import com.renretec.aggregate.common.widget.CollectionElementAddedEvent;
import com.renretec.aggregate.common.widget.CollectionElementRemovedEvent;
import com.renretec.aggregate.common.widget.CollectionListenerAdapter;
import com.renretec.aggregate.common.widget.LoadErrorProcessor;
import com.renretec.aggregate.common.widget.TemplateComponent;
import com.renretec.aggregate.common.widget.WAbsoluteConstraints;
import com.renretec.aggregate.common.widget.WBindingUtils;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WPropertyChangeSupport;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.WidgetUtils;
import com.renretec.aggregate.common.widget.component.WButtonGroup;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.component.WContainer;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.engine.TemplateResource;
import com.renretec.aggregate.common.widget.engine.WidgetViewer;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.WidgetComponentRenderer;
import com.renretec.aggregate.component.ComponentHelper;
import com.renretec.aggregate.component.entityselector.EntityNode;
import com.renretec.aggregate.component.entityselector.EntitySelector;
import com.renretec.aggregate.component.entityselector.TransferableReference;
import com.renretec.aggregate.component.eventlog.EventLog;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;

public class GUIBuilder extends AbstractSwingWidgetEngine<WorkFormViewer> implements ClipboardOwner {

  /**
   * Values stored in resultCode. It starts as CANCELLED and becomes DONE only after a successful
   * save that closes the builder.
   */
  public static final boolean CANCELLED = false;
  public static final boolean DONE = true;
  public static final String DEVICE_CONTEXT_TYPE = "device";
  /**
   * Built once from the documentation base string plus a page name, so the result is that base
   * followed by "cl_gui_builder.htm". The Help menu opens it through BrowseHelper.
   */
  public static final String GUIBUILDER_HELP_URL = Cres.get().getString("urlDocumentation") +
      "cl_gui_builder" + "." + "htm";
  public static final String WIDGETS_HELP_URL = Cres.get().getString("urlDocumentation") +
      "ls_widgets" + "." + "htm";
  /**
   * Static, so every GUIBuilder instance returns this same executor from getActionExecutor.
   */
  protected static final ReferredActionExecutor ACTION_EXECUTOR = new ClientReferredActionExecutor();
  public static final String PROPERTIES_KEY = "properties";
  public static final String WORK_FORM_KEY = "workForm";
  public static final String EVENT_LOG_FRAME_KEY = "eventLog";
  public static final String WIDGET_PREVIEW_FRAME_KEY = "widgetPreview";
  public static final String ENTITY_SELECTOR_KEY = "entitySelector";
  /**
   * Action-map keys bound in initWorkFrameActions. Each arrow key has a pressed key and a released
   * key, because a press nudges the selection and the release records one undo step.
   */
  public static final String DOWN_KEY_ACTION = "Down";
  public static final String DOWN_KEY_RELEASED_ACTION = "DownReleased";
  public static final String RIGHT_KEY_ACTION = "Right";
  public static final String RIGHT_KEY_RELEASED_ACTION = "RightReleased";
  public static final String LEFT_KEY_ACTION = "Left";
  public static final String LEFT_KEY_RELEASED_ACTION = "LeftReleased";
  public static final String UP_KEY_ACTION = "Up";
  public static final String UP_KEY_RELEASED_ACTION = "UpReleased";
  public static final String REDO_ACTION = "Redo";
  public static final String UNDO_ACTION = "Undo";
  public static final String RUN_ACTION = "run";
  /**
   * Transparent panel that resetMainComponent stacks above the template's root component. Its
   * MouseToolAdapter gets mouse, motion and wheel events while it is visible.
   */
  private JPanel mouseToolOverlayPanel;

  /**
   * Uses one FrameWithMenuItemRelator as both the menu item's action listener and the frame's
   * dockable listener, so the check item and the frame's visibility drive each other in both
   * directions.
   */
  public static void addListenersTo(final JCheckBoxMenuItem menuItem,
      final InternalFrame frame,
      final DockableHolder dockableHolder) {
    final FrameWithMenuItemRelator relator = new FrameWithMenuItemRelator(menuItem, frame, dockableHolder);
    menuItem.addActionListener(relator);
    frame.addDockableFrameListener(relator);
  }

  /**
   * Looks up each node's context by resource ID. The LinkedHashSet keeps selection order but
   * merges nodes that map to the same context, so the result can be smaller than the input. A
   * lookup that gives null adds a null entry, which showPropertiesForComponents treats specially.
   */
  public static LinkedHashSet<WComponentContext> nodeSetToComponentContextSet(Set<TemplateResourceNode> ress, WidgetViewer viewer) {
    LinkedHashSet<WComponentContext> children = new LinkedHashSet();
    for (TemplateResourceNode tr : ress) {
      children.add(viewer.getComponentContextByName(tr.getResource().getID()));
    }
    return children;
  }

  /**
   * Builds the event log for the debug frame with two subscription patterns. Listener code is
   * ignored and server event names are hidden in the realtime view. startDebugLog makes a new one
   * on each call.
   */
  public static EventLog createWidgetEventLog(ContextManager cm) {
    EntityList events = new EntityList();
    events.add("", "*");
    events.add("*", "*");
    EventLog el = new EventLog(cm, null, new UserSettings(), events, true, false, false, true, false, true, false, false);
    el.setIgnoreListenerCode(true);
    el.getRealtime().getModel().setShowServerEventNames(false);
    return el;
  }

  /**
   * Notified in the order listeners were added. Adding the same listener twice makes it run twice,
   * since nothing checks for duplicates.
   */
  private List<GUIBuilderListener> guiBuilderListeners = new LinkedList<>();

  public void addGuiBuilderListener(GUIBuilderListener guiBuilderListener) {
    guiBuilderListeners.add(guiBuilderListener);
  }

  /**
   * Fans a container layout change out to every registered builder listener, one after another on
   * the caller's thread.
   */
  public void containerLayoutChanged(WContainer component, PropertyChangeEvent evt) {
    for (GUIBuilderListener guiBuilderListener : guiBuilderListeners) {
      guiBuilderListener.containerLayoutChanged(component, evt);
    }
  }

  public Component getMouseToolOverlayPanel() {
    return mouseToolOverlayPanel;
  }

  /**
   * Picks the drop cursor from the drop action: MOVE gets the move-drop cursor, and any other
   * action, such as COPY or LINK, gets the copy-drop cursor.
   */
  public static Cursor getDNDCursor(TransferHandler.TransferSupport info) {
    final Cursor cursor;
    if (info.getDropAction() == TransferHandler.MOVE) {
      cursor = DragSource.DefaultMoveDrop;
    } else {
      cursor = DragSource.DefaultCopyDrop;
    }
    return cursor;
  }
  /**
   * Replaced by reinitToolBar both in initView and at the end of the template constructor, so any
   * reference to this toolbar taken earlier goes stale.
   */
  private GBToolBar toolBar = new GBToolBar(this);
  private MouseToolBar mouseToolBar = new MouseToolBar(this);
  /**
   * Current mouse tool. The overlay panel asks it to paint, and stays blank while it is null.
   */
  private MouseTool mouseTool;
  /**
   * Holds each listener that addPropertyChangeListener attaches to a component, so
   * removeComponentListeners can detach it before the widget is swapped or closed.
   */
  private final Map<WComponentContext, PropertyChangeListener> contextListeners = new LinkedHashMap<>();
  private final DefaultDockableHolder dockableHolder;
  /**
   * Repaints the work pane through an AggreGateSwingWorker. elementPropertyChanged starts it after
   * every handled property change.
   */
  private final AggreGateSwingWorker workPaneRepainter;
  private boolean resultCode = CANCELLED;
  private TemplateResourcesTreeFrame resourcesFrame;
  private InternalFrame workFormFrame;
  private InternalFrame debugLogFrame;
  private PropertiesWindow propsWindow;
  private JFileChooser chooser;
  private JScrollPane wfScrollPane;
  /**
   * Null until start() runs, so the undo/redo actions, closePrompt and openTemplate check it
   * first.
   */
  private TemplateChangesManager templateChangesManager;
  private WorkerManager workerManager;
  private final WidgetComponentContextTransferHandler teTransferHandler;
  /**
   * XML of the widget at the last save that succeeded. cancel() compares it to the current XML to
   * decide whether to ask before discarding.
   */
  private String lastSavedWidget;
  /**
   * Mirrors the widget's "buttonGroups" collection into the builder. An added group gets a
   * data-model resource under the root container, and its tree node is added later on the event
   * thread. A removed group has its tree node found by name and removed at once.
   */
  private final PropertyChangeListener buttonGroupsListener = new CollectionListenerAdapter(new CollectionChangeListener() {
    @Override
    public void collectionElementAdded(CollectionElementAddedEvent evt) {
      if (evt.getPropertyName().equals("buttonGroups")) {
        final WButtonGroup gr = (WButtonGroup) evt.getAddedValue();
        getDataModel().addResource(new TemplateResource(gr.getName(), getDataModel().getRootContainerResource()));
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            getResourcesFrame().getResTree().getTreeModel().addResource("buttonGroups", gr.getName(), "buttonGroup");
          }
        });
      }
    }

    @Override
    public void collectionElementRemoved(CollectionElementRemovedEvent evt) {
      if (evt.getPropertyName().equals("buttonGroups")) {
        WButtonGroup gr = (WButtonGroup) evt.getRemovedValue();
        TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, gr.getName());
        getResourcesFrame().getResTree().getTreeModel().removeNode(node);
      }
    }
  });
  /**
   * File that openTemplateFromFile last chose. Outside confirm mode, saveTemplate writes here, and
   * while it is null saving only clears the changed flag.
   */
  private File sourceFile;
  /**
   * True while Shift is held during a drag. The work pane is told to repaint only when the flag
   * flips, not on every event.
   */
  protected boolean symmetricMode;
  private final Context widgetContext;
  /**
   * Recomputes clone and symmetric mode when the user changes modifier keys mid-drag without
   * moving the mouse.
   */
  private final DragSourceAdapter dragSourceListener = new DragSourceAdapter() {
    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
      GUIBuilder.this.getCloneModeDependingOnDragEvent(dsde);
      boolean oldSymm = symmetricMode;
      symmetricMode = (dsde.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
      if (symmetricMode != oldSymm) {
        workPane.setRepaintSuggest(true);
      }
    }
  };
  /**
   * Same update on every drag motion event, so both flags follow the keys during a drag. initView
   * registers both listeners on the JVM-wide default DragSource, and stop() removes them.
   */
  private final DragSourceMotionListener dragSourceMotionListener = new DragSourceMotionListener() {
    @Override
    public void dragMouseMoved(DragSourceDragEvent dsde) {
      GUIBuilder.this.getCloneModeDependingOnDragEvent(dsde);
      boolean oldSymm = symmetricMode;
      symmetricMode = (dsde.getGestureModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
      if (symmetricMode != oldSymm) {
        workPane.setRepaintSuggest(true);
      }
    }
  };
  /**
   * Set at the end of initView so the menus, toolbar and frames are built once even if initView is
   * called again.
   */
  private boolean inited;
  private final GBWorkPane workPane;
  private final TransferHandler containerCellTransferHandler;
  /**
   * True when the template is edited on behalf of widgetContext. The Save menu item is then left
   * out, done() and cancel() are allowed, and saveTemplate writes the XML into that context
   * instead of a file.
   */
  private final boolean confirmMode;
  /**
   * Arrow-key nudge state for setMoveMode: the direction of the current run and whether its key
   * was released. Starting with moveFinished true lets the first press in any direction through.
   */
  private int progressMoveX, progressMoveY;
  private boolean moveFinished = true;
  /**
   * Written by getCloneModeDependingOnDragEvent during drags and read through isCloneMode.
   */
  private boolean cloneMode;

  /**
   * Order matters here. Field initializers, including buttonGroupsListener, have run by the time
   * createNewWidgetObject attaches it. The work pane must exist before initView, and initView must
   * create the resources frame before its tree model is rebuilt at the end.
   */
  public GUIBuilder(String title, ContextManager cm, Context widgetContext, Context defaultServerContext, boolean confirmMode, String uniqueScriptPrefix,
      final RemoteConnector connector, ExecutorService defaultExecutor) {
    super(title, null, cm, defaultServerContext, null, null, null, uniqueScriptPrefix, connector, defaultExecutor, true);
    createNewWidgetObject();
    this.widgetContext = widgetContext;
    this.confirmMode = confirmMode;

    dockableHolder = new DefaultDockableHolder();

    workPaneRepainter = new AggreGateSwingWorker() {
      @Override
      public void run() {
        getWorkPane().repaint();
      }
    };

    // Leaves closing to the windowClosing handler below, so unsaved changes can be saved or the
    // close can be cancelled.
    dockableHolder.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    // A non-null title is prefixed to the builder name, for example "Pumps - " followed by the
    // builder name. A null title gives the builder name alone.
    dockableHolder.setTitle((title != null ? title + " - " : "") + Pres.get().getString("gbGUIBuilder"));
    dockableHolder.setIconImage(ResourceManager.getImageIcon("fr_gui_builder").getImage());

    dockableHolder.getDockingManager().setInitSplitPriority(0);
    dockableHolder.getDockingManager().setShowWorkspace(false);
    dockableHolder.getDockingManager().resetToDefault();

    // Sized to the full screen at the origin before being maximized, so it still covers the screen
    // if maximizing is not honoured.
    final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    dockableHolder.setSize(screenSize);
    dockableHolder.setLocation(0, 0);
    dockableHolder.setExtendedState(JFrame.MAXIMIZED_BOTH);

    teTransferHandler = new WidgetComponentContextTransferHandler(this);
    containerCellTransferHandler = new OccupiedCellTransferHandler(this);

    // If nothing has changed, closePrompt returns NO_OPTION without asking, and the builder stops
    // with result CANCELLED. Yes saves on a worker and stops only if the save succeeded. Cancel
    // keeps the window open. Any other answer, such as dismissing the dialog, stops the builder
    // with resultCode left as it was.
    dockableHolder.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        final int code = closePrompt(Pres.get().getString("gbSaveChanges"));
        switch (code) {
          case JOptionPane.NO_OPTION:
            setResultCode(CANCELLED);
            break;
          case JOptionPane.YES_OPTION:
            // saveTemplate throws on the event dispatch thread, so the save runs on a managed
            // worker, and done() acts on its Boolean result back on the event thread.
            getWorkerManager().addWorker(new SwingWorker<Boolean, Object>() {
              @Override
              protected Boolean doInBackground() throws Exception {
                return saveTemplate();
              }

              @Override
              protected void done() {
                try {
                  if (Boolean.TRUE.equals(get())) {
                    setResultCode(DONE);
                    stop();
                  }
                } catch (Exception ex) {
                  // Wraps any failure from get(), including an exception thrown by saveTemplate,
                  // so it is not swallowed by the worker.
                  throw new IllegalStateException(ex.getMessage(), ex);
                }
              }
            });
            return;
          case JOptionPane.CANCEL_OPTION:
            return;
          default:
            break;
        }
        stop();
      }
    });

    workPane = new GBWorkPane(this);
    // Built before the view, but it only becomes part of the layout when resetMainComponent stacks
    // it over the template.
    mouseToolOverlayPanel = createMouseToolOverlayPanel();

    // Clears the model and viewer, then rebuilds both from the empty widget set up above, so the
    // tree rebuilt after initView has a consistent model to read.
    getDataModel().empty();
    getViewer().emptyContents(true);

    getDataModel().rebuildFromWidget(getWidget());

    initView();

    try {
      getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();
    } catch (ContextException ex) {
      throw new IllegalStateException("Unexpected errror rebuilding components tree model", ex);
    }
  }

  /**
   * Always opens in confirm mode. A null template starts a blank one. Load errors for single
   * components or properties are collected and replayed as events, while a failed import shows an
   * error and falls back to a blank template.
   */
  public GUIBuilder(String title, ContextManager cm, Context widgetContext, Context defaultServerContext, String template, String uniqueScriptPrefix,
      final RemoteConnector connector, ExecutorService defaultExecutor) {
    this(title, cm, widgetContext, defaultServerContext, true, uniqueScriptPrefix, connector, defaultExecutor);
    if (template != null) {
      try {
        final LoadErrorProcessor errorProcessor = new DefaultLoadErrorProcessor();
        final WidgetTemplate widgetTemplate = WidgetExport.importWidget(template, null, errorProcessor);
        openTemplate(widgetTemplate, false);
        // Each collected error fires a "loadError" event on the root component context, carrying
        // the component name as context, the property name or null as entity, and the message. The
        // LinkedHashMap keeps them in the order they occurred.
        if (errorProcessor.getErrors().size() > 0) {
          for (Map.Entry<EntityReference, Exception> entry : errorProcessor.getErrors().entrySet()) {
            String message = entry.getValue().getMessage();
            // Some exceptions carry no message, so their toString text, at least the class name,
            // is used instead.
            if (message == null) {
              message = entry.getValue().toString();
            }
            getViewer().getComponentContextManager().getRoot().fireEvent("loadError", entry.getKey().getContext(), entry.getKey().getEntity(), message);
          }
        }
      } catch (Exception ex) {
        final Exception readException = new IOException("Failed to read widget: " + ex.getMessage(), ex);
        showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), readException);
        // The blank template replaces whatever the failed import left behind. newTemplate skips
        // its save prompt because this instance is in confirm mode.
        newTemplate();
      }
    } else {
      newTemplate();
    }

    // initView already built a toolbar. This builds a fresh one so its state reflects the template
    // opened above.
    reinitToolBar();
  }

  @Override
  public boolean isEditor() {
    return true;
  }

  /**
   * Binding-processor startup runs on a managed worker, and a failure there is only logged. The
   * work-form content pane is cleared, and the scroll pane made in initEventLog is added to fill
   * it both ways. Only at the end is the changes manager created and the undo/redo buttons synced,
   * so edits made during startup are not recorded as steps.
   */
  @Override
  public void start() {
    getWorkerManager().addWorker(new SwingWorker<Object, Object>() {
      @Override
      protected Object doInBackground() {
        try {
          startBindingProcessor();
        } catch (Exception ex) {
          Log.BINDINGS.warn("Failed to start binding processor", ex);
        }
        return null;
      }
    });
    getViewer().startRenderers();

    workFormFrame.getContentPane().removeAll();
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    workFormFrame.getContentPane().add(wfScrollPane, constraints);

    mouseToolBar.attach();

    // Selects the resource with the empty ID through a separate AggreGateSwingWorker rather than
    // inline.
    new AggreGateSwingWorker() {
      @Override
      public void run() {
        setSelectedResourceID("", true, true);
      }
    }.start();

    dockableHolder.setVisible(true);
    dockableHolder.toFront();
    dockableHolder.requestFocus();

    try {
      templateChangesManager = new TemplateChangesManager(this);
    } catch (ParserConfigurationException ex) {
      throw new IllegalStateException("Failed to create TemplateChangesManager: " + ex.getMessage(), ex);
    }

    getToolBar().syncUndoRedoButtons();
  }

  /**
   * The default DragSource is shared across the JVM, so both drag listeners are removed here, or
   * they would keep calling into this closed builder. Widget listeners are detached and the widget
   * closed before the listener monitor reports leftovers. Disposing the frame and clearing focus
   * happen asynchronously.
   */
  @Override
  public void stop() {
    super.stop();
    if (workerManager != null) {
      workerManager.stopWorkers();
    }

    getResourcesFrame().getResTree().getTreeModel().removeAllListeners();

    DragSource.getDefaultDragSource().removeDragSourceMotionListener(dragSourceMotionListener);
    DragSource.getDefaultDragSource().removeDragSourceListener(dragSourceListener);

    removeComponentListeners();
    WPropertyChangeSupport.getListenersMonitor().reportRemained();

    new AggreGateSwingWorker() {
      @Override
      public void run() {
        dockableHolder.dispose();
        KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
      }
    }.start();
  }

  @Override
  public DefaultDockableHolder getMainFrame() {
    return dockableHolder;
  }

  @Override
  public void errorInBindingProcessor(Binding binding, int method, String activator, Exception error) {
    Log.BINDINGS.warn("Error processing binding: " + binding + ": " + error.getMessage(), error);
  }

  /**
   * Rebuilds the work pane as an OverlayLayout panel with the overlay added first. Swing paints
   * the child at index 0 on top, so when visible the transparent overlay sits above the template
   * and gets mouse events before it. The default mouse tool is then reactivated for the new
   * content.
   */
  @Override
  public void resetMainComponent() {
    workPane.removeAll();

    final JPanel layeredPane = new JPanel();
    layeredPane.setLayout(new OverlayLayout(layeredPane));
    layeredPane.add(mouseToolOverlayPanel);

    layeredPane.add(getViewer().getMainTemplateComponent(), GUIEngineUtilities.getRootGridConstraints());

    workPane.add(layeredPane, GUIEngineUtilities.getRootGridConstraints());
    mouseToolBar.activateDefaultTool();
    workPane.revalidate();
    workPane.repaint();
  }

  /**
   * Detaches listeners from the outgoing widget and closes it before the engine switches widgets.
   * On the first call from the constructor there is no widget yet, so this step is skipped.
   */
  @Override
  public void setWidget(WidgetTemplate widget) {
    if (getWidget() != null) {
      removeComponentListeners();
    }

    super.setWidget(widget);
  }

  /**
   * Nothing needs to happen when another owner replaces this builder's clipboard contents.
   */
  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
  }

  @Override
  public ReferredActionExecutor getActionExecutor() {
    return ACTION_EXECUTOR;
  }

  @Override
  public ScriptCompiler getScriptCompiler() {
    // Returns the compiler created by the field initializer near the XML filter below.
    return scriptCompiler;
  }

  @Override
  public void showErrorToClient(String title, String message, Exception ex) {
    ClientUtils.showError(getMainFrame(), Level.WARN, title, message, ex);
  }

  @Override
  protected WorkFormViewer createGEViewer() {
    return new WorkFormViewer(this);
  }

  @Override
  protected void afterEngineStopped() {
  }

  public void setMouseTool(MouseTool mouseTool) {
    this.mouseTool = mouseTool;
  }

  public MouseTool getMouseTool() {
    return mouseTool;
  }

  /**
   * The overlay is shown only while a mouse tool is active. It switches to a crosshair cursor on
   * show and back to the default cursor on hide.
   */
  public void enableMouseToolOverlayPanel() {
    mouseToolOverlayPanel.setVisible(true);
    mouseToolOverlayPanel.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
  }

  public void disableMouseToolOverlayPanel() {
    mouseToolOverlayPanel.setVisible(false);
    mouseToolOverlayPanel.setCursor(Cursor.getDefaultCursor());
  }

  public DefaultDockableHolder getDockableHolder() {
    return dockableHolder;
  }

  /**
   * Event-thread entry point for saving. The save runs on a managed worker, and its Boolean result
   * is ignored here.
   */
  public void callSaveTemplate() {
    getWorkerManager().addWorker(new SwingWorker<Boolean, Object>() {
      @Override
      protected Boolean doInBackground() throws Exception {
        return saveTemplate();
      }
    });
  }

  /**
   * Removes the current toolbar and adds a new one at NORTH with a one-pixel black top border. The
   * getToolBar() reference changes after each call.
   */
  private void reinitToolBar() {
    dockableHolder.remove(toolBar);
    toolBar = new GBToolBar(this);
    toolBar.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.BLACK));
    dockableHolder.add(toolBar, BorderLayout.NORTH);
  }

  /**
   * Builds the menu bar and the docked frames in a fixed order. The palette, resources, properties
   * and work-form frames come first, then the shared drag listeners, then initEventLog, which also
   * creates the work-form scroll pane that start() later uses. The entity selector is added only
   * when the server context manager has a root. The palette's drag source is set up last, once
   * every frame is docked.
   */
  private void initView() {
    if (inited) {
      return;
    }

    workPane.initView();

    final JMenuBar mainMenu = new JMenuBar();
    dockableHolder.setJMenuBar(mainMenu);

    final JMenu fileMenu = new JMenu();
    fileMenu.setMnemonic('F');
    fileMenu.setText(Pres.get().getString("mfFile"));
    final JMenu viewMenu = new JMenu();
    viewMenu.setMnemonic('V');
    viewMenu.setText(Pres.get().getString("mfView"));
    final JMenu helpMenu = new JMenu();
    helpMenu.setMnemonic('H');
    helpMenu.setText(Cres.get().getString("help"));

    final JMenuItem openTemplate = new JMenuItem(Pres.get().getString("gbOpenTemplate"));
    openTemplate.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        openTemplateFromFile();
      }
    });

    final JMenuItem newTemplate = new JMenuItem(Pres.get().getString("gbNewTemplate"));
    newTemplate.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        newTemplate();
      }
    });

    final JMenuItem saveTemplateToFile = new JMenuItem(Pres.get().getString("gbSaveToFile"));
    saveTemplateToFile.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          saveTemplateToFile();
        } catch (FileNotFoundException ex) {
          showErrorToClient(null, Pres.get().getString("gbFileDoesntExist"), ex);
        }
      }
    });

    fileMenu.add(newTemplate);
    fileMenu.add(openTemplate);

    // Saving back to the source file is offered only outside confirm mode. In confirm mode, saving
    // goes through done() instead.
    if (!confirmMode) {
      final JMenuItem saveTemplate = new JMenuItem(Pres.get().getString("gbSaveTemplate"));
      saveTemplate.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
          callSaveTemplate();
        }
      });
      fileMenu.add(saveTemplate);
    }

    fileMenu.add(saveTemplateToFile);

    final JMenuItem resetLayoutMenuItem = new JMenuItem(Pres.get().getString("mfResetLayout"));
    resetLayoutMenuItem.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        getMainFrame().getDockingManager().resetToDefault();
      }
    });

    viewMenu.add(resetLayoutMenuItem);

    final JCheckBoxMenuItem resourcesMItem = new JCheckBoxMenuItem(Pres.get().getString("gbResourcesWindow"));
    viewMenu.add(resourcesMItem);

    final JCheckBoxMenuItem paletteMItem = new JCheckBoxMenuItem(Pres.get().getString("gbPaletteWindow"));
    viewMenu.add(paletteMItem);

    final JCheckBoxMenuItem propsMItem = new JCheckBoxMenuItem(Pres.get().getString("gbPropertiesWindow"));
    viewMenu.add(propsMItem);

    final JCheckBoxMenuItem esMItem = new JCheckBoxMenuItem(Pres.get().getString("gbEntitySelectorWindow"));
    viewMenu.add(esMItem);

    // Starts checked, matching the mouse toolbar, which is visible by default. Unticking it hides
    // the toolbar.
    final JCheckBoxMenuItem mtpMItem = new JCheckBoxMenuItem(Pres.get().getString("gbMouseToolsPanel"), true);
    viewMenu.add(mtpMItem);

    final JCheckBoxMenuItem evenLogMenuItem = new JCheckBoxMenuItem(Cres.get().getString("elEventLog"));
    viewMenu.add(evenLogMenuItem);

    mtpMItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        mouseToolBar.setVisible(mtpMItem.isSelected());
      }
    });

    final JMenuItem guiBuilderHelp = new JMenuItem(Pres.get().getString("gbOpenBuilderHelp"));
    // A failure to open the help page is only logged, and the builder keeps running.
    guiBuilderHelp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          BrowseHelper.browse(new URI(GUIBUILDER_HELP_URL), ComponentHelper.getConfig().getHomeDirectory());
        } catch (Exception ex) {
          Log.GUIBUILDER.warn("Failed to open GUI Builder Help page", ex);
        }
      }
    });

    final JMenuItem widgetsHelp = new JMenuItem(Pres.get().getString("gbOpenWidgetsHelp"));
    widgetsHelp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          BrowseHelper.browse(new URI(WIDGETS_HELP_URL), ComponentHelper.getConfig().getHomeDirectory());
        } catch (Exception ex) {
          Log.GUIBUILDER.warn("Failed to open Widgets Help page", ex);
        }
      }
    });

    helpMenu.add(guiBuilderHelp);
    helpMenu.add(widgetsHelp);

    fileMenu.setOpaque(false);
    mainMenu.add(fileMenu);
    viewMenu.setOpaque(false);
    mainMenu.add(viewMenu);
    helpMenu.setOpaque(false);
    mainMenu.add(helpMenu);

    reinitToolBar();

    final TemplateComponentsPalette paletteFrame = initComponentsPalette(paletteMItem);
    initResourceFrame(resourcesMItem);
    initPropertiesEditor(propsMItem);
    initWorkFormFrame();
    DragSource.getDefaultDragSource().addDragSourceMotionListener(dragSourceMotionListener);
    DragSource.getDefaultDragSource().addDragSourceListener(dragSourceListener);

    initEventLog(evenLogMenuItem);

    dockableHolder.getDockingManager().activateFrame(workFormFrame.getKey());
    if (getServerContextManager().getRoot() != null) {
      initEntitySelector(esMItem);
    }
    paletteFrame.initDNDSource();
    inited = true;
  }

  /**
   * Docks the palette frame and links it to its View menu item. The frame is returned because
   * initView must set up its drag source after the other frames are docked.
   */
  private TemplateComponentsPalette initComponentsPalette(final JCheckBoxMenuItem paletteMItem) {
    final WindowLocation location = new WindowLocation(0, 0, 0, InternalFrame.SIZE_GB_PALETTE);
    final TemplateComponentsPalette paletteFrame = new TemplateComponentsPalette(location);
    dockableHolder.getDockingManager().addFrame(paletteFrame);
    addListenersTo(paletteMItem, paletteFrame, dockableHolder);
    return paletteFrame;
  }

  /**
   * Creates the scrollable wrapper for the work pane here, not in initWorkFormFrame. It then
   * builds the event-log frame and starts logging events from the viewer's component contexts.
   */
  private void initEventLog(JCheckBoxMenuItem evenLogMenuItem) {
    wfScrollPane = new JScrollPane(workPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    wfScrollPane.setBorder(null);
    debugLogFrame = initEventLogFrame(evenLogMenuItem);
    startDebugLog(getViewer().getComponentContextManager());
  }

  private void initPropertiesEditor(JCheckBoxMenuItem propsMItem) {
    final WindowLocation propslocation = new WindowLocation(0, 3, 0, InternalFrame.SIZE_GB_PROPERTIES_EDITOR);
    propsWindow = new PropertiesWindow(propslocation);
    dockableHolder.getDockingManager().addFrame(propsWindow);
    addListenersTo(propsMItem, propsWindow, dockableHolder);
  }

  private void initResourceFrame(JCheckBoxMenuItem resourcesMItem) {
    WindowLocation trLocation = new WindowLocation(0, 1, 0, InternalFrame.SIZE_GB_RESOURCES);
    resourcesFrame = new TemplateResourcesTreeFrame(this, trLocation);
    dockableHolder.getDockingManager().addFrame(resourcesFrame);
    addListenersTo(resourcesMItem, resourcesFrame, dockableHolder);
  }

  /**
   * The work form cannot be hidden. Its GridBagLayout content pane lets start() add the scroll
   * pane with fill BOTH and weight 1.
   */
  private void initWorkFormFrame() {
    WindowLocation wfLocation = new WindowLocation(0, 2, 0, InternalFrame.SIZE_GB_WORK_FORM);
    workFormFrame = new InternalFrame(WORK_FORM_KEY, Pres.get().getString("gbWorkForm"), wfLocation, null, false, false, "cl_gui_builder_work_form");
    workFormFrame.setHidable(false);
    workFormFrame.setLayout(new BorderLayout());
    workFormFrame.getContentPane().setLayout(new GridBagLayout());
    dockableHolder.getDockingManager().addFrame(workFormFrame);
    initWorkFrameActions();
  }

  /**
   * Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whenever the builder window has focus,
   * whatever child holds it. Each arrow press nudges the selection one unit, and the matching
   * release records the move. F5 fires on key release and runs the preview.
   */
  private void initWorkFrameActions() {
    InputMap im = workFormFrame.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, false), UNDO_ACTION);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), DOWN_KEY_ACTION);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, true), DOWN_KEY_RELEASED_ACTION);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false), RIGHT_KEY_ACTION);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, true), RIGHT_KEY_RELEASED_ACTION);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false), LEFT_KEY_ACTION);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, true), LEFT_KEY_RELEASED_ACTION);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), UP_KEY_ACTION);
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, true), UP_KEY_RELEASED_ACTION);

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true), RUN_ACTION);

    ActionMap am = workFormFrame.getActionMap();

    am.put(UNDO_ACTION, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Undo and redo do nothing before start() has created the changes manager, or when there
        // is no step to undo or redo.
        if (getTemplateChangesManager() != null && getTemplateChangesManager().canUndo()) {
          getTemplateChangesManager().undo();
        }
      }
    });

    am.put(RIGHT_KEY_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(1, 0, false);
      }
    });
    am.put(RIGHT_KEY_RELEASED_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(1, 0, true);
      }
    });

    am.put(LEFT_KEY_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(-1, 0, false);
      }
    });
    am.put(LEFT_KEY_RELEASED_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(-1, 0, true);
      }
    });

    am.put(UP_KEY_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(0, -1, false);
      }
    });
    am.put(UP_KEY_RELEASED_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(0, -1, true);
      }
    });

    am.put(DOWN_KEY_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(0, 1, false);
      }
    });
    am.put(DOWN_KEY_RELEASED_ACTION, new AbstractAction() {

      @Override
      public void actionPerformed(ActionEvent e) {
        moveSelectedComponents(0, 1, true);
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, false), REDO_ACTION);
    am.put(REDO_ACTION, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (getTemplateChangesManager() != null && getTemplateChangesManager().canRedo()) {
          getTemplateChangesManager().redo();
        }
      }
    });

    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false), "RemoveResource");
    am.put("RemoveResource", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Delete removes resources only when the resources frame or the work form is active, so
        // pressing Delete in the properties editor does not delete components.
        if (resourcesFrame.isActive() || workFormFrame.isActive()) {
          removeSelectedResources();
        }
      }
    });
    am.put(RUN_ACTION, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        getToolBar().runPreview();
      }
    });
  }

  /**
   * The selector tree can drag entity references out and accepts drops on nodes (DropMode.ON).
   * Dropping a form component from this builder onto an entity creates bindings through
   * EntitySelectorTransferHandler.
   */
  public void initEntitySelector(JCheckBoxMenuItem esMItem) {
    final EntitySelector esComponent = new EntitySelector(dockableHolder, getServerContextManager(), null, getServerContextManager().getRoot(),
        getDefaultServerContext(), null, true, false, true, true, true, true);

    esComponent.getTree().setDragEnabled(true);
    esComponent.getTree().setDropMode(DropMode.ON);
    esComponent.getTree().setTransferHandler(new EntitySelectorTransferHandler(esComponent));
    final WindowLocation esLocation = new WindowLocation(0, 1, 1, InternalFrame.SIZE_GB_ENTITY_SELECTOR);
    final InternalFrame entitySelectorFrame = new InternalFrame(ENTITY_SELECTOR_KEY, Pres.get().getString("gbEntitySelector"),
        esLocation, esComponent, false, false, "cl_gui_builder_entity_selector");
    dockableHolder.getDockingManager().addFrame(entitySelectorFrame);
    addListenersTo(esMItem, entitySelectorFrame, dockableHolder);
    for (MouseListener ml : esComponent.getMouseListeners()) {
      ml.toString();
    }

  }

  /**
   * The event-log frame is only built and linked to its menu item here. startDebugLog docks it on
   * first use.
   */
  public InternalFrame initEventLogFrame(JCheckBoxMenuItem menuItem) {
    final WindowLocation location = new WindowLocation(0, 2, 0, InternalFrame.SIZE_GB_WORK_FORM);
    final InternalFrame eventLogFrame = new InternalFrame(EVENT_LOG_FRAME_KEY, Cres.get().getString("elEventLog"), location, null, false, false, "ls_widgets_event_log");
    eventLogFrame.getContentPane().setLayout(new GridBagLayout());
    addListenersTo(menuItem, eventLogFrame, dockableHolder);
    return eventLogFrame;
  }

  /**
   * The overlay paints the current mouse tool on a copy of the Graphics, which is disposed
   * afterwards, so changes the tool makes to transform, clip or colour do not affect later
   * painting. One adapter serves mouse, motion and wheel events.
   */
  private JPanel createMouseToolOverlayPanel() {
    final JPanel mouseToolOverlayPanel = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (mouseTool != null) {
          final Graphics2D gg = (Graphics2D) g.create();
          mouseTool.paintOverlayPanel(gg);
          gg.dispose();
        }
      }
    };
    mouseToolOverlayPanel.setOpaque(false);

    final MouseToolAdapter mouseToolAdapter = new MouseToolAdapter(this);
    mouseToolOverlayPanel.addMouseListener(mouseToolAdapter);
    mouseToolOverlayPanel.addMouseMotionListener(mouseToolAdapter);
    mouseToolOverlayPanel.addMouseWheelListener(mouseToolAdapter);

    return mouseToolOverlayPanel;
  }

  /**
   * Asks only when the changes manager exists and reports changes. Otherwise it returns NO_OPTION,
   * which callers take as permission to go on without saving.
   */
  private int closePrompt(String title) {
    if (getTemplateChangesManager() != null && getTemplateChangesManager().isChanged()) {
      return JOptionPane.showConfirmDialog(dockableHolder, title, Cres.get().getString("confirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
    }
    return JOptionPane.NO_OPTION;
  }

  /**
   * Clone mode is on when the dragged form component comes from another GUIBuilder, or when Ctrl
   * is held. If the transferable lacks the form-component flavor, the exception is ignored and
   * only Ctrl decides. For example, a drag from another builder window without Ctrl still clones.
   */
  public void getCloneModeDependingOnDragEvent(DragSourceDragEvent dsde) {
    final Transferable transferable = dsde.getDragSourceContext().getTransferable();
    boolean anotherGuiBuilder = false;
    try {
      ComponentAndGUIBuilder cagb = (ComponentAndGUIBuilder) transferable.getTransferData(TransferableComponentContext.getFormComponentFlavor());
      if (cagb != null) {
        anotherGuiBuilder = cagb.getGuiBuilder() != this;
      }
    } catch (Exception ignored) {
    }
    cloneMode = anotherGuiBuilder || (dsde.getGestureModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
  }

  public boolean isSymmetricMode() {
    return symmetricMode;
  }

  /**
   * Logs each load error and records it under an EntityReference of component and property, with a
   * null property for component-level errors. The template constructor later replays the map as
   * loadError events.
   */
  private static final class DefaultLoadErrorProcessor implements LoadErrorProcessor {

    private final Map<EntityReference, Exception> errors = new LinkedHashMap<>();

    @Override
    public boolean processComponentLoadError(Exception e, String component) {
      Log.GUIBUILDER.warn(MessageFormat.format(Pres.get().getString("gbErrorComponentLoad"), component), e);
      errors.put(new EntityReference(component, null), e);
      return true;
    }

    @Override
    public boolean processPropertyLoadError(Exception e, String property, String component) {
      Log.GUIBUILDER.warn(MessageFormat.format(Pres.get().getString("gbErrorLoadComponentProperty"), property, component), e);
      errors.put(new EntityReference(component, property), e);
      return true;
    }

    @Override
    public Map<EntityReference, Exception> getErrors() {
      return errors;
    }

  }

  public TemplateResourcesTreeFrame getResourcesFrame() {
    return resourcesFrame;
  }

  public PropertiesWindow getPropsWindow() {
    return propsWindow;
  }

  /**
   * Created once and reused, so it keeps its directory between the open and save dialogs. When a
   * main frame exists it starts in that frame's common directory.
   */
  protected JFileChooser getFileChooser() {
    if (chooser == null) {
      chooser = new JFileChooser();
      chooser.addChoosableFileFilter(new XmlFilesFilter());

      File dir;
      if (ComponentHelper.getMainFrame() != null) {
        dir = ComponentHelper.getMainFrame().getCommonDirectory();
      } else {
        dir = null;
      }

      if (dir != null) {
        chooser.setCurrentDirectory(dir);
      }
    }

    return chooser;
  }

  /**
   * Blocks change recording and the toolbar while the template loads, and unblocks both in
   * finally. That happens when this method returns, before the background binding restart
   * finishes. The old widget is detached by setWidget before the new one gets the button-group
   * listener. Any load failure, including a tree-rebuild ContextException rethrown as IOException,
   * shows an error and falls back to a blank template.
   */
  public void openTemplate(WidgetTemplate template, boolean startRenderers) {
    if (templateChangesManager != null) {
      templateChangesManager.setStopSaves(true);
      getToolBar().setBlocked(true);
    }
    try {
      getDataModel().empty();

      setWidget(template);
      getWidget().addPropertyChangeListener(buttonGroupsListener);
      getViewer().emptyContents(true);
      getDataModel().rebuildFromWidget(getWidget());
      getWorkPane().setSelectedNode(null);

      try {
        getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();
      } catch (ContextException ex) {
        throw new IOException("Incorrect template document: " + ex.getMessage(), ex);
      }

      resetMainComponent();

      // The binding processor restarts off the event thread, and a failure is only logged.
      // Renderers are started after the restart, in done(), when the caller asks for it.
      getWorkerManager().addWorker(new SwingWorker<Exception, Object>() {
        @Override
        protected Exception doInBackground() {
          try {
            restartBindingProcessor();
            return null;
          } catch (Exception ex) {
            return ex;
          }
        }

        @Override
        protected void done() {
          try {
            final Exception res = get();
            if (res != null) {
              Log.BINDINGS.warn("Failed to restart BindingProcessor", res);
            }
            if (startRenderers) {
              getViewer().startRenderers();
            }
          } catch (Exception ex) {
            throw new IllegalStateException(ex.getMessage(), ex);
          }
        }
      });
    } catch (Exception ex) {
      showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), ex);
      newTemplate();
    } finally {
      if (templateChangesManager != null) {
        templateChangesManager.setStopSaves(false);
        getToolBar().setBlocked(false);
      }
    }
  }

  /**
   * A missing file offers to reopen the dialog by calling this method again. sourceFile is set
   * before the import, so it stays set even when the import fails. The step is recorded without a
   * null check, so start() must have run.
   */
  public void openTemplateFromFile() {
    final JFileChooser chooser = getFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(Pres.get().getString("gbOpenTemplateFile"));

    int result = chooser.showOpenDialog(dockableHolder);

    if (result == JFileChooser.APPROVE_OPTION) {
      if (ComponentHelper.getMainFrame() != null) {
        ComponentHelper.getMainFrame().setCommonDirectory(chooser.getCurrentDirectory());
      }

      final File file = chooser.getSelectedFile();

      if (file == null || !file.exists()) {
        int ret = JOptionPane.showConfirmDialog(dockableHolder, Pres.get().getString("gbFileDoesntExist") + ". \n"
            + Pres.get().getString("gbReturnOpenDialog"), Pres.get().getString("gbFileDoesntExist"), JOptionPane.YES_NO_OPTION);
        if (ret == JOptionPane.YES_OPTION) {
          openTemplateFromFile();
        }
        return;
      }

      sourceFile = file;
      try {
        final WidgetTemplate template = WidgetExport.importWidget(file);
        openTemplate(template, true);
        setSelectedResourceID("", true, true);
      } catch (Exception ex) {
        final Exception readException = new IOException("Failed to read widget: " + ex.getMessage(), ex);
        showErrorToClient(null, Pres.get().getString("gbFailedReadTemplate"), readException);
        newTemplate();
      }
      templateChangesManager.addChangesStep(Pres.get().getString("gbOpenFromFile") + ": " + file.getName());
    }
  }

  /**
   * The listener is attached before setWidget, so button groups added to the new widget reach the
   * model and tree from the start.
   */
  private void createNewWidgetObject() {
    final WidgetTemplate widget = WidgetTemplate.createEmptyWidget();
    widget.addPropertyChangeListener(buttonGroupsListener);
    setWidget(widget);
  }

  /**
   * The named context must be a container. Inside one undoable change, a container renderer with
   * its own handler for template components inserts the new one. Otherwise the point, given in the
   * root component's coordinates, is converted into the renderer's production to pick default
   * constraints, and a tree node is added. The change description names the new resource ID.
   */
  public void addComponent(final String name, final TemplateComponent comp, Point point) {
    final WContainer container = (WContainer) getViewer().getComponentContextByName(name).getComponent();
    final AbstractEditorRenderer renderer = getComponentRenderer(container);
    getTemplateChangesManager().doSingleChange(new Change() {
      @Override
      public String invoke() {
        CustomTransferHandler cth = renderer.getCustomTransferHandler(TransferableTemplateComponent.getTemplateComponentFlavor());
        TemplateResourceNode child;
        if (cth != null) {
          child = cth.insertNewComponent(GUIBuilder.this, comp.getKey(), container);
        } else {
          Point where = SwingUtilities.convertPoint(null, point, renderer.getProduction());
          WConstraints cs = ((ContainerEditorRenderer) renderer).getEditableComponent().getChildDefaultConstraints(comp.getKey(), where);

          child = getResourcesFrame().getResTree().getTreeModel().addNode(name, comp.getKey(), cs, true);

          WComponentContext newCtx = getViewer().getComponentContextByName(child.getResource().getID());
          getTemplateChangesManager().deferComponentSizeRevalidation(newCtx.getComponent());
        }
        return Pres.get().getString("gbInsertNewComponent") + ": '" + child.getResource().getID() + "'";
      }
    }
    );
  }

  public void newTemplate() {
    // Outside confirm mode, any answer other than No leaves the current template in place,
    // including Yes. In confirm mode the prompt is skipped.
    if (!isConfirmMode() && closePrompt(Pres.get().getString("gbSaveChanges")) != JOptionPane.NO_OPTION) {
      return;
    }
    if (getTemplateChangesManager() != null) {
      getTemplateChangesManager().setStopSaves(true);
    }

    createNewWidgetObject();
    getDataModel().empty();
    getViewer().emptyContents(true);
    getDataModel().rebuildFromWidget(getWidget());
    resetMainComponent();
    try {
      getResourcesFrame().getResTree().getTreeModel().rebuildFromModel();
    } catch (ContextException ex) {
      Log.GUIBUILDER.warn("Failed to create new template: " + ex.getMessage(), ex);
    }

    workPane.revalidate();
    new AggreGateSwingWorker() {
      @Override
      public void run() {
        setSelectedResourceID("", true, true);
      }
    }.start();

    // Recording stays blocked until the background binding restart ends. The finally block then
    // unblocks it and records a single "new template" step, even if the restart failed.
    getWorkerManager().addWorker(new SwingWorker<Exception, Object>() {
      @Override
      protected Exception doInBackground() {
        try {
          restartBindingProcessor();
          return null;
        } catch (Exception ex) {
          return ex;
        }
      }

      @Override
      protected void done() {
        try {
          final Exception res = get();
          if (res != null) {
            Log.BINDINGS.warn("Failed to restart BindingProcessor", res);
          }
        } catch (Exception ex) {
          throw new IllegalStateException(ex.getMessage(), ex);
        } finally {
          if (getTemplateChangesManager() != null) {
            getTemplateChangesManager().setStopSaves(false);
            getTemplateChangesManager().addChangesStep(Pres.get().getString("gbNewTemplate"));
          }
        }
      }
    });
  }

  /**
   * Stops the running binding processor before starting a new one, so bindings from the old widget
   * do not stay active.
   */
  private void restartBindingProcessor() {
    getBindingProcessor().stop();
    startBindingProcessor();
  }

  /**
   * Must run off the event thread because the properties editor is saved synchronously. The
   * editor's result becomes the return value, and stays true if the wait is interrupted. In
   * confirm mode the XML is written into the widget context's "childInfo" variable. Otherwise it
   * goes to sourceFile, and with no source file only the changed flag is cleared, leaving
   * lastSavedWidget as it was. A write failure shows an error, returns false and keeps the changed
   * flag.
   */
  private boolean saveTemplate() {
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Method 'saveTemplate' can not be called from EventDispatchThread. "
          + "There is a special wrapper method 'callSaveTemplate' for this.");
    }
    disableToolbar();

    try {
      boolean saved = true;
      if (getPropsWindow().getMainComponent() instanceof PropertiesEditor) {
        PropertiesEditor pe = (PropertiesEditor) getPropsWindow().getMainComponent();
        try {
          saved = pe.saveSynchronously();
        } catch (InterruptedException ex) {
          Log.GUIBUILDER.error("Interrupted while saving properties", ex);
        }
      }
      try {
        if (isConfirmMode()) {
          widgetContext.setVariableField("childInfo", "template", getResultTemplate(), null);
        } else {
          if (sourceFile == null) {
            getTemplateChangesManager().clearChanged();
            return saved;
          }
          WidgetExport.exportToFile(sourceFile, getWidget());
        }
      } catch (Exception ex) {
        showErrorToClient(null, Pres.get().getString("gbFailedWriteTemplate"), ex);
        return false;
      }
      // The changed flag is cleared once the template is written.
      getTemplateChangesManager().clearChanged();
      lastSavedWidget = getResultTemplate();
      return saved;
    } finally {
      enableToolbar();
    }
  }

  /**
   * Export-as: writes the current widget to a chosen file after confirming any overwrite. It does
   * not change sourceFile or the changed flag, so a later Save still goes to the original file.
   */
  private void saveTemplateToFile() throws FileNotFoundException {
    final JFileChooser chooser = getFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setDialogTitle(Pres.get().getString("gbSaveFileAs"));

    int result = chooser.showSaveDialog(dockableHolder);

    if (result == JFileChooser.APPROVE_OPTION) {
      if (ComponentHelper.getMainFrame() != null) {
        ComponentHelper.getMainFrame().setCommonDirectory(chooser.getCurrentDirectory());
      }

      File file = chooser.getSelectedFile();
      file = addDefaultXMLExtension(file);

      if (file != null) {
        if (file.exists() && !ClientUtils.confirm(dockableHolder, Pres.get().getString("gbOverwriteFile"),
            Pres.get().getString("gbFileExists"))) {
          return;
        }

        try {
          WidgetExport.exportToFile(file, getWidget());
        } catch (Exception ex) {
          showErrorToClient(null, Pres.get().getString("gbFailedWriteTemplate"), ex);
        }
      }
    }
  }

  /**
   * Appends ".xml" only when the name has no dot anywhere. For example "form" becomes "form.xml",
   * while "form.v2" and ".hidden" stay unchanged.
   */
  private File addDefaultXMLExtension(File file) {
    if (!file.getName().contains(".")) {
      return new File(file.getAbsolutePath() + "." + "xml");
    } else {
      return file;
    }
  }

  /**
   * Serializes the current widget. Any export failure becomes an unchecked exception, so callers
   * such as cancel() get no checked error to handle.
   */
  public String getResultTemplate() {
    try {
      return WidgetExport.exportToXML(getWidget());
    } catch (Exception ex) {
      throw new IllegalStateException("Failed to transform widget to result xml document: " + ex.getMessage(), ex);
    }
  }

  private class XmlFilesFilter extends FileFilter {

    public static final String XML_EXTENSION = "xml";
    public static final String FILE_EXTENSION_SEPARATOR = ".";

    /**
     * Directories are accepted so the user can navigate. Files match when their lower-cased name
     * ends with "xml", so "FORM.XML" passes.
     */
    @Override
    public boolean accept(File file) {

      if (file.isDirectory()) {
        return true;
      }

      final String fName = file.getName().toLowerCase(Locale.ENGLISH);

      return fName.endsWith(XML_EXTENSION);
    }

    @Override
    public String getDescription() {
      return Pres.get().getString("gbXMLFiles");
    }
  }
  private final ScriptCompiler scriptCompiler = WidgetUtils.defaultScriptCompiler();

  public WidgetComponentContextTransferHandler getWidgetComponentContextTransferHandler() {
    return teTransferHandler;
  }

  public TransferHandler getContainerCellTransferHandler() {
    return containerCellTransferHandler;
  }

  /**
   * Created lazily on first use, so the constructor's close handler and start() can queue workers.
   * stop() only stops workers if one was created.
   */
  public WorkerManager getWorkerManager() {
    if (workerManager == null) {
      workerManager = new WorkerManager();
    }
    return workerManager;
  }

  /**
   * Detaches every tracked context listener and empties the map, then detaches the button-group
   * listener and closes the widget. setWidget and stop() call this before the widget is replaced
   * or discarded.
   */
  public void removeComponentListeners() {
    for (WComponentContext key : contextListeners.keySet()) {
      removePropertyChangeListener(key);
    }
    contextListeners.clear();
    getWidget().removePropertyChangeListener(buttonGroupsListener);
    getWidget().close();
  }

  /**
   * Leaves the map entry in place. removeComponentListeners clears the whole map after this loop.
   */
  public void removePropertyChangeListener(WComponentContext compContext) {
    PropertyChangeListener listener = contextListeners.get(compContext);
    compContext.getComponent().removePropertyChangeListener(listener);
  }

  /**
   * Confirm mode only, and not on the event thread because it calls saveTemplate directly. The
   * builder stops with DONE only when the save reports success. Otherwise it stays open.
   */
  public void done() {
    if (SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("Method 'done' can not be called from EventDispatchThread.");
    }
    disableToolbar();
    try {
      if (!isConfirmMode()) {
        throw new IllegalStateException("Can not perfom 'done' operation because not in 'confirm' mode");
      }
      if (saveTemplate()) {
        setResultCode(DONE);
        stop();
      }
    } finally {
      enableToolbar();
    }
  }

  /**
   * Asks before discarding only when all three hold: the manager is missing or can undo, the
   * current XML differs from the last save or nothing was saved, and the user does not answer Yes.
   * For example, right after a successful save with no further edits, the XML matches
   * lastSavedWidget, so the builder closes at once with CANCELLED.
   */
  public void cancel() {
    if (!isConfirmMode()) {
      throw new IllegalStateException("Can not perfom 'cancel' operation because not in 'confirm' mode");
    }
    disableToolbar();
    try {
      if ((getTemplateChangesManager() == null || getTemplateChangesManager().canUndo())
          && (lastSavedWidget == null || !lastSavedWidget.equals(getResultTemplate()))
          && JOptionPane.showConfirmDialog(dockableHolder, Pres.get().getString("gbConfirmCancel"),
              Cres.get().getString("notice"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return;
      }

      setResultCode(CANCELLED);
      stop();
    } finally {
      enableToolbar();
    }
  }

  /**
   * Stops when no selected node maps to a context. The nodes with empty ID and "buttonGroups" are
   * removed from the set before deletion, so this method never deletes them.
   */
  public void removeSelectedResources() {
    if (nodeSetToComponentContextSet(getResourcesFrame().getResTree().getSelectedResourceNodes(), getViewer()).size() == 0) {
      return;
    }

    final Set<TemplateResourceNode> elements = new HashSet<>();
    for (TemplateResourceNode node : getResourcesFrame().getResTree().getSelectedResourceNodes()) {
      if (!node.getResource().getID().equals("") && !node.getResource().getID().equals("buttonGroups")) {
        elements.add(node);
      }
    }

    deleteElementSet(elements);
  }

  public void setSelectedResourceID(String resourceID, boolean forcePropsOpen, boolean doScroll) {
    setSelectedResourceID(resourceID, false, forcePropsOpen, doScroll);
  }

  public void setSelectedResourceID(String resourceID, boolean add, boolean forcePropsOpen, boolean doScroll) {
    setSelectedResourceID(resourceID, add, forcePropsOpen, doScroll, false);
  }

  /**
   * A resource ID with no tree node does nothing. The method snapshots both selections, scrolls
   * and collects dependent holders, then replaces or extends the selection in the work pane and
   * the tree. Listeners, the tree filter and the properties window react only when the new tree
   * selection differs as a set from either snapshot. Reselecting the only selected component
   * therefore reloads nothing.
   */
  public void setSelectedResourceID(String resourceID, boolean add, boolean forcePropsOpen, boolean doScroll, boolean initiatedFromTree) {
    final TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, resourceID);
    if (node == null) {
      return;
    }

    Set<TemplateResourceNode> selectedInWorkPane = new HashSet<>(getWorkPane().getSelectedNodes());
    Set<TemplateResourceNode> selectedInTree = new HashSet<>(getResourcesFrame().getResTree().getSelectedResourceNodes());

    final List<WComponentContext> widthChangedList = findWidthChangedComponentsAndScroll(resourceID, doScroll, node);

    final TemplateResourceNode selNode = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, resourceID);
    if (!add) {
      getWorkPane().setSelectedNode(selNode);
      getResourcesFrame().getResTree().setSelectedResource(selNode.getResource());
    } else {
      getWorkPane().addSelectedNode(selNode);
      getResourcesFrame().getResTree().addSelectedResource(selNode.getResource());
    }
    toolBar.buttonsEnabledForElements(getWorkPane().getSelectedNodes());

    // Revalidate sizes of dependent container holders on the path to the selected component
    for (WComponentContext c : widthChangedList) {
      getTemplateChangesManager().deferComponentSizeRevalidation(c.getComponent());
    }

    LinkedHashSet<TemplateResourceNode> newSelected = getResourcesFrame().getResTree().getSelectedResourceNodes();
    // Containment is checked both ways, so this is set equality regardless of order. For example
    // {A} against {A,B} counts as changed.
    boolean selectionChanged = !selectedInWorkPane.containsAll(newSelected) || !newSelected.containsAll(selectedInWorkPane);
    selectionChanged |= !selectedInTree.containsAll(newSelected) || !newSelected.containsAll(selectedInTree);

    if (selectionChanged) {
      for (GUIBuilderListener guiBuilderListener : guiBuilderListeners) {
        guiBuilderListener.selectionChanged(newSelected);
      }
      getResourcesFrame().resetTreeFilter(selNode, initiatedFromTree);
    }

    // The properties window reloads only when forced and the selection actually changed, which
    // avoids rebuilding the editor on repeated clicks.
    if (forcePropsOpen && selectionChanged) {
      getPropsWindow().showPropertiesForComponents(nodeSetToComponentContextSet(getResourcesFrame().getResTree().getSelectedResourceNodes(), getViewer()));
    }

    getWorkPane().repaint();
  }

  public void setResultCode(boolean resultCode) {
    this.resultCode = resultCode;
  }

  public GBWorkPane getWorkPane() {
    return workPane;
  }

  public boolean isConfirmMode() {
    return confirmMode;
  }

  public boolean isResultCode() {
    return resultCode;
  }

  public InternalFrame getWorkFormFrame() {
    return workFormFrame;
  }

  public GBToolBar getToolBar() {
    return toolBar;
  }

  public TemplateChangesManager getTemplateChangesManager() {
    return templateChangesManager;
  }

  /**
   * Runs as one undoable change. The change stops with DO_NOT_SAVE if the user declines deleting a
   * component with valuable children, or if a dependent container cannot be removed from its
   * parent. Deletions already made earlier in the loop remain. Button groups are removed from the
   * widget, and the collection listener then drops their tree nodes. Parent containers are cleaned
   * only after every node is processed.
   */
  public void deleteElementSet(final Set<TemplateResourceNode> components) {
    getTemplateChangesManager().doSingleChange(new Change() {
      @Override
      public String invoke() {
        List<ContainerEditableComponent> blockedContainers = new LinkedList<>();
        for (TemplateResourceNode node : new ArrayList<>(components)) {
          final WComponentContext compCtx = getViewer().getComponentContextByName(node.getResource().getID());
          if (!node.getKey().equals("buttonGroup")) {
            if (getViewer().hasValuableChildren(compCtx) && !ClientUtils.confirm(dockableHolder, Pres.get().getString("gbResDelWarn"), Cres.get().getString("notice"))) {
              return DO_NOT_SAVE;
            }

            // For a dependent container, only its tree node is removed here. Other components with
            // a context first offer to drop related bindings and are then destroyed.
            if (WidgetComponentFactory.get(node.getKey()).isDependentContainer()) {
              final WContainerContext parent = getViewer().getParentContext(compCtx);
              if (!getViewer().canDeleteDependentComponent(parent, compCtx)) {
                JOptionPane.showMessageDialog(dockableHolder, Pres.get().getString("gbCantDeleteDepContainer"), Cres.get().getString("notice"), JOptionPane.ERROR_MESSAGE);
                return DO_NOT_SAVE;
              }
            } else if (compCtx != null) {
              final AbstractEditorRenderer pr = getComponentRenderer(getViewer().getParentContext(compCtx));
              if (pr != null && pr.getEditableComponent() instanceof ContainerEditableComponent) {
                final ContainerEditableComponent parRenderer = (ContainerEditableComponent) pr.getEditableComponent();
                blockedContainers.add(parRenderer);
                if (parRenderer == null) {
                  throw new IllegalArgumentException("Can not remove node '" + compCtx.getName() + "' "
                      + "because it has no TemplateElement or Parent Container");
                }
              }

              maybeRemoveElementBindings(compCtx);
              compCtx.destroy(false);
            }
            final TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();
            model.removeNode(node);
          } else {
            getWidget().removeButtonGroup(node.getResource().getID());
          }
        }
        // The selection is reset to the empty ID, because the deleted nodes may have been
        // selected.
        getWorkPane().repaint();
        setSelectedResourceID("", true, true);
        for (ContainerEditableComponent cec : blockedContainers) {
          cec.cleanContainer();
        }
        return Pres.get().getString("gbDeleteComponents") + ": " + StringUtils.print(components);
      }
    });
  }

  /**
   * Skipped for the empty ID and for button-group nodes. A headless component is replaced by its
   * parent, which has something visible. The method walks up the parent chain until it reaches a
   * context with an empty name. On the way it collects dependent container holders and scrolls
   * every ancestor that defines "scrolling" so the target's preferred-size rectangle comes into
   * view. It then scrolls the work pane itself.
   */
  private List<WComponentContext> findWidthChangedComponentsAndScroll(String resourceID, boolean doScroll, TemplateResourceNode node) {
    final List<WComponentContext> widthChangedList = new LinkedList<>();
    if (!"".equals(resourceID) && !"buttonGroup".equals(node.getKey()) && !"buttonGroups".equals(node.getKey())) {
      WComponentContext pcc = getViewer().getComponentContextByName(node.getResource().getParent().getID());
      WComponentContext cc = getViewer().getComponentContextByName(resourceID);
      WComponentContext ppcc;
      if (cc.getComponent().isHeadless()) {
        cc = pcc;
      }
      JComponent target = getViewer().getComponentRepresentation(cc);
      final Rectangle targetRect = new Rectangle();
      targetRect.setSize(target.getPreferredSize());
      WComponentContext curChild = cc;
      while (!"".equals(pcc.getName())) {
        ppcc = getViewer().getParentContext(pcc);
        if (pcc.getComponent().isDependentContainerHolder()) {
          widthChangedList.add(pcc);
        }

        if (pcc.getVariableDefinition("scrolling") != null) {
          final JComponent rep = getViewer().getComponentRepresentation(curChild);
          if (rep.getParent() != null) {
            // Locates the target relative to the container that holds the current child's
            // representation, which is the coordinate space its scrollRectToVisible uses.
            targetRect.setLocation(SwingUtilities.convertPoint(target, 0, 0, rep.getParent()));
            if (doScroll) {
              ((JComponent) rep.getParent()).scrollRectToVisible(targetRect);
            }
          }
        }
        curChild = pcc;
        pcc = ppcc;
      }
      if (doScroll) {
        targetRect.setLocation(SwingUtilities.convertPoint(target, 0, 0, getWorkPane()));
        getWorkPane().scrollRectToVisible(targetRect);
      }
    }
    return widthChangedList;
  }

  /**
   * Gathers bindings that mention the element or any descendant by name. Lookup errors are logged
   * per context and skipped. If any bindings are found, the user is asked whether to remove them.
   * Answering No keeps them, but the element is still deleted afterwards.
   */
  private void maybeRemoveElementBindings(WComponentContext el) {
    final List<WComponentContext> innerContexts = allInnerContexts(el);

    final Set<ExtendedBinding> bindings = new HashSet<>();
    for (WComponentContext innerContext : innerContexts) {
      try {
        bindings.addAll(WBindingUtils.getBindingsRelatedToComponent(getWidget().getBindings(), innerContext.getComponent().getName()));
      } catch (SyntaxErrorException ex) {
        Log.BINDINGS.error("Failed to find bindings with references to element: " + innerContext.toString(), ex);
      }
    }

    if (bindings.size() > 0) {
      String str = "<html>" + Pres.get().getString("gbComponentsBindings") + "<br>"
          + printBindingsAsList(bindings, "<br>") + Pres.get().getString("gbRemoveBgsConfirm")
          + "</html>";

      int ret = JOptionPane.showConfirmDialog(dockableHolder, str, Pres.get().getString("gbBgsIntegrityAlert"), JOptionPane.YES_NO_OPTION);
      if (ret == JOptionPane.YES_OPTION) {
        getWidget().removeBindings(bindings);
      }
    }
  }

  /**
   * Depth-first, element first and then each child's subtree, so for a panel P with children A and
   * B, where A holds A1, the list is P, A, A1, B.
   */
  private List<WComponentContext> allInnerContexts(WComponentContext context) {
    final ArrayList<WComponentContext> result = new ArrayList<>();
    result.add(context);
    if (context instanceof WContainerContext) {
      final List<WComponentContext> childContexts = getViewer().getChildComponentContexts((WContainerContext) context);
      for (WComponentContext childContext : childContexts) {
        result.addAll(allInnerContexts(childContext));
      }
    }
    return result;
  }

  /**
   * Removes the resource from the tree selection and makes the work pane copy the tree's remaining
   * selection. The properties window reloads only if the selection set actually changed.
   */
  public void deselectResource(TemplateResource resource) {
    final Set<TemplateResourceNode> selectedInWorkPane = new HashSet<>(getWorkPane().getSelectedNodes());
    final Set<TemplateResourceNode> selectedInTree = new HashSet<>(getResourcesFrame().getResTree().getSelectedResourceNodes());

    getResourcesFrame().getResTree().removeSelectedResource(resource);
    LinkedHashSet<TemplateResourceNode> nodes = getResourcesFrame().getResTree().getSelectedResourceNodes();
    getWorkPane().setSelectedNodes(nodes);
    toolBar.buttonsEnabledForElements(nodes);

    LinkedHashSet<TemplateResourceNode> newSelected = getResourcesFrame().getResTree().getSelectedResourceNodes();
    boolean selectionChanged = !selectedInWorkPane.containsAll(newSelected) || !newSelected.containsAll(selectedInWorkPane);
    selectionChanged |= !selectedInTree.containsAll(newSelected) || !newSelected.containsAll(selectedInTree);

    if (selectionChanged) {
      getPropsWindow().showPropertiesForComponents(nodeSetToComponentContextSet(getWorkPane().getSelectedNodes(), getViewer()));
    }
    getWorkPane().repaint();
  }

  /**
   * Ctrl toggles the clicked node in or out of the selection. Shift in the tree adds every path
   * the tree has selected. A plain click replaces the selection. Scrolling happens only when the
   * event came from the tree, since a click in the work pane already shows the component.
   */
  public void selectElementAction(MouseEvent e, String id) {
    ResourcesTree tree = getResourcesFrame().getResTree();
    boolean doScroll = false;
    if (e.getSource() == tree) {
      doScroll = true;
    }
    final TemplateResourceNode node = getResourcesFrame().getResTree().getTreeModel().searchNodeByResource(null, id);
    if (e.isControlDown()) {
      if (getResourcesFrame().getResTree().getSelectedResourceNodes().contains(node)) {
        deselectResource(node.getResource());
      } else {
        setSelectedResourceID(node.getResource().getID(), true, true, doScroll);
      }
    } else if (e.isShiftDown() && e.getSource() == tree) {
      TreePath[] paths = tree.getSelectionPaths();
      for (TreePath path : paths) {
        TemplateResourceNode sNode = (TemplateResourceNode) path.getLastPathComponent();
        setSelectedResourceID(sNode.getResource().getID(), true, true, doScroll);
      }
    } else {
      setSelectedResourceID(node.getResource().getID(), true, doScroll);
    }
  }

  public class PropertiesWindow extends InternalFrame {

    private PropertiesEditor propertiesEditor;

    public PropertiesWindow(WindowLocation location) {
      super(PROPERTIES_KEY, Pres.get().getString("gbProperties"), location, null, false, false, "cl_gui_builder_component_properties");
    }

    /**
     * The first context becomes the main one and the rest become slaves. A null entry drops all
     * slaves and ends the scan. For example {A,B,C} gives main A with slaves B and C, {A,null,C}
     * gives A alone, and a set that starts with null or is empty shows a titled window with no
     * editor.
     */
    public void showPropertiesForComponents(Set<WComponentContext> components) {
      List<Context> slaves = null;
      WComponentContext main = null;
      for (WComponentContext cCtx : components) {
        if (cCtx == null) {
          slaves = null;
          break;
        }

        if (main == null) {
          main = cCtx;
        } else {
          if (slaves == null) {
            slaves = new LinkedList<>();
          }

          slaves.add(cCtx);
        }
      }
      if (main == null) {
        setTitleAndMainComponent(getSelectedElementsPropsTitle(), null);
      } else {
        runPropertiesEditor(main, slaves);
      }
    }

    /**
     * The editor is created and started once, and later calls only swap the context and slaves and
     * reload it. Resolvers, help ID and component-specific buttons are applied every time. The
     * frame is brought up only when the work form is not maximized and this window is hidden or
     * not showing.
     */
    private void runPropertiesEditor(WComponentContext main, List<Context> slaves) {
      if (propertiesEditor == null) {
        final UserSettings userSettings = new UserSettings();
        propertiesEditor = new PropertiesEditor(dockableHolder, main, slaves, userSettings, false, false, true, true, "default");
        propertiesEditor.getModel().setStatusesShown(true);
        propertiesEditor.getModel().setContextManager(getServerContextManager());
        propertiesEditor.getModel().setDefaultContext(getDefaultServerContext());
        propertiesEditor.getModel().setInstantTableSaving(true);
        propertiesEditor.run();
      } else {
        propertiesEditor.getModel().setContext(main);
        propertiesEditor.getModel().setSlaves(slaves);
        propertiesEditor.load();
      }

      setTitleAndMainComponent(getSelectedElementsPropsTitle(), propertiesEditor);
      propertiesEditor.getModel().setReferenceResolvers(createReferenceResolvers());
      propertiesEditor.getModel().setHelpId(main.getComponent().getHelpId());
      Modifiers.buttonsAndMenus(main.getComponent()).customizeButtonsAndMenus(GUIBuilder.this, main, slaves, propertiesEditor);

      if (!workFormFrame.isMaximized() && (this.isHidden() || !this.isShowing())) {
        dockableHolder.getDockingManager().showFrame(PROPERTIES_KEY);
      }
    }

    /**
     * Defers to the properties editor when one exists, so its pending edits can block shutdown.
     */
    @Override
    public boolean canShutdown() {
      if (propertiesEditor != null) {
        return propertiesEditor.canShutdown();
      } else {
        return super.canShutdown();
      }
    }

    @Override
    public void shutdown() {
      if (propertiesEditor != null) {
        propertiesEditor.shutdown();
      }
      super.shutdown();
    }

    private String getSelectedElementsPropsTitle() {
      return Pres.get().getString("gbPropertiesFor") + ": " + StringUtils.print(getResourcesFrame().getResTree().getSelectedResourceNodes());
    }
  }

  @SuppressWarnings("serial")
  private class EntitySelectorTransferHandler extends TransferHandler {

    private final EntitySelector entitySelector;

    public EntitySelectorTransferHandler(EntitySelector es) {
      this.entitySelector = es;
    }

    /**
     * Exports every selected entity node with its reference in the same order. An empty selection
     * exports nothing, so no drag starts.
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
      if (entitySelector.getTree().getSelectionCount() == 0) {
        return null;
      }
      EntityNode[] nodes = new EntityNode[entitySelector.getTree().getSelectionCount()];
      Reference[] refs = new Reference[entitySelector.getTree().getSelectionCount()];
      int i = 0;
      for (TreePath path : entitySelector.getTree().getSelectionPaths()) {
        EntityNode node = (EntityNode) path.getLastPathComponent();
        nodes[i] = node;
        refs[i] = node.getReference();
        i++;
      }
      return new TransferableReference(refs, nodes);
    }

    @Override
    public int getSourceActions(JComponent c) {
      return MOVE;
    }

    /**
     * Imports only what canImport accepts. importElement then runs its own checks again and
     * quietly does nothing if they fail.
     */
    @Override
    public boolean importData(TransferSupport info) {
      if (canImport(info)) {
        importElement(info);
        return true;
      }
      return false;
    }

    private void importElement(TransferSupport info) {
      try {
        final ComponentAndGUIBuilder transferData
            = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        if (transferData == null || transferData.getGuiBuilder() != GUIBuilder.this) {
          return;
        }
        EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
        Reference ref = node.createReference();
        Reference[] refs = new Reference[]{ref};
        EntityNode[] nodes = new EntityNode[]{node};
        GUIEngineUtilities.importEntityReference(transferData.getCompContext(), refs, GUIBuilder.this, nodes);
      } catch (Exception ex) {
        Log.BINDINGS.debug("Error while creating binding", ex);
      }
    }

    /**
     * Accepts a drop only when it is a form component from this same builder, and only if dropping
     * it on the target entity would create at least one binding, shown by a non-empty printed
     * list. Any exception, such as a missing flavor or an empty drop location, rejects the drop.
     */
    @Override
    public boolean canImport(TransferSupport info) {
      try {

        ComponentAndGUIBuilder transferData
            = (ComponentAndGUIBuilder) info.getTransferable().getTransferData(TransferableComponentContext.getFormComponentFlavor());
        WComponentContext compContext = transferData.getCompContext();
        if (compContext == null || transferData.getGuiBuilder() != GUIBuilder.this) {
          return false;
        }
        EntityNode node = entitySelector.getTreeDropLocationNode(info.getDropLocation());
        Reference ref = node.createReference();

        final AbstractEditorRenderer<?, ?, ?, ?> renderer = getComponentRenderer(compContext);
        String title = printBindingsAsList(((EditorRendererSupport) renderer.getRendererSupport()).getCreatedBindings(ref, node), "<br>");
        return title.length() != 0;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Adds the separator after every binding, including the last. For example two bindings with
   * "<br>" give "a<br>b<br>", and an empty collection gives "".
   */
  public String printBindingsAsList(Collection<ExtendedBinding> extendedBindings, String separator) {
    StringBuilder print = new StringBuilder();
    for (ExtendedBinding wb : extendedBindings) {
      print.append(wb.displayString()).append(separator);
    }
    return print.toString();
  }

  public WComponent cloneWithChildren(final WComponentContext ccontext, final GUIBuilder sourceGUIBuilder) {
    return cloneWithChildren(ccontext, sourceGUIBuilder, null, null, true);
  }

  /**
   * Clones into the given parent, or into the original's parent when none is given, under a fresh
   * unique name. Constraints follow this order: the desired ones, then for a primary clone with
   * absolute source constraints the source offset by 10 each way, so (40,25) becomes (50,35), then
   * the container's defaults with grid settings copied from the source, and finally the layout's
   * defaults. Containers are then refilled by recursively cloning each child context with that
   * child's saved constraints.
   */
  public WComponent cloneWithChildren(final WComponentContext cContext, final GUIBuilder sourceGUIBuilder,
      WContainer parent, WConstraints desiredCs, boolean primaryClone) {
    final TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();

    final WContainer oldParent = WidgetUtils.getComponentParent(cContext.getComponent(), cContext.getWidget());
    final WContainer par;
    if (parent == null) {
      par = oldParent;
    } else {
      par = parent;
    }
    final WComponent newC = cContext.getComponent().clone();
    final WConstraints sourceCompCs = oldParent.getChildConstraints(cContext.getComponent());

    final String name = GUIEngineUtilities.getDefaultResourceID(newC.getKey(), getDataModel().getResources());
    newC.setName(name);

    final Map<String, WConstraints> childCs = new HashMap<>();

    WidgetComponentRenderer renderer = getViewer().getComponentRenderer(par.getName());

    WConstraints newConstraints = desiredCs;
    if (desiredCs == null && primaryClone && sourceCompCs.isAbsolute()) {
      WAbsoluteConstraints cloneCs = (WAbsoluteConstraints) sourceCompCs.clone();
      cloneCs.setX(cloneCs.getX() + 10);
      cloneCs.setY(cloneCs.getY() + 10);
      newConstraints = cloneCs;
    }
    if (newConstraints == null) {
      if (renderer instanceof ContainerEditorRenderer) {
        newConstraints = ((ContainerEditorRenderer) renderer).getEditableComponent().getChildDefaultConstraints(newC.getKey(), null);
        if (newConstraints instanceof WGridConstraints && sourceCompCs instanceof WGridConstraints) {
          ((WGridConstraints) newConstraints).setAnchor(((WGridConstraints) sourceCompCs).getAnchor());
          ((WGridConstraints) newConstraints).setInsetsBottom(((WGridConstraints) sourceCompCs).getInsetsBottom());
          ((WGridConstraints) newConstraints).setInsetsTop(((WGridConstraints) sourceCompCs).getInsetsTop());
          ((WGridConstraints) newConstraints).setInsetsLeft(((WGridConstraints) sourceCompCs).getInsetsLeft());
          ((WGridConstraints) newConstraints).setInsetsRight(((WGridConstraints) sourceCompCs).getInsetsRight());
          ((WGridConstraints) newConstraints).setFill(((WGridConstraints) sourceCompCs).getFill());
          ((WGridConstraints) newConstraints).setWeightx(((WGridConstraints) sourceCompCs).getWeightx());
          ((WGridConstraints) newConstraints).setWeighty(((WGridConstraints) sourceCompCs).getWeighty());
        }
      } else {
        newConstraints = WidgetUtils.getComponentDefaultConstraints(newC.getKey(), par.getLayout());
      }
    }
    // The node is added before the children are handled, so recursive calls can find the new
    // container by name when they use it as parent.
    model.addNode(newC, par.getName(), newConstraints, false, false);

    getTemplateChangesManager().deferComponentSizeRevalidation(newC);

    // Detach the children copied by clone(); they are re-created below by cloning each child context
    if (newC.isContainer()) {
      final Collection<WComponent> children = new LinkedList<>(((WContainer) newC).getChildren());
      for (WComponent child : children) {
        childCs.put(child.getName(), ((WContainer) newC).getChildConstraints(child));
        ((WContainer) newC).remove(child);
      }
    }

    if (newC.isContainer()) {
      // Snapshot taken before the recursion, so the node-removal loop below touches only children
      // still attached after the detach loop, not the fresh clones.
      final Collection<WComponent> children = new LinkedList<>(((WContainer) newC).getChildren());
      for (WComponentContext child : (List<WComponentContext>) (List) getViewer().getChildComponentContexts((WContainerContext) cContext)) {
        cloneWithChildren(child, sourceGUIBuilder, (WContainer) newC, childCs.get(child.getName()), true);
      }
      for (WComponent child : children) {
        model.removeNode(model.searchNodeByResource(null, child.getName()));
      }

      List<WComponent> newChildren = new LinkedList<>(((WContainer) newC).getChildren());
      if (newChildren.size() > 0) {
        setSelectedResourceID(newChildren.get(0).getName(), false, true);
      }
    }

    return newC;
  }

  /**
   * All clones are made inside one undoable change and then selected. The first replaces the
   * selection and the rest are added, and only the last one forces the properties window open. For
   * three clones the flags are (add false, props false), (true, false), (true, true).
   */
  public void cloneElementSet(final LinkedHashSet<TemplateResourceNode> components, final GUIBuilder sourceGUIBuilder) {
    getTemplateChangesManager().doSingleChange(new Change() {
      @Override
      public String invoke() {
        List<WComponent> clonesSet = new LinkedList<>();
        for (TemplateResourceNode node : components) {
          final WComponentContext ccontext = getViewer().getComponentContextByName(node.getResource().getID());
          WComponent clone = cloneWithChildren(ccontext, sourceGUIBuilder);
          clonesSet.add(clone);
        }

        int counter = 0;
        for (WComponent clone : clonesSet) {
          boolean add = true;
          if (counter == 0) {
            add = false;
          }
          boolean forceProps = false;
          if (counter == clonesSet.size() - 1) {
            forceProps = true;
          }
          setSelectedResourceID(clone.getName(), add, forceProps, false);
          counter++;
        }

        return Pres.get().getString("gbCloneComponents") + ": " + StringUtils.print(components);
      }
    });
  }

  /**
   * While a key is held, recording is blocked so repeated nudges do not each become a step. On
   * release it is unblocked, and one step names every moved component. Nodes without a parent, and
   * nodes whose parent is not a container, are skipped.
   */
  private void moveSelectedComponents(int x, int y, boolean released) {
    if (setMoveMode(x, y, released)) {
      return;
    }

    getTemplateChangesManager().setStopSaves(true);
    List<WComponentContext> movedComponents = new LinkedList<>();
    for (TemplateResourceNode node : getWorkPane().getSelectedNodes()) {
      final TemplateResource parent = node.getResource().getParent();
      if (parent == null) {
        continue;
      }

      final WComponentContext<WComponentContext, WContainer> parentContext = getViewer().getComponentContextByName(parent.getID());
      if (parentContext.getComponent().isContainer()) {
        try {
          move(x, y, released, movedComponents, node, parentContext);
        } catch (ContextException ex) {
          throw new IllegalStateException("Error while moving components:" + ex.getMessage(), ex);
        }
      }
    }

    if (released) {
      getTemplateChangesManager().setStopSaves(false);
      if (movedComponents.size() > 0) {
        getTemplateChangesManager().addChangesStep(Pres.get().getString("gbMoveComponents") + ": " + StringUtils.print(movedComponents));
      }
    }
  }

  /**
   * Returns true to ignore the event. Starting from (0,0) with moveFinished true, pressing Right
   * stores (1,0) and moves. Auto-repeat of Right keeps moving. Pressing Up while Right is held is
   * ignored because the run is unfinished. Releasing Right sets moveFinished, after which any
   * direction is accepted again.
   */
  private boolean setMoveMode(int x, int y, boolean released) {
    if (progressMoveX == x && progressMoveY == y) {
      moveFinished = released;
    } else {
      if (!moveFinished) {
        return true;
      }
      progressMoveX = x;
      progressMoveY = y;
      moveFinished = false;
    }
    return false;
  }

  /**
   * A release does not move anything, but the component is still listed so the caller's step
   * description names it.
   */
  private void move(int x, int y, boolean released, List<WComponentContext> movedComponents, TemplateResourceNode node, WComponentContext<WComponentContext, WContainer> parCtx) throws ContextException {
    WComponentContext childCtx = getViewer().getComponentContextByName(node.getResource().getID());
    if (!released) {
      getViewer().getLayoutHelper(parCtx.getComponent()).moveComponent(x, y, parCtx, childCtx);
    }
    movedComponents.add(childCtx);
  }

  public boolean isCloneMode() {
    return cloneMode;
  }

  public AbstractEditorRenderer getComponentRenderer(String cont) {
    return (AbstractEditorRenderer) getViewer().getComponentRenderer(cont);
  }

  public AbstractEditorRenderer getComponentRenderer(WComponent component) {
    return (AbstractEditorRenderer) getViewer().getComponentRenderer(component);
  }

  public AbstractEditorRenderer getComponentRenderer(WComponentContext context) {
    return (AbstractEditorRenderer) getViewer().getComponentRenderer(context);
  }

  /**
   * Docks the event-log frame the first time it is used. Each call replaces the frame's content
   * with a newly started EventLog and shows the frame.
   */
  public void startDebugLog(ContextManager cm) {
    if (dockableHolder.getDockingManager().getFrame(EVENT_LOG_FRAME_KEY) == null) {
      dockableHolder.getDockingManager().addFrame(debugLogFrame);
    }
    final EventLog debugLog = createWidgetEventLog(cm);
    JScrollPane elScrollPane = new JScrollPane(debugLog, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    debugLogFrame.getContentPane().removeAll();
    debugLogFrame.getContentPane().add(elScrollPane, constraints);
    debugLog.start(false);
    dockableHolder.getDockingManager().showFrame(EVENT_LOG_FRAME_KEY);
  }

  public void showWorkForm() {
    dockableHolder.getDockingManager().showFrame(WORK_FORM_KEY);
  }

  /**
   * Only properties defined on the context outside the "system" group reach
   * elementPropertyChanged. The listener is kept in the map so removeComponentListeners can detach
   * it.
   */
  public void addPropertyChangeListener(final WComponentContext ctx) {
    final PropertyChangeListener listener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        final VariableDefinition vd = ctx.getVariableDefinition(evt.getPropertyName());
        if (vd != null && !"system".equals(vd.getGroup())) {
          elementPropertyChanged(ctx, evt.getPropertyName());
        }
      }
    };
    ctx.getComponent().addPropertyChangeListener(listener);

    contextListeners.put(ctx, listener);
  }

  /**
   * A change to the component's tree-sort property moves its tree node within its parent,
   * asynchronously. If a changes manager exists, a step is recorded unless the change is to
   * "bindings", or the component is one of several selected but not the last. It is recorded only
   * when the component is selected, or when the empty-named context changes "allBindings". For
   * selections A, B, C, a change applied to each records one step, on C.
   */
  public void elementPropertyChanged(final WComponentContext compContext, final String prop) {
    if (prop.equals(compContext.getComponent().treeSortProperty())) {
      new AggreGateSwingWorker() {
        @Override
        public void run() {
          final TemplateResourcesTreeModel model = getResourcesFrame().getResTree().getTreeModel();
          final TemplateResourceNode node = model.searchNodeByResource(null, compContext.getName());
          final TemplateResourceNode parentNode = model.searchNodeByResource(null, getViewer().getParentContext(compContext).getName());
          model.changeChildPosition(node, parentNode);
        }
      }.start();
    }
    if (templateChangesManager != null) {
      boolean addStep = true;
      final LinkedHashSet<TemplateResourceNode> selectedResourceNodes = getResourcesFrame().getResTree().getSelectedResourceNodes();

      if (selectedResourceNodes.size() > 1) {
        int i = 0;
        for (WComponentContext comp : nodeSetToComponentContextSet(selectedResourceNodes, getViewer())) {
          if (i < selectedResourceNodes.size() - 1 && comp != null && comp.equals(compContext)) {
            addStep = false;
            break;
          }
          i++;
        }
      }

      if (prop.equals("bindings")) {
        addStep = false;
      }

      if (addStep) {
        boolean componentSelected = false;
        for (TemplateResourceNode node : selectedResourceNodes) {
          if (node.getResource().getID().equals(compContext.getName())) {
            componentSelected = true;
            break;
          }
        }

        if (componentSelected || ("".equals(compContext.getName()) && "allBindings".equals(prop))) {
          String target;
          // Selected components are described by the whole selection list. The empty-named
          // context's binding change uses its own description instead.
          if (componentSelected || !"".equals(compContext.getName())) {
            target = StringUtils.print(selectedResourceNodes);
          } else {
            target = compContext.getDescription();
          }
          String mess = MessageFormat.format(Pres.get().getString("gbChangeProperty"), prop, target);
          templateChangesManager.addChangesStep(mess);
        }
      }
    }

    workPaneRepainter.start();
  }

  /**
   * The properties editor gets only the "form" resolver, taken from the binding processor's
   * evaluator, so it resolves references the same way as the running bindings.
   */
  @Override
  protected Map<String, ReferenceResolver> createReferenceResolvers() {
    final Map<String, ReferenceResolver> resolvers = new HashMap<>();
    resolvers.put("form", getBindingProcessor().getEvaluator().getResolver("form"));
    return resolvers;
  }

  /**
   * Queued on the event thread, so saveTemplate and done() can call it from worker threads. Its
   * effect takes hold only when the queued task runs.
   */
  private void disableToolbar() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        toolBar.setEnabled(false);
      }
    });
  }

  private void enableToolbar() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        toolBar.setEnabled(true);
      }
    });
  }
}

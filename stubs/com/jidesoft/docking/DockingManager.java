// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DockingManager), which no
// registry serves: only the members this project calls. Plain Swing underneath: the shown frames are
// laid out in one panel: those of initial side 0 in a band along the top, the others in columns by
// their initial side (left to right) and rows by their initial index (top to bottom), joined by
// split panes; frames of the same side and index share a tabbed pane. Frames do not float.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.swing.JideTabbedPane;

/**
 * Lays out the dockable frames of one holder.
 */
public class DockingManager
{
  /**
   * Lets the user adjust tabbed panes holding frames.
   */
  public interface TabbedPaneCustomizer
  {
    void customize(JideTabbedPane tabbedPane);
  }

  /**
   * Lets the user adjust floating containers.
   */
  public interface FloatingContainerCustomizer
  {
    void customize(FloatingContainer floatingContainer);
  }

  private final Object holder;
  private final JPanel workspacePanel = new JPanel(new BorderLayout());
  private final Map<String, DockableFrame> frames = new LinkedHashMap<String, DockableFrame>();
  private final Set<String> shown = new LinkedHashSet<String>();
  private final Set<String> initiallyHidden = new LinkedHashSet<String>();
  private final List<DockableFrameListener> listeners = new ArrayList<DockableFrameListener>();
  private static final String TITLE_LABEL = "dockingManager.titleLabel";

  private final Map<String, JideTabbedPane> tabbedPanes = new LinkedHashMap<String, JideTabbedPane>();
  private String activeFrameKey;
  private TabbedPaneCustomizer tabbedPaneCustomizer;
  private FloatingContainerCustomizer floatingContainerCustomizer;
  private boolean crossDraggingAllowed;
  private boolean crossDroppingAllowed;
  private boolean useFrameBounds;
  private boolean useFrameState;
  private boolean xmlFormat;
  private boolean groupAllowedOnSidePane;
  private boolean sideDockAllowed;
  private boolean showWorkspace = true;
  private boolean usePref = true;
  private int outlineMode;
  private int initSplitPriority;

  public DockingManager(Object holder)
  {
    this.holder = holder;
  }

  public Object getHolder()
  {
    return holder;
  }

  /**
   * The panel the frames are laid out in.
   */
  public JPanel getWorkspacePanel()
  {
    return workspacePanel;
  }

  /**
   * Adds the frame and shows it; a frame with the same key is replaced.
   */
  public void addFrame(DockableFrame frame)
  {
    if (frames.containsKey(frame.getKey()))
    {
      removeFrame(frame.getKey());
    }
    frames.put(frame.getKey(), frame);
    frame.setDockingManager(this);
    shown.add(frame.getKey());
    relayout();
    fire(frame, 0);
    fire(frame, 2);
  }

  public void removeFrame(String key)
  {
    removeFrame(key, false);
  }

  /**
   * Removes the frame; the flag (keep its layout for later) has no meaning here.
   */
  public void removeFrame(String key, boolean keepLayout)
  {
    DockableFrame frame = frames.remove(key);
    if (frame == null)
    {
      return;
    }
    shown.remove(key);
    if (key.equals(activeFrameKey))
    {
      activeFrameKey = null;
    }
    relayout();
    frame.setDockingManager(null);
    fire(frame, 1);
  }

  public DockableFrame getFrame(String key)
  {
    return key != null ? frames.get(key) : null;
  }

  /**
   * Keys of all frames, in the order they were added.
   */
  public List<String> getAllFrames()
  {
    return new ArrayList<String>(frames.keySet());
  }

  public List<String> getAllFrameNames()
  {
    return getAllFrames();
  }

  boolean isFrameShown(String key)
  {
    return shown.contains(key);
  }

  String getActiveFrameKey()
  {
    return activeFrameKey;
  }

  public void showFrame(String key)
  {
    DockableFrame frame = frames.get(key);
    if (frame != null && shown.add(key))
    {
      relayout();
      fire(frame, 2);
    }
  }

  public void hideFrame(String key)
  {
    DockableFrame frame = frames.get(key);
    if (frame != null && shown.remove(key))
    {
      relayout();
      fire(frame, 3);
    }
  }

  /**
   * Shows the frame, brings its tab to the front and gives it the focus.
   */
  public void activateFrame(String key)
  {
    final DockableFrame frame = frames.get(key);
    if (frame == null)
    {
      return;
    }
    showFrame(key);
    activeFrameKey = key;
    for (JideTabbedPane pane : tabbedPanes.values())
    {
      int index = pane.indexOfComponent(frame);
      if (index >= 0)
      {
        pane.setSelectedIndex(index);
      }
    }
    frame.requestFocusInWindow();
    fire(frame, 4);
  }

  /**
   * Shows every frame again in its initial place.
   */
  public void resetToDefault()
  {
    // Frames named as hidden by the last setLayoutRawData stay hidden here, while JIDE's reset
    // returns to the layout given by the frames' initial settings.
    shown.clear();
    shown.addAll(frames.keySet());
    shown.removeAll(initiallyHidden);
    relayout();
  }

  public void dispose()
  {
    for (String key : getAllFrames())
    {
      removeFrame(key);
    }
    listeners.clear();
  }

  /**
   * The layout as bytes: the keys of the hidden frames.
   */
  public byte[] getLayoutRawData()
  {
    // Unlike JIDE's layout data, this holds no positions, sizes or floating state, so after
    // loading, splits fall back to their preferred-size proportions.
    Properties props = new Properties();
    StringBuilder hidden = new StringBuilder();
    for (String key : frames.keySet())
    {
      if (!shown.contains(key))
      {
        hidden.append(hidden.length() > 0 ? "," : "").append(key);
      }
    }
    props.setProperty("hidden", hidden.toString());
    props.setProperty("active", activeFrameKey != null ? activeFrameKey : "");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      if (xmlFormat)
      {
        props.storeToXML(out, null);
      }
      else
      {
        props.store(out, null);
      }
    }
    catch (IOException ex)
    {
      throw new IllegalStateException(ex);
    }
    return out.toByteArray();
  }

  /**
   * Applies what getLayoutRawData returned; frames added later keep it too.
   */
  public void setLayoutRawData(byte[] data) throws IOException
  {
    Properties props = new Properties();
    if (xmlFormat)
    {
      props.loadFromXML(new ByteArrayInputStream(data));
    }
    else
    {
      props.load(new ByteArrayInputStream(data));
    }
    initiallyHidden.clear();
    for (String key : props.getProperty("hidden", "").split(","))
    {
      if (key.length() > 0)
      {
        initiallyHidden.add(key);
      }
    }
    resetToDefault();
    String active = props.getProperty("active", "");
    if (active.length() > 0 && frames.containsKey(active))
    {
      activateFrame(active);
    }
  }

  public void addDockableFrameListener(DockableFrameListener listener)
  {
    listeners.add(listener);
  }

  public void removeDockableFrameListener(DockableFrameListener listener)
  {
    listeners.remove(listener);
  }

  public void setTabbedPaneCustomizer(TabbedPaneCustomizer customizer)
  {
    this.tabbedPaneCustomizer = customizer;
  }

  public void setFloatingContainerCustomizer(FloatingContainerCustomizer customizer)
  {
    // The customizer is stored and returned but never applied, because no frame floats in this
    // stub; JIDE calls it for each floating container it creates.
    this.floatingContainerCustomizer = customizer;
  }

  public FloatingContainerCustomizer getFloatingContainerCustomizer()
  {
    return floatingContainerCustomizer;
  }

  /**
   * Apart from setXmlFormat, the setters from here to setUsePref only store a value that no code
   * of this stub reads, while JIDE's DockingManager acts on each of them.
   */
  public void setCrossDraggingAllowed(boolean allowed)
  {
    this.crossDraggingAllowed = allowed;
  }

  public void setCrossDroppingAllowed(boolean allowed)
  {
    this.crossDroppingAllowed = allowed;
  }

  public void setUseFrameBounds(boolean useFrameBounds)
  {
    this.useFrameBounds = useFrameBounds;
  }

  public void setUseFrameState(boolean useFrameState)
  {
    this.useFrameState = useFrameState;
  }

  public void setXmlFormat(boolean xmlFormat)
  {
    this.xmlFormat = xmlFormat;
  }

  public void setGroupAllowedOnSidePane(boolean allowed)
  {
    this.groupAllowedOnSidePane = allowed;
  }

  public void setSideDockAllowed(boolean allowed)
  {
    this.sideDockAllowed = allowed;
  }

  public void setOutlineMode(int outlineMode)
  {
    this.outlineMode = outlineMode;
  }

  public void setInitSplitPriority(int initSplitPriority)
  {
    this.initSplitPriority = initSplitPriority;
  }

  public void setShowWorkspace(boolean showWorkspace)
  {
    this.showWorkspace = showWorkspace;
  }

  public void setUsePref(boolean usePref)
  {
    this.usePref = usePref;
  }

  /**
   * Renames the frame's tab or title bar in place (no relayout: titles change while the frames work).
   */
  void titleChanged(DockableFrame frame)
  {
    for (JideTabbedPane pane : tabbedPanes.values())
    {
      int index = pane.indexOfComponent(frame);
      if (index >= 0)
      {
        pane.setTitleAt(index, frame.getTitle());
      }
    }
    Object label = frame.getClientProperty(TITLE_LABEL);
    if (label instanceof JLabel)
    {
      ((JLabel) label).setText(frame.getTitle());
    }
  }

  private void fire(DockableFrame frame, int kind)
  {
    DockableFrameEvent event = new DockableFrameEvent(frame);
    List<DockableFrameListener> all = new ArrayList<DockableFrameListener>(listeners);
    for (DockableFrameListener l : frame.getDockableFrameListeners())
    {
      all.add(l);
    }
    for (DockableFrameListener l : all)
    {
      switch (kind)
      {
        case 0:
          l.dockableFrameAdded(event);
          break;
        case 1:
          l.dockableFrameRemoved(event);
          break;
        case 2:
          l.dockableFrameShown(event);
          break;
        case 3:
          l.dockableFrameHidden(event);
          break;
        default:
          l.dockableFrameActivated(event);
          break;
      }
    }
  }

  /**
   * Rebuilds the panel from the shown frames: columns by side, rows by index.
   */
  private void relayout()
  {
    TreeMap<Integer, TreeMap<Integer, List<DockableFrame>>> columns = new TreeMap<Integer, TreeMap<Integer, List<DockableFrame>>>();
    for (DockableFrame frame : frames.values())
    {
      if (!shown.contains(frame.getKey()))
      {
        continue;
      }
      TreeMap<Integer, List<DockableFrame>> rows = columns.get(frame.getInitSide());
      if (rows == null)
      {
        rows = new TreeMap<Integer, List<DockableFrame>>();
        columns.put(frame.getInitSide(), rows);
      }
      List<DockableFrame> cell = rows.get(frame.getInitIndex());
      if (cell == null)
      {
        cell = new ArrayList<DockableFrame>();
        rows.put(frame.getInitIndex(), cell);
      }
      cell.add(frame);
    }

    for (JideTabbedPane pane : tabbedPanes.values())
    {
      pane.removeAll();
    }
    tabbedPanes.clear();

    // Side 0 is a band along the top, its frames side by side; the other sides are columns.
    TreeMap<Integer, List<DockableFrame>> north = columns.remove(0);
    List<Component> columnComponents = new ArrayList<Component>();
    for (Map.Entry<Integer, TreeMap<Integer, List<DockableFrame>>> column : columns.entrySet())
    {
      List<Component> rowComponents = new ArrayList<Component>();
      for (Map.Entry<Integer, List<DockableFrame>> row : column.getValue().entrySet())
      {
        rowComponents.add(createCell(column.getKey() + "/" + row.getKey(), row.getValue()));
      }
      columnComponents.add(join(rowComponents, JSplitPane.VERTICAL_SPLIT));
    }

    workspacePanel.removeAll();
    Component center = columnComponents.isEmpty() ? null : join(columnComponents, JSplitPane.HORIZONTAL_SPLIT);
    if (north != null)
    {
      List<Component> northComponents = new ArrayList<Component>();
      for (Map.Entry<Integer, List<DockableFrame>> cell : north.entrySet())
      {
        northComponents.add(createCell("0/" + cell.getKey(), cell.getValue()));
      }
      Component band = join(northComponents, JSplitPane.HORIZONTAL_SPLIT);
      if (center != null)
      {
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, band, center);
        split.setBorder(null);
        split.setResizeWeight(0);
        center = split;
      }
      else
      {
        center = band;
      }
    }
    if (center != null)
    {
      workspacePanel.add(center, BorderLayout.CENTER);
    }
    workspacePanel.revalidate();
    workspacePanel.repaint();
  }

  private Component createCell(String cellKey, List<DockableFrame> cell)
  {
    if (cell.size() == 1)
    {
      return decorate(cell.get(0));
    }
    JideTabbedPane pane = new JideTabbedPane();
    if (tabbedPaneCustomizer != null)
    {
      tabbedPaneCustomizer.customize(pane);
    }
    for (DockableFrame frame : cell)
    {
      pane.addTab(frame.getTitle(), frame);
      if (frame.getKey().equals(activeFrameKey))
      {
        pane.setSelectedComponent(frame);
      }
    }
    tabbedPanes.put(cellKey, pane);
    return pane;
  }

  /**
   * Puts a title bar with a close button above the frame.
   */
  private Component decorate(final DockableFrame frame)
  {
    JPanel panel = new JPanel(new BorderLayout());
    JPanel titleBar = new JPanel(new BorderLayout());
    titleBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 1));
    JLabel title = new JLabel(frame.getTitle());
    frame.putClientProperty(TITLE_LABEL, title);
    titleBar.add(title, BorderLayout.CENTER);
    if (frame.isHidable() || frame.getCloseAction() != null)
    {
      JButton close = new JButton("x");
      close.setFocusable(false);
      close.setMargin(new java.awt.Insets(0, 3, 0, 3));
      close.addActionListener(e -> {
        if (frame.getCloseAction() != null)
        {
          frame.getCloseAction().actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "close"));
        }
        else
        {
          hideFrame(frame.getKey());
        }
      });
      titleBar.add(close, BorderLayout.EAST);
    }
    panel.add(titleBar, BorderLayout.NORTH);
    panel.add(frame, BorderLayout.CENTER);
    Dimension pref = frame.isPreferredSizeSet() ? frame.getPreferredSize() : null;
    if (pref != null)
    {
      panel.setPreferredSize(new Dimension(pref.width, pref.height + titleBar.getPreferredSize().height));
    }
    return panel;
  }

  /**
   * Joins the parts with split panes; extra space goes to the part preferring the most of it.
   */
  private Component join(List<Component> parts, int orientation)
  {
    Component result = parts.get(parts.size() - 1);
    for (int i = parts.size() - 2; i >= 0; i--)
    {
      Component first = parts.get(i);
      final JSplitPane split = new JSplitPane(orientation, true, first, result);
      split.setBorder(null);
      final double weight = weight(first, result, orientation);
      split.setResizeWeight(weight);
      // The frames share the first size the split gets in proportion to their preferred sizes
      // (later changes keep the proportion through the resize weight).
      split.addComponentListener(new java.awt.event.ComponentAdapter()
      {
        @Override
        public void componentResized(java.awt.event.ComponentEvent e)
        {
          split.removeComponentListener(this);
          split.setDividerLocation(weight);
        }
      });
      result = split;
    }
    return result;
  }

  private static double weight(Component first, Component rest, int orientation)
  {
    Dimension a = first.getPreferredSize();
    Dimension b = rest.getPreferredSize();
    double x = orientation == JSplitPane.HORIZONTAL_SPLIT ? a.width : a.height;
    double y = orientation == JSplitPane.HORIZONTAL_SPLIT ? b.width : b.height;
    return x + y > 0 ? x / (x + y) : 0.5;
  }
}

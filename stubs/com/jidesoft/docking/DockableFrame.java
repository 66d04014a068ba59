// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DockableFrame), which no
// registry serves: only the members this project calls. Plain Swing: a panel that is its own content
// pane; its docking manager places it by its initial side and index.
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

/**
 * A frame that a docking manager lays out in its holder. It is identified by its key.
 */
public class DockableFrame extends JPanel
{
  private String key;
  private String title;
  private boolean hidable = true;
  private boolean transientFrame;
  private int initSide;
  private int initIndex;
  private Action closeAction;
  private DockingManager dockingManager;
  private final List<DockableFrameListener> listeners = new ArrayList<DockableFrameListener>();

  public DockableFrame(String key)
  {
    super(new BorderLayout());
    this.key = key;
    this.title = key;
  }

  public String getKey()
  {
    return key;
  }

  public void setKey(String key)
  {
    this.key = key;
  }

  public String getTitle()
  {
    return title;
  }

  public void setTitle(String title)
  {
    this.title = title;
    if (dockingManager != null)
    {
      dockingManager.titleChanged(this);
    }
  }

  /**
   * The frame is its own content pane.
   */
  public Container getContentPane()
  {
    // Components added here go straight into the frame, whereas JIDE's DockableFrame keeps a
    // separate content pane inside it.
    return this;
  }

  /**
   * True if the frame is not shown by its docking manager (or has none).
   */
  public boolean isHidden()
  {
    return dockingManager == null || !dockingManager.isFrameShown(key);
  }

  public boolean isHidable()
  {
    return hidable;
  }

  public void setHidable(boolean hidable)
  {
    this.hidable = hidable;
  }

  public boolean isTransient()
  {
    return transientFrame;
  }

  public void setTransient(boolean transientFrame)
  {
    this.transientFrame = transientFrame;
  }

  /**
   * Column (side) the frame is placed in; columns are laid out left to right by this number.
   */
  public int getInitSide()
  {
    // Here the value is only a sort key, with 0 for the top band, while in JIDE it names the side
    // of the holder that the frame docks to.
    return initSide;
  }

  public void setInitSide(int initSide)
  {
    this.initSide = initSide;
  }

  /**
   * Row within its column; frames with the same side and index share a tabbed pane.
   */
  public int getInitIndex()
  {
    return initIndex;
  }

  public void setInitIndex(int initIndex)
  {
    this.initIndex = initIndex;
  }

  /**
   * Action run by the close button of the frame's title bar; null means plain hiding.
   */
  public Action getCloseAction()
  {
    return closeAction;
  }

  public void setCloseAction(Action closeAction)
  {
    this.closeAction = closeAction;
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }

  void setDockingManager(DockingManager dockingManager)
  {
    this.dockingManager = dockingManager;
  }

  /**
   * True if the keyboard focus is inside the frame or the frame was activated last.
   */
  public boolean isActive()
  {
    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, this))
    {
      return true;
    }
    return dockingManager != null && key != null && key.equals(dockingManager.getActiveFrameKey());
  }

  public void addDockableFrameListener(DockableFrameListener listener)
  {
    listeners.add(listener);
  }

  public void removeDockableFrameListener(DockableFrameListener listener)
  {
    listeners.remove(listener);
  }

  public DockableFrameListener[] getDockableFrameListeners()
  {
    return listeners.toArray(new DockableFrameListener[listeners.size()]);
  }
}

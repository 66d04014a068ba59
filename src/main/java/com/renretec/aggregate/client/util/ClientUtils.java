/*
 * Static helpers for the desktop client, each standing alone. They cover error logging with a
 * dialog always shown on the event thread, a yes/no prompt, saving and restoring the docking
 * layout through the JIDE docking manager, finding and removing client frames across all open
 * windows, and sizing frames around widgets.
 */
package com.renretec.aggregate.client.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolder;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.FloatingContainer;
import com.renretec.aggregate.client.gui.InternalFrame;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;

/**
 * Helpers of the desktop client parts: messages, frames and their layouts.
 */
public class ClientUtils
{
  /**
   * Logs the error at the given level and shows it in a message box over the parent.
   */
  public static void showError(final Component parent, Level level, String title, String message, Exception ex)
  {
    // The log entry is written at once on the calling thread, before the dialog is shown or
    // queued.
    Log.GUI.log(level, message, ex);
    final String shownTitle = title != null ? title : Cres.get().getString("error");
    // The exception's text is added only when the message doesn't already contain it. "Cannot
    // save" with "disk full" shows "Cannot save: disk full"; with no message it shows just "disk
    // full".
    final String shown = ex != null && ex.getMessage() != null && (message == null || !message.contains(ex.getMessage()))
        ? (message != null ? message + ": " : "") + ex.getMessage() : String.valueOf(message);
    Runnable show = new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(parent, shown, shownTitle, JOptionPane.ERROR_MESSAGE);
      }
    };
    // On the event thread the modal dialog blocks until it is closed; from any other thread it is
    // queued and this method returns at once.
    if (SwingUtilities.isEventDispatchThread())
    {
      show.run();
    }
    else
    {
      SwingUtilities.invokeLater(show);
    }
  }

  /**
   * Asks a yes/no question; true for yes.
   */
  public static boolean confirm(Component parent, String message, String title)
  {
    return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
  }

  public static byte[] getLayoutData(DockingManager manager)
  {
    return manager.getLayoutRawData();
  }

  /**
   * Applies layout data; unreadable data is logged and leaves the default layout.
   */
  public static void applyLayoutData(DockingManager manager, byte[] layoutData)
  {
    try
    {
      manager.setLayoutRawData(layoutData);
    }
    catch (Exception ex)
    {
      Log.GUI.warn("Failed to apply frame layout, using the default one", ex);
      // A failure of any exception type resets the manager to its default layout.
      manager.resetToDefault();
    }
  }

  /**
   * The floating window holding the frame, or null if the frame is docked.
   */
  public static FloatingContainer getFloatingContainer(DockableFrame frame)
  {
    Window window = frame != null ? SwingUtilities.getWindowAncestor(frame) : null;
    return window instanceof FloatingContainer ? (FloatingContainer) window : null;
  }

  /**
   * The client frame with the key in any open window, or null.
   */
  public static InternalFrame findFrame(String key)
  {
    // Window.getWindows lists every window the application created, so the first docking holder
    // with a matching client frame wins. A match that isn't a client frame is skipped.
    for (Window window : Window.getWindows())
    {
      if (window instanceof DockableHolder)
      {
        DockableFrame frame = ((DockableHolder) window).getDockingManager().getFrame(key);
        if (frame instanceof InternalFrame)
        {
          return (InternalFrame) frame;
        }
      }
    }
    return null;
  }

  /**
   * Removes the client frame with the key from the window holding it.
   */
  public static void removeFrame(String key)
  {
    InternalFrame frame = findFrame(key);
    if (frame != null && frame.getDockingManager() != null)
    {
      // Removal goes through the frame's own docking manager; a frame without one stays where it
      // is.
      frame.getDockingManager().removeFrame(key);
    }
  }

  /**
   * Size of a frame showing a widget of the given size: the widget size plus the frame's insets,
   * at most the size of the reference frame when that is shown (its own size otherwise).
   */
  public static Dimension getWidgetFrameSize(Component reference, Dimension widgetSize)
  {
    Insets insets = reference instanceof java.awt.Container ? ((java.awt.Container) reference).getInsets() : new Insets(0, 0, 0, 0);
    int width = widgetSize.width + insets.left + insets.right;
    int height = widgetSize.height + insets.top + insets.bottom;
    if (reference != null && reference.getWidth() > 0 && reference.getHeight() > 0)
    {
      width = Math.min(width, reference.getWidth());
      height = Math.min(height, reference.getHeight());
    }
    // The floor of 100 comes after the cap. A 300 by 200 widget with 5 on every inset gives 310 by
    // 210, which a 250 by 400 reference caps to 250 by 210. A 50 by 40 widget yields 100 by 100,
    // even over a smaller reference.
    return new Dimension(Math.max(width, 100), Math.max(height, 100));
  }
}

// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.WindowFloatingContainer),
// which no registry serves: only the members this project calls. Plain Swing: a JWindow holding floating
// frames.
package com.jidesoft.docking;

import javax.swing.JWindow;

/**
 * A floating container made of a JWindow.
 */
public class WindowFloatingContainer extends JWindow implements FloatingContainer
{
  private final DockingManager dockingManager;
  private boolean resizable = true;

  public WindowFloatingContainer(DockingManager dockingManager)
  {
    this.dockingManager = dockingManager;
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }

  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  public boolean isResizable()
  {
    return resizable;
  }
}

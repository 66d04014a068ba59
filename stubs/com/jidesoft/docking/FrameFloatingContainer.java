// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.FrameFloatingContainer),
// which no registry serves: only the members this project calls. Plain Swing: a JFrame holding floating
// frames.
package com.jidesoft.docking;

import javax.swing.JFrame;

/**
 * A floating container made of a JFrame.
 */
public class FrameFloatingContainer extends JFrame implements FloatingContainer
{
  private final DockingManager dockingManager;

  public FrameFloatingContainer(DockingManager dockingManager)
  {
    this.dockingManager = dockingManager;
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }
}

// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DefaultDockableHolder),
// which no registry serves: only the members this project calls. Plain Swing: a frame whose content
// pane holds the docking manager's panel in its centre.
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JFrame;

/**
 * A top-level frame holding dockable frames.
 */
public class DefaultDockableHolder extends JFrame implements DockableHolder
{
  private final DockingManager dockingManager;

  public DefaultDockableHolder()
  {
    getContentPane().setLayout(new BorderLayout());
    dockingManager = new DockingManager(this);
    getContentPane().add(dockingManager.getWorkspacePanel(), BorderLayout.CENTER);
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }

  @Override
  public void dispose()
  {
    super.dispose();
  }
}

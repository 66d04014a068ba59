// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DockableHolderPanel), which
// no registry serves: only the members this project calls. Plain Swing: a panel holding the docking
// manager's panel.
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A panel holding dockable frames, for use inside another window.
 */
public class DockableHolderPanel extends JPanel implements DockableHolder
{
  private final DockingManager dockingManager;

  public DockableHolderPanel()
  {
    super(new BorderLayout());
    dockingManager = new DockingManager(this);
    add(dockingManager.getWorkspacePanel(), BorderLayout.CENTER);
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }
}

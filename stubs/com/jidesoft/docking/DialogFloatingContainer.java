// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DialogFloatingContainer),
// which no registry serves: only the members this project calls. Plain Swing: a JDialog holding floating
// frames.
package com.jidesoft.docking;

import javax.swing.JDialog;

/**
 * A floating container made of a JDialog.
 */
public class DialogFloatingContainer extends JDialog implements FloatingContainer
{
  private final DockingManager dockingManager;

  public DialogFloatingContainer(DockingManager dockingManager)
  {
    this.dockingManager = dockingManager;
  }

  public DockingManager getDockingManager()
  {
    return dockingManager;
  }
}

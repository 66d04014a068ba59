// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.event.DockableFrameAdapter),
// which no registry serves: only the members this project calls.
package com.jidesoft.docking.event;

/**
 * Listener with empty methods, to override only the events of interest.
 */
public class DockableFrameAdapter implements DockableFrameListener
{
  public void dockableFrameAdded(DockableFrameEvent e)
  {
  }

  public void dockableFrameRemoved(DockableFrameEvent e)
  {
  }

  public void dockableFrameShown(DockableFrameEvent e)
  {
  }

  public void dockableFrameHidden(DockableFrameEvent e)
  {
  }

  public void dockableFrameActivated(DockableFrameEvent e)
  {
  }
}

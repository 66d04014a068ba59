// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.event.DockableFrameListener),
// which no registry serves: only the members this project calls.
package com.jidesoft.docking.event;

import java.util.EventListener;

/**
 * Told when a dockable frame is added to or removed from its docking manager, or shown or hidden.
 */
public interface DockableFrameListener extends EventListener
{
  void dockableFrameAdded(DockableFrameEvent e);

  void dockableFrameRemoved(DockableFrameEvent e);

  void dockableFrameShown(DockableFrameEvent e);

  void dockableFrameHidden(DockableFrameEvent e);

  void dockableFrameActivated(DockableFrameEvent e);
}

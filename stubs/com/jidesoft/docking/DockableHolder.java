// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DockableHolder), which no
// registry serves: only the members this project calls.
package com.jidesoft.docking;

/**
 * A window or panel whose dockable frames are laid out by a docking manager.
 */
public interface DockableHolder
{
  DockingManager getDockingManager();
}

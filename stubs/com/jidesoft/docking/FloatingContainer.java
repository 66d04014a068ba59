// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.FloatingContainer), which
// no registry serves: only the members this project calls.
package com.jidesoft.docking;

/**
 * A window holding frames that float outside their holder.
 */
public interface FloatingContainer
{
  DockingManager getDockingManager();

  void setResizable(boolean resizable);
}

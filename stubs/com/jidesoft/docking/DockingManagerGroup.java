// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.DockingManagerGroup), which
// no registry serves: only the members this project calls.
package com.jidesoft.docking;

import java.util.ArrayList;
import java.util.List;

/**
 * Docking managers between which frames may be moved.
 */
public class DockingManagerGroup
{
  private final List<DockingManager> managers = new ArrayList<DockingManager>();

  public void add(DockingManager manager)
  {
    if (!managers.contains(manager))
    {
      managers.add(manager);
    }
  }

  public void remove(DockingManager manager)
  {
    managers.remove(manager);
  }

  public List<DockingManager> getDockingManagers()
  {
    return new ArrayList<DockingManager>(managers);
  }
}

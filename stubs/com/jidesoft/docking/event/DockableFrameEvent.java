// Stands in for the commercial JIDE Docking Framework (com.jidesoft.docking.event.DockableFrameEvent),
// which no registry serves: only the members this project calls.
package com.jidesoft.docking.event;

import java.util.EventObject;

import com.jidesoft.docking.DockableFrame;

/**
 * An event about one dockable frame, its source.
 */
public class DockableFrameEvent extends EventObject
{
  public DockableFrameEvent(DockableFrame source)
  {
    super(source);
  }

  public DockableFrame getDockableFrame()
  {
    return (DockableFrame) getSource();
  }
}

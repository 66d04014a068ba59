// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.GadgetListener), which no
// registry serves: only the members this project calls.
package com.jidesoft.dashboard;

import java.util.EventListener;

public interface GadgetListener extends EventListener
{
  void eventHappened(GadgetEvent e);
}

// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.GadgetComponent), which no
// registry serves: only the members this project calls. Implementations are Swing components.
package com.jidesoft.dashboard;

/**
 * The Swing component that shows a gadget on a dashboard.
 */
public interface GadgetComponent
{
  Gadget getGadget();
}

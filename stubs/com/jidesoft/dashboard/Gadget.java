// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.Gadget), which no registry
// serves: only the members this project calls.
package com.jidesoft.dashboard;

/**
 * Something that can be shown on a dashboard, identified by its key.
 */
public interface Gadget
{
  String getKey();

  GadgetComponent createGadgetComponent();

  void disposeGadgetComponent(GadgetComponent component);

  GadgetManager getGadgetManager();

  void setGadgetManager(GadgetManager manager);
}

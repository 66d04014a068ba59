// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.AbstractGadget), which no
// registry serves: only the members this project calls.
package com.jidesoft.dashboard;

/**
 * A gadget keeping its key and its manager.
 */
public abstract class AbstractGadget implements Gadget
{
  private final String key;
  private GadgetManager gadgetManager;

  public AbstractGadget(String key)
  {
    this.key = key;
  }

  public String getKey()
  {
    return key;
  }

  public GadgetManager getGadgetManager()
  {
    return gadgetManager;
  }

  public void setGadgetManager(GadgetManager gadgetManager)
  {
    this.gadgetManager = gadgetManager;
  }

  public void disposeGadgetComponent(GadgetComponent component)
  {
  }
}

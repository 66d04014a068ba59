// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.GadgetEvent), which no registry
// serves: only the members this project calls.
package com.jidesoft.dashboard;

import java.util.EventObject;

/**
 * An event of a gadget manager about one gadget.
 */
public class GadgetEvent extends EventObject
{
  public static final int GADGET_ADDED = 13200;
  public static final int GADGET_REMOVED = 13201;
  public static final int GADGET_COMPONENT_SHOWN = 13203;
  /**
   * A gadget's component was taken off its dashboard.
   */
  public static final int GADGET_COMPONENT_REMOVED = 13204;

  private final int id;
  private final Gadget gadget;

  public GadgetEvent(Object source, int id, Gadget gadget)
  {
    super(source);
    this.id = id;
    this.gadget = gadget;
  }

  public int getID()
  {
    return id;
  }

  public Gadget getGadget()
  {
    return gadget;
  }
}

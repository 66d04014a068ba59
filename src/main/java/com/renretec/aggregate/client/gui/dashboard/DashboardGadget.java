/*
 * Adapts a DashboardElement to the JIDE gadget model. The constructor names the gadget after the
 * element's key and sets itself on the element; the key is then read from the element on every
 * call, so later renames show through.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.AbstractGadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.renretec.aggregate.common.util.WindowLocation;

public class DashboardGadget extends AbstractGadget
{
  private final DashboardElement element;

  public DashboardGadget(DashboardElement element)
  {
    super(element.getKey());
    this.element = element;
    element.setGadget(this);
  }

  @Override
  public GadgetComponent createGadgetComponent()
  {
    return element.getComponent();
  }

  /**
   * Only the element's own component triggers shutdown; disposing any other component leaves the
   * element running.
   */
  public void disposeGadgetComponent(GadgetComponent component)
  {
    if (element.getComponent() == component)
    {
      element.shutdown();
    }
  }

  public String getKey()
  {
    return element.getKey();
  }

  public void setKey(String key)
  {
    element.setKey(key);
  }  
  
  public WindowLocation getWindowLocation()
  {
    return element.getWindowLocation();
  }
  
  public DashboardElement getElement()
  {
    return element;
  }
}

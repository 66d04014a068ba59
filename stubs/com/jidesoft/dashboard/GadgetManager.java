// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.GadgetManager), which no registry
// serves: only the members this project calls.
package com.jidesoft.dashboard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the gadgets by key and shows their components on its dashboards.
 */
public class GadgetManager
{
  private final Map<String, Gadget> gadgets = new LinkedHashMap<String, Gadget>();
  private final List<Dashboard> dashboards = new ArrayList<Dashboard>();
  private final List<GadgetListener> listeners = new ArrayList<GadgetListener>();
  private boolean allowMultipleGadgetInstances = true;

  void addDashboard(Dashboard dashboard)
  {
    dashboards.add(dashboard);
  }

  public void removeAllDashboards()
  {
    for (Dashboard dashboard : dashboards)
    {
      for (GadgetComponent gc : dashboard.getGadgetComponents())
      {
        dashboard.removeGadgetComponent(gc);
      }
    }
    dashboards.clear();
  }

  /**
   * Only stored: showGadget never consults it, whereas JIDE's manager uses it to decide whether
   * one gadget may be shown more than once.
   */
  public void setAllowMultipleGadgetInstances(boolean allow)
  {
    this.allowMultipleGadgetInstances = allow;
  }

  public boolean isAllowMultipleGadgetInstances()
  {
    return allowMultipleGadgetInstances;
  }

  public void addGadgetListener(GadgetListener listener)
  {
    listeners.add(listener);
  }

  public void removeGadgetListener(GadgetListener listener)
  {
    listeners.remove(listener);
  }

  public void addGadget(Gadget gadget)
  {
    gadgets.put(gadget.getKey(), gadget);
    gadget.setGadgetManager(this);
    fire(GadgetEvent.GADGET_ADDED, gadget);
  }

  /**
   * Takes the gadget off the manager and its component off the dashboards.
   */
  public boolean removeGadget(String key)
  {
    Gadget gadget = gadgets.remove(key);
    if (gadget == null)
    {
      return false;
    }
    GadgetComponent gc = gadget.createGadgetComponent();
    if (gc != null)
    {
      hideGadgetComponent(gc);
      gadget.disposeGadgetComponent(gc);
    }
    fire(GadgetEvent.GADGET_REMOVED, gadget);
    return true;
  }

  public Gadget getGadget(String key)
  {
    return gadgets.get(key);
  }

  /**
   * Shows the gadget's component on the first dashboard, at the end of its first column, unless
   * it is shown already.
   */
  public void showGadget(Gadget gadget)
  {
    if (gadget != null && !dashboards.isEmpty())
    {
      showGadget(gadget, dashboards.get(0), 0, -1);
    }
  }

  /**
   * Shows the gadget's component in the given column and row (-1: at the end).
   */
  public void showGadget(Gadget gadget, Dashboard dashboard, int column, int row)
  {
    GadgetComponent gc = gadget.createGadgetComponent();
    if (gc == null)
    {
      return;
    }
    for (Dashboard d : dashboards)
    {
      for (GadgetComponent shown : d.getGadgetComponents())
      {
        if (shown == gc)
        {
          return;
        }
      }
    }
    dashboard.addGadgetComponent(gc, column, row);
    fire(GadgetEvent.GADGET_COMPONENT_SHOWN, gadget);
  }

  /**
   * Takes the component off its dashboard; the gadget stays registered.
   */
  public void hideGadgetComponent(GadgetComponent component)
  {
    for (Dashboard d : dashboards)
    {
      if (d.removeGadgetComponent(component))
      {
        fire(GadgetEvent.GADGET_COMPONENT_REMOVED, component.getGadget());
      }
    }
  }

  private void fire(int id, Gadget gadget)
  {
    GadgetEvent event = new GadgetEvent(this, id, gadget);
    for (GadgetListener l : new ArrayList<GadgetListener>(listeners))
    {
      l.eventHappened(event);
    }
  }
}

package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.component.DmfComponent;

/**
 * Base for dashboards that replace an element with the same key on add. It keeps an "adding" flag
 * so subclasses do not close themselves while the old element is briefly removed.
 */
public abstract class AbstractDashboard extends DmfComponent implements ClientDashboard
{
  /**
   * True only while addElement runs. Subclass listeners read it to avoid removing an empty
   * dashboard mid-replacement.
   */
  private boolean addingElement;

  protected abstract void addElementImpl(DashboardElement element, boolean activate);

  /**
   * Removes the specified element from the local dashboard
   *
   * @param key             Name of the element which should be removed
   * @param removeIfHidden  Whether it is necessary to remove element which is marked as hidden
   * @return                True - if dashboard may process to removing of the element, false otherwise
   */
  protected abstract boolean removeElementImpl(String key, boolean removeIfHidden);

  @Override
  public void addElement(DashboardElement element, boolean activate)
  {
    // Removing the old element may leave the dashboard empty for a moment, so the flag must be set
    // first.
    addingElement = true;

    try
    {
      // If the old element refuses removal, the new one is renamed instead. For example, "chart"
      // becomes "chart_" plus the current time in milliseconds.
      if (!removeElement(element.getKey()))
      {
        String newKey = element.getKey() + "_" + System.currentTimeMillis();

        element.setKey(newKey);
      }

      addElementImpl(element, activate);
    }
    finally
    {
      // Cleared even if addElementImpl throws, e.g. when called off the Swing thread.
      addingElement = false;
    }
  }

  @Override
  public boolean removeElement(String key)
  {
    // Plain removal also removes hidden elements.
    return removeElement(key, true);
  }

  @Override
  public boolean removeElement(String key, boolean removeIfHidden)
  {
    return removeElementImpl(key, removeIfHidden);
  }

  protected boolean isAddingElement()
  {
    return addingElement;
  }
}

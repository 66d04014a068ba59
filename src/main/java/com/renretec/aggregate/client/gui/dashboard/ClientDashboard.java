package com.renretec.aggregate.client.gui.dashboard;

import com.renretec.aggregate.component.DmfComponent;

import java.util.List;

/**
 * A dashboard holds elements identified by string keys.
 */
public interface ClientDashboard
{
  /**
   * Returns the key of the dashboard.
   * 
   * @return Dashboard key
   */
  String getKey();
  
  /**
   * Returns the component which contains the children of the tab.
   * 
   * @return DmfComponent which holds the children
   */
  DmfComponent getHolder();
  
  /**
   * Checks whether the dashboard layout is scrollable
   * 
   * @return Is layout scrollable
   */
  boolean isScrollable();
  
  /**
   * Disposes dashboard's internal stuff and prepares it for shutdown.
   */
  void dispose();
  
  /**
   * Resets layout to its default state.
   */
  void resetLayout();
  
  /**
   * Returns dashboard layout configuration.
   * 
   * @return byte array which contains the layout serialization data
   */
  public byte[] getLayoutData();
  
  /**
   * Applies previously stored layout (byte-array
   * of what getLayoutData() returned).
   * 
   * @param layoutData data to be applyed
   */
  public void applyLayoutData(byte [] layoutData);
  
  public List<String> getElementNames();
  
  /**
   * Returns null when no element has the key.
   */
  public DashboardElement getElement(String key);

  /**
   * False means the element refused removal and is still present.
   */
  public boolean removeElement(String key);
  
  public boolean removeElement(String key, boolean removeIfHidden);
  
  /**
   * An element with the same key is replaced. If it cannot be removed, the new element is added
   * under a new key.
   */
  public void addElement(DashboardElement element, boolean activate);
  
  public void showElement(String key);
  
  public void hideElement(String key);
}

/*
 * Contract for one item on a dashboard: a key that can be renamed, a link back to its gadget, its
 * component and window location, and hooks for saving frame data and shutting down.
 */
package com.renretec.aggregate.client.gui.dashboard;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.renretec.aggregate.common.util.WindowLocation;

public interface DashboardElement 
{
  String getKey();
  
  void setKey(String key);
  
  void setGadget(Gadget gadget);
  
  GadgetComponent getComponent();
  
  WindowLocation getWindowLocation();
  
  void saveFrameData();
  
  void shutdown();
}

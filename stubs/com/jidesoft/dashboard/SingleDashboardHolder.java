// Stands in for the commercial JIDE Dashboard (com.jidesoft.dashboard.SingleDashboardHolder), which no
// registry serves: only the members this project calls. Plain Swing: a panel holding one dashboard.
package com.jidesoft.dashboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A panel showing one dashboard and owning its gadget manager.
 */
public class SingleDashboardHolder extends JPanel implements Scrollable
{
  private final GadgetManager gadgetManager = new GadgetManager();
  private final Dashboard dashboard = new Dashboard();
  private boolean rowResizable = true;
  private boolean showGripper;

  public SingleDashboardHolder()
  {
    super(new BorderLayout());
    gadgetManager.addDashboard(dashboard);
    add(dashboard, BorderLayout.CENTER);
  }

  public Dashboard getActiveDashboard()
  {
    return dashboard;
  }

  public GadgetManager getGadgetManager()
  {
    return gadgetManager;
  }

  /**
   * This flag and showGripper are only stored, and no code here reads them, while JIDE's holder
   * acts on both.
   */
  public void setRowResizable(boolean rowResizable)
  {
    this.rowResizable = rowResizable;
  }

  public void setShowGripper(boolean showGripper)
  {
    this.showGripper = showGripper;
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return 16;
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return visibleRect.height;
  }

  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }
}

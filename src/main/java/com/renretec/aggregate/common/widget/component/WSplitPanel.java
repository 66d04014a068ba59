/*
 * Holds the settings of a split panel whose two parts are dependent containers managed by the
 * WDependentContainersHolder base. The settings are orientation, divider location and size,
 * continuous layout, one-touch expansion and resize weight. Each setter stores its argument
 * unchecked and fires a property change named after the property.
 */
package com.renretec.aggregate.common.widget.component;

import javax.swing.JSplitPane;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WSplitPanelContext;

/**
 * Split panel: two frames (WDependentContainer) side by side or one above the other, with a movable divider.
 */
public class WSplitPanel extends WDependentContainersHolder
{
  /**
   * A JSplitPane orientation constant; the horizontal default puts the two frames side by side.
   */
  private int orientation = JSplitPane.HORIZONTAL_SPLIT;
  /**
   * Divider position, 150 by default; it is not checked against the panel's width.
   */
  private int dividerLocation = 150;
  private boolean continuousLayout = true;
  private boolean oneTouchExpandable;
  /**
   * Zero by default; values outside 0 to 1 are stored as given.
   */
  private double resizeWeight;
  private int dividerSize = 8;
  
  public WSplitPanel(String name)
  {
    // No size is set here, so the panel keeps the base class's default width and height.
    super(name, "splitPanel", WSplitPanelContext.class, Res.get().getString("wSplitPanel"), "gb_component_split_panel", "ls_widgets_split_panel");
  }
  
  @Override
  public String getDependentContainersKey()
  {
    // Names the kind of dependent container this holder manages: frames here, where WTabbedPanel
    // returns "tab".
    return "frame";
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public void setOrientation(int orientation)
  {
    Object old = this.orientation;
    this.orientation = orientation;
    firePropertyChange("orientation", old, orientation);
  }
  
  public int getDividerLocation()
  {
    return dividerLocation;
  }
  
  public void setDividerLocation(int dividerLocation)
  {
    Object old = this.dividerLocation;
    this.dividerLocation = dividerLocation;
    firePropertyChange("dividerLocation", old, dividerLocation);
  }
  
  public boolean isContinuousLayout()
  {
    return continuousLayout;
  }
  
  public void setContinuousLayout(boolean continuousLayout)
  {
    Object old = this.continuousLayout;
    this.continuousLayout = continuousLayout;
    firePropertyChange("continuousLayout", old, continuousLayout);
  }
  
  public boolean isOneTouchExpandable()
  {
    return oneTouchExpandable;
  }
  
  public void setOneTouchExpandable(boolean oneTouchExpandable)
  {
    Object old = this.oneTouchExpandable;
    this.oneTouchExpandable = oneTouchExpandable;
    firePropertyChange("oneTouchExpandable", old, oneTouchExpandable);
  }
    
  public double getResizeWeight()
  {
    return resizeWeight;
  }
  
  public void setResizeWeight(double resizeWeight)
  {
    Object old = this.resizeWeight;
    this.resizeWeight = resizeWeight;
    firePropertyChange("resizeWeight", old, resizeWeight);
  }
  
  public int getDividerSize()
  {
    return dividerSize;
  }
  
  public void setDividerSize(int dividerSize)
  {
    Object old = this.dividerSize;
    this.dividerSize = dividerSize;
    firePropertyChange("dividerSize", old, dividerSize);
  }
}

/*
 * Describes a container component whose scrolling mode is kept as one int among three constants. A
 * boolean view of that mode serves callers that only know on or off, and the boolean view is
 * marked to be skipped when properties are encoded.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WPanelContext;

/**
 * Plain panel: a container with a layout, optionally scrolling.
 */
public class WPanel extends WContainer
{
  /**
   * Modes stored in scrolling; only these three values are named, but setScrolling accepts any
   * int.
   */
  public static final int SCROLLING_NEVER = 0;
  public static final int SCROLLING_AUTO = 1;
  public static final int SCROLLING_ALWAYS = 2;
  
  private int scrolling = SCROLLING_NEVER;
  
  public WPanel(String name)
  {
    this(name, "panel", WPanelContext.class, "ls_widgets_panel");
  }
  
  /**
   * Used by subclasses that keep the panel's description and icon but bring their own key, context
   * class and help id. It also sets the 200 by 200 default size.
   */
  protected WPanel(String name, String key, Class contextClass, String helpId)
  {
    super(name, key, contextClass, Res.get().getString("wPanel"), "gb_component_panel", helpId);
    setWidth(200);
    setHeight(200);
  }
  
  /**
   * Takes every identifier from the subclass and sets no size, leaving width and height to the
   * caller.
   */
  protected WPanel(String name, String key, Class contextClass, String description, String iconId, String helpId)
  {
    super(name, key, contextClass, description, iconId, helpId);
  }
  
  public int getScrolling()
  {
    return scrolling;
  }
  
  public void setScrolling(int scrolling)
  {
    int old = this.scrolling;
    this.scrolling = scrolling;
    firePropertyChange("scrolling", old, scrolling);
  }
  
  /**
   * True only for SCROLLING_AUTO; SCROLLING_ALWAYS also reads false here.
   */
  public boolean isScrollingAuto()
  {
    return scrolling == SCROLLING_AUTO;
  }
  
  /**
   * Scroll bars as needed (true) or never (false).
   */
  public void setScrollingAuto(boolean auto)
  {
    // Passing false gives SCROLLING_NEVER even when the mode was SCROLLING_ALWAYS, so a false then
    // true round trip turns ALWAYS into AUTO.
    setScrolling(auto ? SCROLLING_AUTO : SCROLLING_NEVER);
  }
  
  @Override
  public boolean shouldSkipPropertyEncoding(String name)
  {
    // scrollingAuto only reads and writes the scrolling field, so encoding it would repeat
    // scrolling. Every other name goes to the base rule.
    return name.equals("scrollingAuto") || super.shouldSkipPropertyEncoding(name);
  }
  
  /**
   * Narrows the return type so callers get a WPanel without casting; the copy itself comes from
   * the base clone.
   */
  @Override
  public WPanel clone()
  {
    return (WPanel) super.clone();
  }
}

/*
 * Forwards every mouse, motion and wheel event it receives to whichever tool the builder holds at
 * that moment, so switching tools needs no listener changes. The current tool is looked up afresh
 * for each event, which means a tool must be set before any event arrives.
 */
package com.renretec.aggregate.client.guibuilder.mouseTools;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public class MouseToolAdapter extends MouseAdapter
{
  private final GUIBuilder guiBuilder;
  
  public MouseToolAdapter(GUIBuilder guiBuilder)
  {
    this.guiBuilder = guiBuilder;
  }
  
  @Override
  public void mouseClicked(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseClicked(e);
  }
  
  @Override
  public void mousePressed(MouseEvent e)
  {
    guiBuilder.getMouseTool().mousePressed(e);
  }
  
  @Override
  public void mouseReleased(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseReleased(e);
  }
  
  @Override
  public void mouseEntered(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseEntered(e);
  }
  
  @Override
  public void mouseExited(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseExited(e);
  }
  
  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    guiBuilder.getMouseTool().mouseWheelMoved(e);
  }
  
  @Override
  public void mouseDragged(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseDragged(e);
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
    guiBuilder.getMouseTool().mouseMoved(e);
  }
}

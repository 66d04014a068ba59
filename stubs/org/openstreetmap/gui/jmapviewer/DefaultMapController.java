/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Mouse handling of a viewer: dragging with the movement button moves the map, the wheel zooms at
 * the pointer, a left double click zooms in when enabled.
 */
public class DefaultMapController implements MouseListener, MouseMotionListener, MouseWheelListener
{
  protected final JMapViewer map;
  private boolean doubleClickZoomEnabled = true;
  private int movementMouseButton = MouseEvent.BUTTON3;
  private Point last;
  
  public DefaultMapController(JMapViewer map)
  {
    this.map = map;
    map.addMouseListener(this);
    map.addMouseMotionListener(this);
    map.addMouseWheelListener(this);
  }
  
  public void setDoubleClickZoomEnabled(boolean enabled)
  {
    this.doubleClickZoomEnabled = enabled;
  }
  
  /**
   * Any button number is taken here, whereas JMapViewer's controller accepts only buttons 1 to 3
   * and throws for any other.
   */
  public void setMovementMouseButton(int button)
  {
    this.movementMouseButton = button;
  }
  
  @Override
  public void mouseClicked(MouseEvent e)
  {
    if (doubleClickZoomEnabled && e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1)
    {
      map.setZoom(map.getZoom() + 1, e.getPoint());
    }
  }
  
  @Override
  public void mousePressed(MouseEvent e)
  {
    if (e.getButton() == movementMouseButton)
    {
      last = e.getPoint();
    }
  }
  
  @Override
  public void mouseReleased(MouseEvent e)
  {
    if (e.getButton() == movementMouseButton)
    {
      last = null;
    }
  }
  
  @Override
  public void mouseEntered(MouseEvent e)
  {
  }
  
  @Override
  public void mouseExited(MouseEvent e)
  {
  }
  
  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (last != null)
    {
      Point p = e.getPoint();
      map.moveMap(last.x - p.x, last.y - p.y);
      last = p;
    }
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
  }
  
  @Override
  public void mouseWheelMoved(MouseWheelEvent e)
  {
    map.setZoom(map.getZoom() - e.getWheelRotation(), e.getPoint());
  }
}

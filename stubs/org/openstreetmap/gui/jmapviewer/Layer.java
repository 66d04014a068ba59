/*
 * Stand-in for the JMapViewer map component (org.openstreetmap.gui.jmapviewer, the 1.x API the widget
 * map renderer calls), which no Maven registry serves in that version. Only the members the project
 * calls are here.
 */
package org.openstreetmap.gui.jmapviewer;

/**
 * A named group of map objects.
 */
public class Layer
{
  private final String name;
  
  public Layer(String name)
  {
    this.name = name;
  }
  
  public String getName()
  {
    return name;
  }
}

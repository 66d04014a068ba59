/*
 * Holds a graph vertex's name, colour, context, type and description. The name is fixed while the
 * rest can change after construction without affecting equality or hashing, so a vertex stays
 * findable in hash-based collections while it is updated.
 */
package com.renretec.aggregate.common.widget.graph;

import java.awt.Color;

import com.renretec.aggregate.common.context.Context;

/**
 * Vertex of a graph component: a context (node) drawn with a colour and a shape chosen by its type.
 * Vertices are equal when their names (context paths) are.
 */
public class Vertex
{
  private final String name;
  private Color color;
  private Context node;
  private String type;
  private String description;
  
  /**
   * Vertices start dark grey unless a colour is given.
   */
  public Vertex(String name)
  {
    this(name, Color.DARK_GRAY);
  }
  
  public Vertex(String name, Color color)
  {
    this.name = name;
    this.color = color;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Color getColor()
  {
    return color;
  }
  
  /**
   * Sets the colour; null keeps the current one.
   */
  public void setColor(Color color)
  {
    if (color != null)
    {
      this.color = color;
    }
  }
  
  public Context getNode()
  {
    return node;
  }
  
  public void setNode(Context node)
  {
    this.node = node;
  }
  
  public String getType()
  {
    return type;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    this.description = description;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    // Only the name counts, so two vertices for one context path are equal even with different
    // colours or descriptions; a null name throws NullPointerException here.
    return obj instanceof Vertex && name.equals(((Vertex) obj).name);
  }
  
  @Override
  public int hashCode()
  {
    return name.hashCode();
  }
  
  /**
   * The description when there is one, else the name; graph labels show it.
   */
  @Override
  public String toString()
  {
    // An empty description counts as none, so the label falls back to the name.
    return description != null && description.length() > 0 ? description : name;
  }
}

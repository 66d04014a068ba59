/*
 * Immutable holder of an edge name and an optional link; with no equals or hashCode, identity from
 * Object is what keeps same-named edges apart, and toString gives the name as label.
 */
package com.renretec.aggregate.common.widget.graph;

import com.renretec.aggregate.common.data.Link;

/**
 * Edge of a graph component, with the link (between two contexts) it stands for, if any. Each edge
 * is distinct, even with the same name.
 */
public class Edge
{
  private final String name;
  private final Link link;
  
  public Edge(String name)
  {
    this(name, null);
  }
  
  public Edge(String name, Link link)
  {
    this.name = name;
    this.link = link;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Link getLink()
  {
    return link;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
}

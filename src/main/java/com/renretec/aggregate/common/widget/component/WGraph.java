/*
 * Holds the settings of a graph widget: data provider name, vertex path mask, label expression,
 * edge shape, layout, interaction mode, update period, and the numeric tuning values of the
 * layout. Every setter boxes the previous value, stores the new one and fires a property change
 * named after the field; none of them validate ranges or check against the constants. The
 * constructor applies the static default size after the superclass has set up the component.
 */
package com.renretec.aggregate.common.widget.component;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.widget.context.WGraphContext;

/**
 * All fields are primitives or strings, so no clone override is needed to copy them.
 */
public class WGraph extends WAbstractComponent
{
  /**
   * Layout identifiers; the component starts with LAYOUT_FR.
   */
  public static final int LAYOUT_KK = 0;
  public static final int LAYOUT_FR = 1;
  public static final int LAYOUT_CIRCLE = 2;
  public static final int LAYOUT_ISOM = 3;

  public static final int MODE_TRANSFORMING = 0;
  /**
   * Each constant is the previous one plus one, so the modes are 0 and 1 and the edge shapes run
   * from 0 to 3.
   */
  public static final int MODE_PICKING = MODE_TRANSFORMING + 1;

  public static final int EDGE_SHAPE_LINE = 0;
  public static final int EDGE_SHAPE_WEDGE = EDGE_SHAPE_LINE + 1;
  public static final int EDGE_SHAPE_QUAD_CURVE = EDGE_SHAPE_WEDGE + 1;
  public static final int EDGE_SHAPE_CUBIC_CURVE = EDGE_SHAPE_QUAD_CURVE +1;

  /**
   * These defaults are static but not final; they are read only in the constructor, so a change
   * affects components created later.
   */
  public static int DEFAULT_WIDTH = 400;
  public static int DEFAULT_HEIGHT = 400;

  private String provider = "network";
  /**
   * The default mask passes "*" for both arguments of ContextUtils.deviceContextPath.
   */
  private String vertexMask = ContextUtils.deviceContextPath("*", "*");
  /**
   * The default label is an expression string evaluated elsewhere; setLabelExpression stores any
   * string unchanged.
   */
  private String labelExpression = "{info$description}";
  private int edgeShape = EDGE_SHAPE_LINE;
  private int layout = LAYOUT_FR;
  private int mode = MODE_TRANSFORMING;
  /**
   * Left at 0 until setUpdatePeriod is called.
   */
  private long updatePeriod;

  /**
   * Layout tuning defaults; attraction, repulsion, disconnectedMultiplier and lengthFactor accept
   * any double through their setters.
   */
  private double attraction = 0.75d;
  private double repulsion = 0.75d;
  private boolean adjustForGravity = true;
  private double disconnectedMultiplier = 0.5d;
  private boolean exchangeVertices = true;
  private double lengthFactor = 0.9d;

  public WGraph(String name)
  {
    super(name, "graph", WGraphContext.class, Cres.get().getString("wGraph"), "gb_component_graph", "ls_widgets_graph");

    // Width and height are applied through inherited setters after the superclass constructor has
    // finished.
    setWidth(DEFAULT_WIDTH);
    setHeight(DEFAULT_HEIGHT);
  }

  public String getProvider()
  {
    return provider;
  }

  public void setProvider(String provider)
  {
    Object old = this.provider;
    this.provider = provider;
    firePropertyChange("provider", old, provider);
  }

  public String getVertexMask()
  {
    return vertexMask;
  }

  public void setVertexMask(String vertexMask)
  {
    Object old = this.vertexMask;
    this.vertexMask = vertexMask;
    firePropertyChange("vertexMask", old, vertexMask);
  }

  public String getLabelExpression()
  {
    return labelExpression;
  }

  public void setLabelExpression(String labelExpression)
  {
    Object old = this.labelExpression;
    this.labelExpression = labelExpression;
    firePropertyChange("labelExpression", old, labelExpression);
  }

  public int getLayout()
  {
    return layout;
  }

  public void setLayout(int layout)
  {
    Object old = this.layout;
    this.layout = layout;
    firePropertyChange("layout", old, layout);
  }

  public int getMode()
  {
    return mode;
  }

  public void setMode(int mode)
  {
    Object old = this.mode;
    this.mode = mode;
    firePropertyChange("mode", old, mode);
  }

  public long getUpdatePeriod()
  {
    return updatePeriod;
  }

  public void setUpdatePeriod(long updatePeriod)
  {
    // The old long value is boxed into an Object before the field changes, so the event carries
    // both the previous and the new period.
    Object old = this.updatePeriod;
    this.updatePeriod = updatePeriod;
    firePropertyChange("updatePeriod", old, updatePeriod);
  }

  public int getEdgeShape()
  {
    return edgeShape;
  }

  public void setEdgeShape(int edgeShape)
  {
    Object old = this.edgeShape;
    this.edgeShape = edgeShape;
    firePropertyChange("edgeShape", old, edgeShape);
  }

  public double getAttraction()
  {
    return attraction;
  }

  public void setAttraction(double attraction)
  {
    Object old = this.attraction;
    this.attraction = attraction;
    firePropertyChange("attraction", old, attraction);
  }

  public double getRepulsion()
  {
    return repulsion;
  }

  public void setRepulsion(double repulsion)
  {
    Object old = this.repulsion;
    this.repulsion = repulsion;
    firePropertyChange("repulsion", old, repulsion);
  }

  public boolean isAdjustForGravity()
  {
    return adjustForGravity;
  }

  public void setAdjustForGravity(boolean adjustForGravity)
  {
    Object old = this.adjustForGravity;
    this.adjustForGravity = adjustForGravity;
    firePropertyChange("adjustForGravity", old, adjustForGravity);
  }

  public double getDisconnectedMultiplier()
  {
    return disconnectedMultiplier;
  }

  public void setDisconnectedMultiplier(double disconnectedMultiplier)
  {
    Object old = this.disconnectedMultiplier;
    this.disconnectedMultiplier = disconnectedMultiplier;
    firePropertyChange("disconnectedMultiplier", old, disconnectedMultiplier);
  }

  public boolean isExchangeVertices()
  {
    return exchangeVertices;
  }

  public void setExchangeVertices(boolean exchangeVertices)
  {
    Object old = this.exchangeVertices;
    this.exchangeVertices = exchangeVertices;
    firePropertyChange("exchangeVertices", old, exchangeVertices);
  }

  public double getLengthFactor()
  {
    return lengthFactor;
  }

  public void setLengthFactor(double lengthFactor)
  {
    Object old = this.lengthFactor;
    this.lengthFactor = lengthFactor;
    firePropertyChange("lengthFactor", old, lengthFactor);
  }
}

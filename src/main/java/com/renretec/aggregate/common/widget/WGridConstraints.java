/*
 * Grid placement of one component, held as plain ints and doubles and turned into a Swing
 * GridBagConstraints by toGridBagConstraints whenever a layout needs it. The editor can test
 * placements for overlap with intersects, copy everything but cell and span with
 * copyNonCoordinateProperties, and duplicate them with clone. Because every field is primitive, a
 * clone is independent of its original. Equality covers all twelve fields.
 */
package com.renretec.aggregate.common.widget;

import java.awt.GridBagConstraints;

/**
 * Grid placement of a component, after the fields of GridBagConstraints: cell, span, weights,
 * anchor, fill and insets. A new constraint spans one cell, has weight 1 both ways, is centred and
 * fills neither way; the weights count only along the axes the component fills (a filled cell
 * shares the container's spare room, an unfilled one keeps its size).
 */
public class WGridConstraints extends WConstraints
{
  /**
   * Column and row of the top-left cell; the no-argument constructor leaves both at 0.
   */
  private int gridx;
  private int gridy;
  /**
   * Number of cells spanned across and down; a span of w starting at column x covers columns x to
   * x+w-1.
   */
  private int gridwidth = 1;
  private int gridheight = 1;
  /**
   * The weights stay stored even when fill does not use them, so changing fill later brings them
   * back into effect.
   */
  private double weightx = 1;
  private double weighty = 1;
  private int anchor = GridBagConstraints.CENTER;
  private int fill = GridBagConstraints.NONE;
  /**
   * Insets in pixels, combined into one java.awt.Insets only during conversion.
   */
  private int insetsTop;
  private int insetsLeft;
  private int insetsBottom;
  private int insetsRight;
  
  public WGridConstraints()
  {
  }
  
  public WGridConstraints(int gridx, int gridy)
  {
    this.gridx = gridx;
    this.gridy = gridy;
  }
  
  /**
   * @param growHorizontally
   *          the cell takes extra width (weightx 1)
   * @param growVertically
   *          the cell takes extra height (weighty 1)
   */
  public WGridConstraints(int gridx, int gridy, boolean growHorizontally, boolean growVertically)
  {
    this(gridx, gridy);
    // These weights take effect only once fill includes the matching axis; with the default fill
    // NONE, both are output as 0.
    this.weightx = growHorizontally ? 1 : 0;
    this.weighty = growVertically ? 1 : 0;
  }
  
  public WGridConstraints(int gridx, int gridy, int gridwidth, int gridheight)
  {
    // The weights keep their default of 1.
    this(gridx, gridy);
    this.gridwidth = gridwidth;
    this.gridheight = gridheight;
  }
  
  @Override
  public boolean isAbsolute()
  {
    return false;
  }
  
  /**
   * The Swing constraints these stand for.
   */
  public GridBagConstraints toGridBagConstraints()
  {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = gridx;
    gbc.gridy = gridy;
    gbc.gridwidth = gridwidth;
    gbc.gridheight = gridheight;
    // A cell takes spare room only along the axes its component fills.
    gbc.weightx = fill == GridBagConstraints.BOTH || fill == GridBagConstraints.HORIZONTAL ? weightx : 0;
    gbc.weighty = fill == GridBagConstraints.BOTH || fill == GridBagConstraints.VERTICAL ? weighty : 0;
    gbc.anchor = anchor;
    gbc.fill = fill;
    // A new Insets object is built on each call, so changing the returned constraints does not
    // affect this object.
    gbc.insets = new java.awt.Insets(insetsTop, insetsLeft, insetsBottom, insetsRight);
    return gbc;
  }
  
  /**
   * True when the cells spanned by this constraint and the other one overlap.
   */
  public boolean intersects(WGridConstraints other)
  {
    // Both axes use half-open ranges: (0,0) 2x1 and (1,0) 1x1 overlap because 1 < 0+2, while (2,0)
    // 1x1 does not, because 2 < 2 fails.
    return gridx < other.gridx + other.gridwidth && other.gridx < gridx + gridwidth && gridy < other.gridy + other.gridheight && other.gridy < gridy + gridheight;
  }
  
  public int getGridx()
  {
    return gridx;
  }
  
  public void setGridx(int gridx)
  {
    this.gridx = gridx;
  }
  
  public int getGridy()
  {
    return gridy;
  }
  
  public void setGridy(int gridy)
  {
    this.gridy = gridy;
  }
  
  public int getGridwidth()
  {
    return gridwidth;
  }
  
  public void setGridwidth(int gridwidth)
  {
    this.gridwidth = gridwidth;
  }
  
  public int getGridheight()
  {
    return gridheight;
  }
  
  public void setGridheight(int gridheight)
  {
    this.gridheight = gridheight;
  }
  
  public double getWeightx()
  {
    return weightx;
  }
  
  public void setWeightx(double weightx)
  {
    this.weightx = weightx;
  }
  
  public double getWeighty()
  {
    return weighty;
  }
  
  public void setWeighty(double weighty)
  {
    this.weighty = weighty;
  }
  
  public int getAnchor()
  {
    return anchor;
  }
  
  public void setAnchor(int anchor)
  {
    this.anchor = anchor;
  }
  
  public int getFill()
  {
    return fill;
  }
  
  public void setFill(int fill)
  {
    this.fill = fill;
  }
  
  public int getInsetsTop()
  {
    return insetsTop;
  }
  
  public void setInsetsTop(int insetsTop)
  {
    this.insetsTop = insetsTop;
  }
  
  public int getInsetsLeft()
  {
    return insetsLeft;
  }
  
  public void setInsetsLeft(int insetsLeft)
  {
    this.insetsLeft = insetsLeft;
  }
  
  public int getInsetsBottom()
  {
    return insetsBottom;
  }
  
  public void setInsetsBottom(int insetsBottom)
  {
    this.insetsBottom = insetsBottom;
  }
  
  public int getInsetsRight()
  {
    return insetsRight;
  }
  
  public void setInsetsRight(int insetsRight)
  {
    this.insetsRight = insetsRight;
  }
  
  /**
   * Takes weights, anchor, fill and insets of other grid constraints, keeping cell and span.
   * Constraints of another kind change nothing.
   */
  public void copyNonCoordinateProperties(WConstraints other)
  {
    // Absolute constraints have none of these fields, so they are ignored rather than converted.
    if (!(other instanceof WGridConstraints))
    {
      return;
    }
    WGridConstraints o = (WGridConstraints) other;
    weightx = o.weightx;
    weighty = o.weighty;
    anchor = o.anchor;
    fill = o.fill;
    insetsTop = o.insetsTop;
    insetsLeft = o.insetsLeft;
    insetsBottom = o.insetsBottom;
    insetsRight = o.insetsRight;
  }
  
  @Override
  public WGridConstraints clone()
  {
    return (WGridConstraints) super.clone();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof WGridConstraints))
    {
      return false;
    }
    WGridConstraints o = (WGridConstraints) obj;
    return gridx == o.gridx && gridy == o.gridy && gridwidth == o.gridwidth && gridheight == o.gridheight && weightx == o.weightx && weighty == o.weighty && anchor == o.anchor && fill == o.fill
        && insetsTop == o.insetsTop && insetsLeft == o.insetsLeft && insetsBottom == o.insetsBottom && insetsRight == o.insetsRight;
  }
  
  @Override
  public int hashCode()
  {
    // Only cell and span feed the hash, which still gives equal constraints equal hashes. Example:
    // (1,2) 1x1 gives ((1*31+2)*31+1)*31+1 = 31745, and so does any variant that differs only in
    // weights, fill or insets.
    return ((gridx * 31 + gridy) * 31 + gridwidth) * 31 + gridheight;
  }
  
  @Override
  public String toString()
  {
    // Only cell and span are shown, so constraints that differ only in weights, fill or insets
    // print the same.
    return "grid[" + gridx + "," + gridy + " " + gridwidth + "x" + gridheight + "]";
  }
}

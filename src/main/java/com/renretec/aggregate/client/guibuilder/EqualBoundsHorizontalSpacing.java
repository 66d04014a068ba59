/*
 * Moves the inner nodes of a horizontal selection so the gaps between the two outermost nodes are
 * equal. The two outermost nodes stay where they are and get no entry in the result. Only x
 * positions change; each node keeps its own y. The node list passed in is consumed, and when there
 * is too little room the result is empty and no node moves.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

public class EqualBoundsHorizontalSpacing extends EqualSpacingStrategy
{

  @Override
  public List<PositionParams> createLocations(LinkedList<TemplateResourceNode> listNodes)
  {
    List<PositionParams> listLocations = new LinkedList<>();

    // The outermost left and right nodes are removed from the list and stay fixed. Free space runs
    // from the left node's right edge to the right node's left edge.
    TemplateResourceNode left = extractLeftComponent(listNodes, false);
    TemplateResourceNode right = extractRightComponent(listNodes, false);

    // Only x is used here; the outer nodes' y positions play no part.
    int leftPos = (int) getPosition(left).getX() + getSize(left).width;
    int rightPos = (int) getPosition(right).getX();

    int betweenSize = rightPos - leftPos;
    for (TemplateResourceNode node : listNodes)
    {
      betweenSize -= getSize(node).width;
    }
    // The widths of the inner nodes are subtracted first. More than one pixel per gap is required,
    // since n inner nodes make n + 1 gaps.
    if (betweenSize <= listNodes.size() + 1)
    {
      //нет возможности разместить компоненты
      return listLocations;
    }
    // Example: edges at 100 and 400 with two inner nodes 50 wide leave 200 free, so the step is
    // 66. Left edges land at 166 and 282, and the rounding remainder ends up in the last gap.
    int step = (int) betweenSize / (listNodes.size() + 1);

    // Repeated extraction of the leftmost node yields left-to-right order and empties the caller's
    // list.
    TemplateResourceNode node = extractLeftComponent(listNodes, false);
    int oldLeftPos = leftPos;
    while (node != null)
    {
      Point pnt = getPosition(node);
      Dimension size = getSize(node);
      oldLeftPos += step;
      // Only x is set; y is copied from the node's own position, so nodes do not line up
      // vertically.
      pnt.setLocation(oldLeftPos, pnt.getY());
      oldLeftPos += size.width;
      // The outer nodes were extracted before this loop, so they never appear in the returned
      // list.
      listLocations.add(new PositionParams(node, pnt));

      node = extractLeftComponent(listNodes, false);
    }

    return listLocations;
  }

  @Override
  protected String getKey()
  {
    // Names the x coordinate, the only one this strategy changes.
    return "xCoordinate";
  }
}

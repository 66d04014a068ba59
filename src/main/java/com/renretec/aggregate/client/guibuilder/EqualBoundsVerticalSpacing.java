/*
 * Vertical spacing strategy that equalises the empty gaps between component edges. The node with
 * the highest top edge and the node with the lowest bottom edge are removed from the list as
 * anchors and stay put, and each inner node gets a new y.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

public class EqualBoundsVerticalSpacing extends EqualSpacingStrategy
{

  @Override
  public List<PositionParams> createLocations(LinkedList<TemplateResourceNode> listNodes)
  {
    List<PositionParams> listLocations = new LinkedList<>();

    TemplateResourceNode top = extractTopComponent(listNodes, false);
    TemplateResourceNode bottom = extractBottomComponent(listNodes, false);

    int topPos = (int) getPosition(top).getY() + getSize(top).height;
    int bottomPos = (int) getPosition(bottom).getY();

    // Example: a top anchor at y 0 with height 20 and a bottom anchor at y 200 give a span of 180.
    // Two inner nodes of height 30 leave 120, so the step is 120 / 3 = 40, and the nodes land at y
    // 60 and 130.
    int betweenSize = bottomPos - topPos;
    for (TemplateResourceNode node : listNodes)
    {
      betweenSize -= getSize(node).height;
    }
    // When the free height does not exceed the gap count, an empty list comes back and nothing
    // moves.
    if (betweenSize <= listNodes.size() + 1)
    {
      //нет возможности разместить компоненты
      return listLocations;
    }
    int step = (int) betweenSize / (listNodes.size() + 1);

    // Inner nodes are placed in order of their current top edge, each one step below the previous
    // node's bottom.
    TemplateResourceNode node = extractTopComponent(listNodes, false);
    int oldTopPos = topPos;
    while (node != null)
    {
      Point pnt = getPosition(node);
      Dimension size = getSize(node);
      oldTopPos += step;
      pnt.setLocation(pnt.getX(), oldTopPos);
      oldTopPos += size.height;
      listLocations.add(new PositionParams(node, pnt));

      node = extractTopComponent(listNodes, false);
    }

    return listLocations;
  }

  @Override
  protected String getKey()
  {
    return "yCoordinate";
  }
}

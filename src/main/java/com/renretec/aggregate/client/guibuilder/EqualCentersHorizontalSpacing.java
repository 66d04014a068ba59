/*
 * Horizontal strategy that spaces component centres evenly. The leftmost and rightmost centres are
 * removed from the list as anchors and stay put. Each inner node, taken from left to right, gets
 * an x that puts its centre on the next step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

public class EqualCentersHorizontalSpacing extends EqualSpacingStrategy
{

  @Override
  public List<PositionParams> createLocations(LinkedList<TemplateResourceNode> listNodes)
  {
    List<PositionParams> listLocations = new LinkedList<>();
    TemplateResourceNode left = extractLeftComponent(listNodes, true);
    TemplateResourceNode right = extractRightComponent(listNodes, true);
    int cnt = listNodes.size();
    int leftPos = (int) getPosition(left).getX() + getSize(left).width / 2;
    int rightPos = (int) getPosition(right).getX() + getSize(right).width / 2;
    // Integer step. Example: anchor centres 10 and 210 with one inner node give a step of 100, so
    // an inner node of width 40 moves to x 110 - 20 = 90.
    int step = (rightPos - leftPos) / (cnt + 1);

    TemplateResourceNode node = extractLeftComponent(listNodes, true);

    int index = 0;
    while (node != null)
    {
      Point pnt = getPosition(node);
      Dimension size = getSize(node);

      index++;
      pnt.setLocation((leftPos + index * step) - size.width / 2, pnt.getY());
      listLocations.add(new PositionParams(node, pnt));

      node = extractLeftComponent(listNodes, true);
    }
    return listLocations;
  }

  @Override
  protected String getKey()
  {
    return "xCoordinate";
  }

  
}

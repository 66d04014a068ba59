/*
 * Vertical strategy that spaces component centres evenly. The top and bottom centres are removed
 * from the list as anchors and stay put. Each inner node, taken from top to bottom, gets a y that
 * puts its centre on the next step.
 */
package com.renretec.aggregate.client.guibuilder;

import com.renretec.aggregate.client.guibuilder.TemplateResourcesTreeModel.TemplateResourceNode;

import java.awt.Dimension;
import java.awt.Point;
import java.util.LinkedList;
import java.util.List;

public class EqualCentersVerticalSpacing extends EqualSpacingStrategy
{

  @Override
  public List<PositionParams> createLocations(LinkedList<TemplateResourceNode> listNodes)
  {
    List<PositionParams> listLocations = new LinkedList<>();
    TemplateResourceNode top = extractTopComponent(listNodes, true);
    TemplateResourceNode bottom = extractBottomComponent(listNodes, true);
    int cnt = listNodes.size();
    int topPos = (int) getPosition(top).getY() + getSize(top).height / 2;
    int bottomPos = (int) getPosition(bottom).getY() + getSize(bottom).height / 2;
    // Integer step. Example: anchor centres 10 and 310 with two inner nodes give a step of 100, so
    // the second inner node, of height 20, moves to y 210 - 10 = 200.
    int step = (bottomPos - topPos) / (cnt + 1);

    TemplateResourceNode node = extractTopComponent(listNodes, true);

    int index = 0;
    while (node != null)
    {
      Point pnt = getPosition(node);
      Dimension size = getSize(node);

      index++;
      pnt.setLocation(pnt.getX(), (topPos + index * step) - size.height / 2);
      listLocations.add(new PositionParams(node, pnt));

      node = extractTopComponent(listNodes, true);
    }
    return listLocations;

  }

  @Override
  protected String getKey()
  {
    return "yCoordinate";
  }

  
}

/*
 * Builds topology links for a set of nodes. It reads each node's "topology" table as Link beans
 * and filters them by status and type. For each remaining link it resolves the target context and
 * finds the interface rows for both ends in their "ifTable" variables. From those rows it sets end
 * colors, a width from the slower known speed, and an HTML tooltip. The surviving links of all
 * nodes are concatenated in node order.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.topology.TopologyException;
import com.renretec.linkserver.topology.TopologyProvider;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class AbstractNetworkTopologyProvider implements TopologyProvider {

  /**
   * When null, links of every type are kept; otherwise only links whose type equals this value.
   */
  private final String linkType;

  public AbstractNetworkTopologyProvider(String linkType) {
    this.linkType = linkType;
  }

  @Override
  public List<Link> getTopology(List<Context> nodes, CallerController caller) throws TopologyException {
    try {
      List<Link> res = new LinkedList<>();
      for (Context source : nodes) {
        // Nodes without a topology variable add no links.
        if (source.getVariableDefinition("topology", caller) == null)
          continue;

        DataTable topologyTable = source.getVariable("topology", caller);
        List<Link> links = DataTableConversion.beansFromTable(topologyTable, Link.class, Link.FORMAT, true);
        Iterator<Link> iterator = links.iterator();
        while (iterator.hasNext()) {
          Link link = iterator.next();
          // Removal goes through the iterator so the list can be pruned while it is being walked;
          // links with status 2 never reach the result.
          if (link.getStatus() == 2) {
            iterator.remove();
            continue;
          }
          if (linkType != null && !linkType.equals(link.getType())) {
            iterator.remove();
            continue;
          }
          // If the lookup yields null, the tooltip falls back to the raw target path, and the
          // target end gets gray with no speed.
          Context target = source.getContextManager().get(link.getTarget(), caller);
          DataRecord srcIfRec = getInterfaceRecord(source, link.getSourceInterface(), caller);
          DataRecord tgtIfRec = getInterfaceRecord(target, link.getTargetInterface(), caller);
          link.setSource(source.getPath());
          link.setSourceColor(getLinkColor(srcIfRec));
          link.setTargetColor(getLinkColor(tgtIfRec));
          Long srcSpeed = getLinkSpeed(srcIfRec);
          Long tgtSpeed = getLinkSpeed(tgtIfRec);
          link.setWidth(getLinkWidth(srcSpeed, tgtSpeed));
          // This builds an HTML tooltip. The arrow is escaped as "&lt;-&gt;" so it is not read as
          // a tag.
          String description = "<html>";
          description += source.toString() + (srcIfRec != null ? " / " + srcIfRec.getString("ifDescr") + ", " + link.getSourceInterface() : "");
          description += " &lt;-&gt; ";
          description += (target != null ? target.toString() : link.getTarget()) + (tgtIfRec != null ? " / " + tgtIfRec.getString("ifDescr") + ", " + link.getTargetInterface() : "");
          description += link.getDescription() != null ? " (" + link.getDescription() + ")" : "";
          link.setDescription(description);
        }
        // Only links that passed both filters remain in the list at this point.
        res.addAll(links);
      }
      return res;
    } catch (ContextException ex) {
      throw new TopologyException(ex);
    }
  }

  /**
   * Returns the ifTable row whose ifIndex matches. A null node, a null index or a missing ifTable
   * gives null, and so does any exception, which is only logged.
   */
  private DataRecord getInterfaceRecord(Context node, Integer ifIndex, CallerController caller) {
    try {
      if (node == null)
        return null;
      if (ifIndex == null)
        return null;
      if (node.getVariableDefinition("ifTable", caller) == null)
        return null;
      DataTable ifTable = node.getVariable("ifTable", caller);
      return ifTable.select("ifIndex", ifIndex);
    } catch (Exception ex) {
      Logger.getLogger("ag.netmanagement").warn("Error getting information about interface " + ifIndex + " of " + node, ex);
    }
    return null;

  }

  private java.awt.Color getLinkColor(DataRecord interfaceRecord) {
    if (interfaceRecord == null)
      return java.awt.Color.GRAY;
    // Operational status is tested before admin status, so a row with both not equal to 1 shows
    // red, not yellow.
    if (interfaceRecord.getInt("ifOperStatus") != 1)
      return java.awt.Color.RED;
    if (interfaceRecord.getInt("ifAdminStatus") != 1)
      return java.awt.Color.YELLOW;
    return java.awt.Color.GREEN;
  }

  private Long getLinkSpeed(DataRecord interfaceRecord) {
    if (interfaceRecord == null)
      return null;
    return interfaceRecord.getLong("ifSpeed");
  }

  private float getLinkWidth(Long srcSpeed, Long tgtSpeed) {
    long minSpeed = 0;
    // Link width is min(ifSpeed) of its ends.
    if (srcSpeed != null && tgtSpeed != null)
      minSpeed = srcSpeed != 0 && tgtSpeed != 0 ? Math.min(srcSpeed, tgtSpeed) : (srcSpeed != 0 ? srcSpeed : tgtSpeed);
    else if (srcSpeed != null)
      minSpeed = srcSpeed;
    else if (tgtSpeed != null)
      minSpeed = tgtSpeed;

    // Each threshold picks a stroke width: 1000000000 is at least 500000000, so 4; 10000000 gives
    // 1; 100000 gives 0.25; 0 gives 0.
    if (minSpeed == 0)
      return 0;
    if (minSpeed >= 5000000000L)
      return 6;
    if (minSpeed >= 500000000)
      return 4;
    if (minSpeed >= 50000000)
      return 2;
    if (minSpeed >= 5000000)
      return 1;
    if (minSpeed >= 500000)
      return 0.5f;
    return 0.25f;
  }

}

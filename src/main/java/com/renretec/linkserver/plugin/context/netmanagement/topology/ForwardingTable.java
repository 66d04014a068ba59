/*
 * Groups MAC address strings from a forwarding DataTable by port number. Only rows with
 * dot1dTpFdbStatus 3, a non-null port and a non-empty address are kept. Callers read the map
 * through getContent and prune addresses with removeMac.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ForwardingTable {

  /**
   * getContent returns this map itself, so removals made by removeMac show up for every holder of
   * it.
   */
  private final Map<Integer, List<String>> content = new Hashtable<Integer, List<String>>();

  public ForwardingTable(DataTable data) {
    for (DataRecord rec : data) {
      if (!Integer.valueOf(3).equals(rec.getInt("dot1dTpFdbStatus")) || rec.getInt("dot1dTpFdbPort") == null)
        continue;
      int port = rec.getInt("dot1dTpFdbPort");
      String mac = rec.getString("dot1dTpFdbAddress");
      if (mac == null || mac.length() == 0)
        continue;
      List<String> macs = content.get(port);
      if (macs == null) {
        macs = new LinkedList<String>();
        content.put(port, macs);
      }
      macs.add(mac);
    }
  }

  public Map<Integer, List<String>> getContent() {
    return content;
  }

  public void removeMac(String mac) {
    for (List<String> macs : content.values()) {
      // List.remove drops only the first equal entry in each port list, so a MAC added twice to
      // one port keeps one copy.
      macs.remove(mac);
    }
  }

}

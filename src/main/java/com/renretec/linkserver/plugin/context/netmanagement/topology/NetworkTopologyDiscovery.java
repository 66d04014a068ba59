/*
 * Builds a network topology from tables named after bridge and IP MIB objects, which each device
 * context exposes as variables. findAllNodes expands a device path mask into the node list, and
 * findAllLinks then runs four passes over it in a fixed order: bridge-to-bridge links, routed
 * next-hop links, bridge-port-to-interface links, and bridge-port-to-endpoint links. The first
 * three passes share a map from each node to the links it originated, and later passes skip
 * interfaces that earlier passes already used. The endpoint pass uses neither that map nor the
 * earlier links; it works on ARP data and copies of the forwarding tables.
 */
package com.renretec.linkserver.plugin.context.netmanagement.topology;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Link;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * All methods are static and keep no state between calls; the state of one discovery run lives in
 * local maps passed from method to method.
 */
public class NetworkTopologyDiscovery {

    /**
     * Both parts of the device path mask are wildcards, so every context matching the device path
     * pattern is returned.
     */
    public static List<Context> findAllNodes(ContextManager cm, CallerController cc) throws ContextException {
        String mask = ContextUtils.deviceContextPath("*", "*");
        
        return ContextUtils.expandMaskToContexts(mask, cm, cc);
    }

    /**
     * The result is a LinkedHashSet, so links come back in discovery order, and a link equal to
     * one already present is kept once.
     */
    public static Collection<Link> findAllLinks(List<Context> nodes, CallerController cc) throws ContextException {
        Collection<Link> links = new LinkedHashSet<>();
        
        // The links each node originated, which isAlreadyLinked consults so that a later pass does
        // not reuse an interface.
        Map<Context, Collection<Link>> deviceLinks = new Hashtable<>();
        
        // Every node gets an empty set first, so the deviceLinks.get calls in the passes below
        // never return null for a listed node.
        for (Context device : nodes)
            deviceLinks.put(device, new LinkedHashSet<Link>());
        
        // The L2 pass finishes for all nodes before the L3 pass starts, so route matching already
        // sees every bridge-to-bridge link.
        for (Context device : nodes) {
            Collection<Link> l2Links = findLevel2OutgoingLinks(device, nodes, cc);
            
            links.addAll(l2Links);
            
            deviceLinks.get(device).addAll(l2Links);
        }
        
        // Within a pass, deviceLinks is updated after each device, so devices later in the list
        // also see the links found for earlier ones.
        for (Context device : nodes) {
            Collection<Link> l3Links = findLevel3OutgoingLinks(device, nodes, deviceLinks, cc);
            
            links.addAll(l3Links);
            
            deviceLinks.get(device).addAll(l3Links);
        }
        
        // This pass runs last, so it skips interfaces taken by either L2 bridge links or L3 route
        // links.
        for (Context device : nodes) {
            Collection<Link> l23Links = findLevel2ToLevel3OutgoingLinks(device, nodes, deviceLinks, cc);
            
            links.addAll(l23Links);
            
            deviceLinks.get(device).addAll(l23Links);
        }
        
        // Endpoint links are not added to deviceLinks and do not check it, so they may share
        // interfaces with links found earlier.
        Collection<Link> l2EndpointLinks = findLevel2ToEndpointLinks(nodes, cc);
        
        links.addAll(l2EndpointLinks);
        
        return links;
    }
    
    /**
     * Repeats rounds over all forwarding tables until a round adds nothing. A bridge port that
     * learned exactly one MAC links to the device that owns an IP mapped to that MAC, and that MAC
     * is then removed from every table. Example: switch A learned {m1} on port 2 and {m1, m2} on
     * port 5. Round one links port 2 and removes m1, so port 5 now holds only {m2} and qualifies
     * in the next round.
     */
    private static Collection<Link> findLevel2ToEndpointLinks(List<Context> nodes, CallerController cc) throws ContextException {
        Collection<Link> res = new LinkedHashSet<>();
        
        Map<String, Set<String>> mediaToNet = buildMediaToNetMap(nodes, cc);
        
        Map<Context, ForwardingTable> forwardingTables = getForwardingTables(nodes, cc);
        
        boolean found;
        
        do {
            found = false;
            
            for (Map.Entry<Context, ForwardingTable> entry : forwardingTables.entrySet()) {
                for (Map.Entry<Integer, List<String>> fe : entry.getValue().getContent().entrySet()) {
                    // Ports with several learned MACs are ambiguous, so they wait until removals
                    // leave them with exactly one.
                    if (fe.getValue().size() != 1)
                        continue;
                    
                    String mac = fe.getValue().get(0);
                    
                    // A MAC that no node's ARP table maps to an IP cannot be resolved and stays in
                    // the tables.
                    Set<String> ips = mediaToNet.get(mac);
                    
                    if (ips == null)
                        continue;
                    
                    // One MAC can map to several IPs, and each IP that matches a device produces
                    // its own link.
                    for (String ip : ips) {
                        Context target = findNode(nodes, ip);
                        
                        if (target == null)
                            Logger.getLogger("ag.netmanagement").debug("Device with IP address '" + ip + "' was not found");
                        else {
                            // The forwarding table key is a bridge port number, translated here to
                            // an ifIndex; the link is still created if that lookup yields null.
                            Integer sourceInterface = getSourceInterface(entry.getKey(), fe.getKey(), cc);
    
                            // The endpoint's own interface is unknown, so the target interface is
                            // null.
                            Link link = new Link("l2", entry.getKey().getPath(), target.getPath(), sourceInterface, null, false);
                            
                            res.add(link);
                            
                            Logger.getLogger("ag.netmanagement").debug("Found new L2-to-endpoint link: " + link);
                            
                            // Removing the MAC everywhere stops other bridges from linking the
                            // same endpoint again and can narrow other ports down to a single MAC.
                            for (ForwardingTable ft : forwardingTables.values())
                                ft.removeMac(mac);
                            
                            // Only a created link starts another round; unresolved MACs never do,
                            // so rounds stop once no port yields a new link.
                            found = true;
                        }
                    }
                }
            }
        } while (found);
        
        return res;
    }
    
    /**
     * Links two bridges only when each bridge's forwarding table holds the other's base bridge
     * address as a learned entry. Both ends are then resolved to ifIndex values. The target's
     * tables are checked inside getForwardingInterface.
     */
    private static Collection<Link> findLevel2OutgoingLinks(Context source, List<Context> targets, CallerController cc) throws ContextException {
        Collection<Link> res = new LinkedHashSet<>();
                
        if (source.getVariableDefinition("dot1dTpFdbTable", cc) == null || source.getVariableDefinition("dot1dBaseBridgeAddress", cc) == null)
            return res;

        Logger.getLogger("ag.netmanagement").debug("Finding L2 outgoing links for " + source);

        for (Context target : targets) {
            Integer interfaceToTarget = getForwardingInterface(source, target, cc);
            
            if (interfaceToTarget == null)
                continue;
            
            // Without the reverse direction the pair is skipped, even if the source side alone
            // matched.
            Integer interfaceToSource = getForwardingInterface(target, source, cc);
            
            if (interfaceToSource == null)
                continue;
            
            Link link = new Link("l2", source.getPath(), target.getPath(), interfaceToTarget, interfaceToSource, false);
            
            Logger.getLogger("ag.netmanagement").debug("Found new L2 link (method 1): " + link);
            
            res.add(link);
        }
        
        return res;
    }
    
    /**
     * For each source interface not yet linked, finds its bridge port and the MACs learned on that
     * port. It then links to every target interface whose physical address is among those MACs and
     * that is not yet linked.
     */
    private static Collection<Link> findLevel2ToLevel3OutgoingLinks(Context source, List<Context> targets, Map<Context, Collection<Link>> deviceLinks, CallerController cc) throws ContextException {
        Collection<Link> res = new LinkedHashSet<>();
    
        if (source.getVariableDefinition("ifTable", cc) == null || source.getVariableDefinition("dot1dTpFdbTable", cc) == null || source.getVariableDefinition("dot1dBaseBridgeAddress", cc) == null)
            return res;
        
        Logger.getLogger("ag.netmanagement").debug("Finding L2 to L3 outgoing links for " + source);
        
        // The filtered table drops interfaces without a usable MAC and keeps only the first
        // interface for each MAC.
        DataTable ifTable = filterInterfaceTable(source.getVariable("ifTable", cc));
        
        for (DataRecord ifRec : ifTable) {
            Integer sourceInterface = ifRec.getInt("ifIndex");
        
            if (sourceInterface == null || isAlreadyLinked(source, sourceInterface, deviceLinks))
                continue;
            
            // Interfaces that map to no bridge port cannot have learned MACs and are skipped.
            Integer sourcePort = getSourcePort(source, sourceInterface, cc);
            
            if (sourcePort == null)
                continue;
            
            Set<String> macs = getLearnedMacs(source, sourcePort, cc);
            
            for (Context target : targets) {
                if (target.getVariableDefinition("ifTable", cc) == null)
                    continue;
                
                for (DataRecord tifRec : filterInterfaceTable(target.getVariable("ifTable", cc))) {
                    String mac = tifRec.getString("ifPhysAddress");
                    
                    if (!isValidMac(mac) || !macs.contains(mac))
                        continue;
                    
                    Integer targetInterface = tifRec.getInt("ifIndex");
                    
                    // deviceLinks changes only after this method returns, so one source interface
                    // can gain links to several targets here when its port learned several of
                    // their MACs.
                    if (targetInterface == null || isAlreadyLinked(target, targetInterface, deviceLinks))
                        continue;
                
                    Link link = new Link("l2", source.getPath(), target.getPath(), sourceInterface, targetInterface, false);
        
                    Logger.getLogger("ag.netmanagement").debug("Found new L2 to L3 link: " + link);
        
                    res.add(link);
                }
            }
        }
        
        return res;
    }
    
    /**
     * For each indirect route with a usable next hop and an outgoing interface not yet linked,
     * looks for the router that owns the next hop. A target without ipAddrTable matches by its
     * configured device address and gives no target interface. A target with one matches any row
     * whose address equals the next hop and takes that row's interface.
     */
    private static Collection<Link> findLevel3OutgoingLinks(Context source, List<Context> targets, Map<Context, Collection<Link>> deviceLinks, CallerController cc) throws ContextException {
        Collection<Link> res = new LinkedHashSet<>();

        if (source.getVariableDefinition("ipRouteTable", cc) == null)
            return res;
        
        Logger.getLogger("ag.netmanagement").debug("Finding L3 outgoing links for " + source);

        DataTable ipRouteTable = source.getVariable("ipRouteTable", cc);
        
        // Without the interface column no source interface can be known, so the whole table is
        // skipped.
        if (!ipRouteTable.getFormat().hasField("ipRouteIfIndex"))
            return res;
        
        for (DataRecord ipRouteRec : ipRouteTable) {
            // Only indirect routes (type 4) point to another router
            if (!Integer.valueOf(4).equals(ipRouteRec.getInt("ipRouteType")))
                continue;

            String nextHop = ipRouteRec.getString("ipRouteNextHop");
            
            if (!isValidIp(nextHop))
                continue;
            
            Integer sourceInterface = ipRouteRec.getInt("ipRouteIfIndex");
            
            // Routes that share a next hop and interface each build a Link with the same
            // arguments, because deviceLinks is not updated inside this method.
            if (sourceInterface == null || isAlreadyLinked(source, sourceInterface, deviceLinks))
                continue;
            
            for (Context target : targets) {
                if (target.getVariableDefinition("ipAddrTable", cc) == null) {
                    // Contexts that are neither DeviceContext instances nor carry an ipAddrTable
                    // cannot match a next hop.
                    if (target instanceof DeviceContext) {
                        DeviceContext deviceContext = (DeviceContext) target;

                        if (Util.equals(nextHop, deviceContext.getAddress())) {
                            Link link = new Link("l3", source.getPath(), target.getPath(), sourceInterface, null, true);
    
                            Logger.getLogger("ag.netmanagement").debug("Found new L3 link (method 1): " + link);
    
                            res.add(link);
                        }
                    }
                } else {
                    Logger.getLogger("ag.netmanagement").debug("Checking next hop: " + nextHop);

                    DataTable ipAddrTable = target.getVariable("ipAddrTable", cc);

                    // Matching does not stop at the first row, so an address listed on several
                    // interfaces of one target yields a link for each.
                    for (DataRecord ipAddrRec : ipAddrTable) {
                        String address = ipAddrRec.getString("ipAdEntAddr");

                        if (Util.equals(nextHop, address)) {
                            Integer targetInterface = ipAddrRec.getInt("ipAdEntIfIndex");

                            if (targetInterface == null || isAlreadyLinked(target, targetInterface, deviceLinks))
                                continue;

                            Link link = new Link("l3", source.getPath(), target.getPath(), sourceInterface, targetInterface, true);

                            Logger.getLogger("ag.netmanagement").debug("Found new L3 link (method 2): " + link);

                            res.add(link);
                        }
                    }
                }
            }
        }
        
        return res;
    }
    
    /**
     * Returns the source ifIndex through which target's base bridge address was learned, or null.
     * It returns at the first learned, matching entry, even when that port maps to no interface,
     * in which case the result is null.
     */
    private static Integer getForwardingInterface(Context source, Context target, CallerController cc) throws ContextException {
        if (target.getVariableDefinition("dot1dBaseBridgeAddress", cc) == null || source.getVariableDefinition("dot1dTpFdbTable", cc) == null)
            return null;
        
        String baseTargetAddress = target.getVariable("dot1dBaseBridgeAddress", cc).rec().getString("dot1dBaseBridgeAddress");
        
        DataTable fdbTable = source.getVariable("dot1dTpFdbTable", cc);
        
        for (DataRecord fdbRec : fdbTable) {
            Integer status = fdbRec.getInt("dot1dTpFdbStatus");
            
            // Status 3 marks a learned forwarding entry
            if (status != null && status == 3) {
                String cachedMac = fdbRec.getString("dot1dTpFdbAddress");
   
                // Addresses are compared as exact strings, so both tables must format MACs the
                // same way, including letter case.
                if (!isValidMac(cachedMac) || !Util.equals(cachedMac, baseTargetAddress))
                    continue;
                
                Integer sourcePort = fdbRec.getInt("dot1dTpFdbPort");
                
                return getSourceInterface(source, sourcePort, cc);
            }
        }

        return null;
    }
    
    /**
     * Maps a bridge port number to its ifIndex through dot1dBasePortTable. Example: a row with
     * dot1dBasePort 3 and dot1dBasePortIfIndex 10003 turns port 3 into 10003. It returns null for
     * a null port, a missing table, or an unknown port.
     */
    private static Integer getSourceInterface(Context node, Integer sourcePort, CallerController cc) throws ContextException {
        if (sourcePort == null)
            return null;
        
        if (node.getVariableDefinition("dot1dBasePortTable", cc) == null)
            return null;
        
        DataTable portTable = node.getVariable("dot1dBasePortTable", cc);
        
        DataRecord portRec = portTable.select("dot1dBasePort", sourcePort);
    
        return portRec != null ? portRec.getInt("dot1dBasePortIfIndex") : null;
    }
    
    /**
     * Reverse of getSourceInterface: finds the row whose dot1dBasePortIfIndex equals the interface
     * and returns its port number, or null.
     */
    private static Integer getSourcePort(Context node, int sourceInterface, CallerController cc) throws ContextException {
        if (node.getVariableDefinition("dot1dBasePortTable", cc) == null)
            return null;
        
        DataTable portTable = node.getVariable("dot1dBasePortTable", cc);
        
        DataRecord portRec = portTable.select("dot1dBasePortIfIndex", sourceInterface);
    
        return portRec != null ? portRec.getInt("dot1dBasePort") : null;
    }
    
    /**
     * Collects the valid MACs in learned state (status 3) on the given port. The result is empty
     * when the node has no forwarding table.
     */
    private static Set<String> getLearnedMacs(Context node, int sourcePort, CallerController cc) throws ContextException {
        Set<String> macs = new LinkedHashSet<>();
        
        if (node.getVariableDefinition("dot1dTpFdbTable", cc) == null)
            return macs;
        
        DataTable fdbTable = node.getVariable("dot1dTpFdbTable", cc);
        
        for (DataRecord fdbRec : fdbTable) {
            Integer status = fdbRec.getInt("dot1dTpFdbStatus");
            
            if (status == null || status != 3)
                continue;
            
            if (!Util.equals(sourcePort, fdbRec.getInt("dot1dTpFdbPort")))
                continue;
            
            String cachedMac = fdbRec.getString("dot1dTpFdbAddress");
            
            if (!isValidMac(cachedMac))
                continue;
            
            macs.add(cachedMac);
        }
        
        return macs;
    }
    
    /**
     * Searches only the list stored under this node. A node absent from the map counts as
     * unlinked, and an interface counts as used when a stored link names this node with it on
     * either end.
     */
    private static boolean isAlreadyLinked(Context node, int iface, Map<Context, Collection<Link>> deviceLinks) throws ContextException {
        Collection<Link> links = deviceLinks.get(node);
        
        if (links == null)
            return false;
        
        for (Link link : links) {
            if (Util.equals(node.getPath(), link.getSource()) && Util.equals(iface, link.getSourceInterface()))
                return true;
            
            if (Util.equals(node.getPath(), link.getTarget()) && Util.equals(iface, link.getTargetInterface()))
                return true;
        }

        return false;
    }
    
    /**
     * Removes records from a clone rather than from the given table. Example: with MAC values A,
     * empty, A, B the result keeps the first A and B.
     */
    private static DataTable filterInterfaceTable(DataTable interfaceTable) {
        DataTable result = interfaceTable.clone();
        
        Set<String> macs = new HashSet<>();
        
        Iterator<DataRecord> iterator = result.iterator();
        
        // Keep only the first interface for each valid MAC address
        while (iterator.hasNext()) {
            DataRecord rec = iterator.next();
            
            String mac = rec.getString("ifPhysAddress");
            
            if (!isValidMac(mac) || macs.contains(mac))
                iterator.remove();
            else
                macs.add(mac);
        }
        
        return result;
    }
    
    /**
     * Only nodes that expose a forwarding table get an entry; the endpoint pass then edits these
     * wrappers, not the variables.
     */
    private static Map<Context, ForwardingTable> getForwardingTables(List<Context> nodes, CallerController cc) throws ContextException {
        Map<Context, ForwardingTable> forwardingTables = new Hashtable<>();
        
        for (Context device : nodes) {
            if (device.getVariableDefinition("dot1dTpFdbTable", cc) == null)
                continue;
            
            forwardingTables.put(device, new ForwardingTable(device.getVariable("dot1dTpFdbTable", cc)));
        }
        
        return forwardingTables;
    }
    
    /**
     * Merges ARP entries from all nodes into a map from MAC to its IPs in first-seen order.
     * Example: two routers both mapping IP x to MAC m give one entry m → {x}. Rows with an
     * unusable MAC or IP are dropped.
     */
    private static Map<String, Set<String>> buildMediaToNetMap(List<Context> nodes, CallerController cc) throws ContextException {
        Map<String, Set<String>> mediaToNet = new Hashtable<>();
        
        for (Context device : nodes) {
            if (device.getVariableDefinition("ipNetToMediaTable", cc) == null)
                continue;
            
            DataTable netToMediaTable = device.getVariable("ipNetToMediaTable", cc);
            
            for (DataRecord rec : netToMediaTable) {
                String mac = rec.getString("ipNetToMediaPhysAddress");
                
                if (!isValidMac(mac))
                    continue;
                
                String ip = rec.getString("ipNetToMediaNetAddress");
                
                if (!isValidIp(ip))
                    continue;
                
                Set<String> ips = mediaToNet.get(mac);
                
                if (ips == null) {
                    ips = new LinkedHashSet<>();
                    
                    mediaToNet.put(mac, ips);
                }
                
                ips.add(ip);
            }
        }
        
        return mediaToNet;
    }
    
    /**
     * Returns the first DeviceContext whose configured address equals the text exactly, or null.
     * An address stored in another form, such as a host name, does not match an IP.
     */
    private static Context findNode(List<Context> nodes, String address) {
        for (Context node : nodes) {
            if (!(node instanceof DeviceContext))
                continue;
            
            DeviceContext device = (DeviceContext) node;
            
            if (address.equals(device.getAddress()))
                return device;
        }
        
        return null;
    }

    /**
     * Rejects only null, empty, the unspecified address and loopback; any other text passes, with
     * no format check.
     */
    private static boolean isValidIp(String ip) {
        if (ip == null || ip.length() == 0 || "0.0.0.0".equals(ip) || "127.0.0.1".equals(ip))
            return false;

        return true;
    }

    /**
     * Rejects null, empty, all-zero and broadcast values; the broadcast check ignores case, and no
     * other format check is made.
     */
    private static boolean isValidMac(String mac) {
        if (mac == null || mac.length() == 0 || "00:00:00:00:00:00".equals(mac) || "FF:FF:FF:FF:FF:FF".equals(mac.toUpperCase()))
            return false;

        return true;
    }
    
}

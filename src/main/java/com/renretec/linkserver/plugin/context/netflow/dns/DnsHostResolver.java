/*
 * Caches reverse DNS names for addresses in two maps and fills them on one background thread, so
 * callers never wait for DNS. Before its look-up, an address is entered mapped to itself. That
 * entry returns the address in the meantime and keeps the address from being queued twice.
 */
package com.renretec.linkserver.plugin.context.netflow.dns;

import com.renretec.linkserver.plugin.context.netflow.NetFlowContextPlugin;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Gives host names for the addresses shown by the NetFlow functions and widgets. Reverse look-ups run in the
 * background, so a name is shown once known and the address until then (or when the address has no name); the
 * names found are remembered both ways, so that a name shown can be used again as an address filter.
 */
public class DnsHostResolver
{
  private static final DnsHostResolver INSTANCE = new DnsHostResolver();
  
  /**
   * When this size is reached, both maps are cleared at once, and names are then looked up again.
   */
  private static final int MAX_CACHED = 10000;
  
  private final Map<String, String> names = new ConcurrentHashMap<String, String>();
  private final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
  /**
   * A single daemon thread resolves the queued addresses one at a time and never keeps the JVM
   * alive.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "NetFlowDnsResolver");
    t.setDaemon(true);
    return t;
  });
  
  private volatile boolean enabled = true;
  
  public static DnsHostResolver get()
  {
    return INSTANCE;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  /**
   * The name of the host for display in widgets: its host name if known, else the address itself (starting a
   * look-up for next time).
   */
  public String getHostNameWithWidgets(String address)
  {
    // When disabled, nothing is cached or queued and the address comes back unchanged.
    if (address == null || !enabled)
    {
      return address;
    }
    
    String name = names.get(address);
    if (name != null)
    {
      return name;
    }
    
    if (names.size() >= MAX_CACHED)
    {
      names.clear();
      addresses.clear();
    }
    
    // Marks the address as being looked up, so that it is looked up once
    names.put(address, address);
    executor.execute(() -> resolve(address));
    return address;
  }
  
  /**
   * The address of a host name that was shown, or null.
   */
  public String getAddress(String name)
  {
    return name != null ? addresses.get(name) : null;
  }
  
  private void resolve(String address)
  {
    try
    {
      String name = InetAddress.getByName(address).getCanonicalHostName();
      // getCanonicalHostName returns the address text when no name is found. The self-mapping then
      // stays, so the address is not looked up again until the cache is cleared.
      if (name != null && !name.equals(address))
      {
        names.put(address, name);
        addresses.put(name, address);
      }
    }
    catch (Exception ex)
    {
      NetFlowContextPlugin.LOGGER.debug("No host name for " + address + ": " + ex.getMessage());
    }
  }
}

/*
 * Keeps a reverse index from a network address to the context path of the device that uses it, so
 * an incoming address resolves to its device. Each address maps to exactly one path. update
 * replaces a device's addresses by comparing the new set with the addresses that now point at that
 * path. A path change rewrites the map values in place.
 */
package com.renretec.linkserver.device;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AddressRepository
{
  private final Map<String, String> contextPathsByAddress = Collections.synchronizedMap(new HashMap<String, String>());
  
  public String getContextPath(String address)
  {
    return contextPathsByAddress.get(address);
  }
  
  public void update(String deviceContextPath, Set<String> newAddresses)
  {
    // Locking the synchronized map's own monitor makes the read, compare and write sequence atomic
    // against other map calls. An address already owned by another device is reassigned to this
    // one, because put overwrites it.
    synchronized (contextPathsByAddress)
    {
      Set<String> oldAddresses = getAddresses(deviceContextPath);
      removeExpired(oldAddresses, newAddresses);
      addNew(deviceContextPath, oldAddresses, newAddresses);
    }
  }
  
  public void changeDeviceContextPath(String oldPath, String newPath)
  {
    synchronized (contextPathsByAddress)
    {
      for (Map.Entry<String, String> entry  : contextPathsByAddress.entrySet())
      {
        if (entry.getValue().equals(oldPath))
        {
          entry.setValue(newPath);
        }
      }
    }
  }
  
  private void addNew(String deviceContextPath, Set<String> oldAddresses, Set<String> newAddresses)
  {
    for (String newAddress : newAddresses)
    {
      if (!oldAddresses.contains(newAddress))
      {
        contextPathsByAddress.put(newAddress, deviceContextPath);
      }
    }
  }
  
  private void removeExpired(Set<String> oldAddresses, Set<String> newAddresses)
  {
    for (String oldAddress : oldAddresses)
    {
      if (!newAddresses.contains(oldAddress))
      {
        contextPathsByAddress.remove(oldAddress);
      }
    }
  }
  
  private Set<String> getAddresses(String devicePath)
  {
    Set<String> deviceAddresses = new HashSet<String>();
    
    for (Map.Entry<String, String> entry : contextPathsByAddress.entrySet())
    {
      if (entry.getValue().equals(devicePath))
      {
        deviceAddresses.add(entry.getKey());
      }
    }
    
    return deviceAddresses;
  }
}

/*
 * Holds, for each context type, the masks registered for it with their descriptions, both levels
 * kept in registration order; within this class only registerMask writes to it.
 */
package com.renretec.linkserver.context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Registry of the context masks known for each context type, each with a description (for
 * example the mask of every user's devices, "users.*.devices.*", described as "all resources").
 * Context classes register their masks once, when the class is loaded.
 */
public class MaskRepository
{
  /**
   * Context type mapped to its masks, each mapped to its description, in registration order.
   */
  private final Map<String, Map<String, String>> masks = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
  
  public MaskRepository()
  {
  }
  
  /**
   * Registering a mask again for the same type replaces its description.
   */
  public void registerMask(String type, String mask, String description)
  {
    // The inner map is looked up, created and filled under the outer map's lock, so two threads
    // registering the first masks of one type can't each install an inner map and lose the other's
    // entry; the inner maps are plain LinkedHashMaps guarded only by this lock.
    synchronized (masks)
    {
      Map<String, String> typeMasks = masks.get(type);
      
      if (typeMasks == null)
      {
        typeMasks = new LinkedHashMap<String, String>();
        masks.put(type, typeMasks);
      }
      
      typeMasks.put(mask, description);
    }
  }
}

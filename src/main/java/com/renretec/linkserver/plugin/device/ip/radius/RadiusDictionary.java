/*
 * Loads the jradius attribute dictionary at most once. The synchronized load makes concurrent
 * callers wait for a single attempt, and a load that returns false is retried on the next call.
 */
package com.renretec.linkserver.plugin.device.ip.radius;

import net.jradius.dictionary.AttributeDictionaryImpl;
import net.jradius.packet.attribute.AttributeFactory;

/**
 * Loads the RADIUS attribute dictionary once: the RADIUS client can encode no attribute (user
 * name, password) before it is loaded.
 */
final class RadiusDictionary
{
  private static boolean loaded;
  
  private RadiusDictionary()
  {
  }
  
  static synchronized void load()
  {
    if (!loaded)
    {
      loaded = AttributeFactory.loadAttributeDictionary(new AttributeDictionaryImpl());
    }
  }
}

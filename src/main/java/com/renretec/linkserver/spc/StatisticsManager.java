/*
 * Keeps the default statistics channels in a two-level map, variable name to channel name to
 * channel, guarded by this instance's monitor. Every definition goes through the five-argument
 * method, which creates the inner map on first use and applies the replace rule. Readers get
 * copies wrapped as unmodifiable, so a map already handed out does not change when channels are
 * defined later, and callers cannot change the store through it.
 */
package com.renretec.linkserver.spc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server-wide default statistics channels, by variable name: each device that gets a variable of
 * that name gets the enabled default channels defined for it. Channels come from the "statistics"
 * setting of the server configuration and from plug-ins.
 */
public class StatisticsManager {
  
  /**
   * Variable name to channel name to channel.
   */
  private final Map<String, Map<String, ChannelData>> channels = new LinkedHashMap<>();
  
  /**
   * An enabled channel.
   */
  public void defineStatisticsChannel(String name, String variable, ChannelProperties properties, boolean replace) {
    // Delegates with enabled set to true; the replace rule works as in the full method.
    defineStatisticsChannel(name, variable, true, properties, replace);
  }
  
  /**
   * Defines the default channel of the given name for the variable. An existing channel of that
   * name is replaced only if replace is set, so channels defined by plug-ins (replace off) do not
   * override those stored in the configuration (replace on), whatever the order of definition.
   */
  public synchronized void defineStatisticsChannel(String name, String variable, boolean enabled, ChannelProperties properties, boolean replace) {
    Map<String, ChannelData> variableChannels = channels.get(variable);
    
    // The inner map is created only when a channel is first defined for the variable, so an inner
    // map in the store is never empty; LinkedHashMap keeps definition order.
    if (variableChannels == null) {
      variableChannels = new LinkedHashMap<>();
      channels.put(variable, variableChannels);
    }
    
    // Example: a plug-in defines "avg" for "temp" with replace off, then the configuration defines
    // "avg" with replace on, and the second call overwrites it; in the reverse order the plug-in
    // call finds "avg" already present and does nothing.
    if (replace || !variableChannels.containsKey(name)) {
      variableChannels.put(name, new ChannelData(new ChannelDefinition(enabled, name, variable), properties));
    }
  }
  
  /**
   * A copy of all default channels: variable name to channel name to channel.
   */
  public synchronized Map<String, Map<String, ChannelData>> getStatisticsChannels() {
    Map<String, Map<String, ChannelData>> result = new LinkedHashMap<>();
    for (Map.Entry<String, Map<String, ChannelData>> entry : channels.entrySet()) {
      result.put(entry.getKey(), Collections.unmodifiableMap(new LinkedHashMap<>(entry.getValue())));
    }
    return Collections.unmodifiableMap(result);
  }
  
  /**
   * A copy of the default channels of the variable by channel name, or null if it has none.
   */
  public synchronized Map<String, ChannelData> getStatisticsChannels(String variable) {
    Map<String, ChannelData> variableChannels = channels.get(variable);
    return variableChannels != null && !variableChannels.isEmpty() ? Collections.unmodifiableMap(new LinkedHashMap<>(variableChannels)) : null;
  }
}

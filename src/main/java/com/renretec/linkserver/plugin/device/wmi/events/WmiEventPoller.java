/*
 * Gives the text of one named event query and, on each non-blocking call, only the events that
 * arrived since the previous call.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

import java.util.List;

/**
 * Collects the events of one event query since the last poll.
 */
public interface WmiEventPoller
{
  String getName();
  
  String getRequestText();
  
  /**
   * The events delivered since the last call; none is waited for.
   */
  List<WmiEvent> poll() throws WmiException;
}

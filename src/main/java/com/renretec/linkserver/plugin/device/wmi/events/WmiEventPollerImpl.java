/*
 * Runs its event query in the constructor, so a query that fails throws there and no poller is
 * made. poll then takes events from the resulting source until the source reports none pending or
 * the per-poll cap is reached.
 */
package com.renretec.linkserver.plugin.device.wmi.events;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemEventSource;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;

import java.util.LinkedList;
import java.util.List;

/**
 * Runs the event query (ExecNotificationQuery) when made, then drains its event source on each
 * poll. The host queues the events between polls.
 */
public class WmiEventPollerImpl implements WmiEventPoller
{
  /**
   * At most this many events are taken in one poll, so that a flood of events cannot hold the
   * synchronization; the rest wait for the next poll.
   */
  public static final int MAX_EVENTS_PER_POLL = 1000;
  
  private final String name;
  private final String requestText;
  private final SWbemEventSource source;
  
  public WmiEventPollerImpl(String aName, WmiProxy aProxy, String aRequestText) throws WmiException
  {
    name = aName;
    requestText = aRequestText;
    source = aProxy.executeNotificationQuery(aRequestText);
  }
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public String getRequestText()
  {
    return requestText;
  }
  
  @Override
  public List<WmiEvent> poll() throws WmiException
  {
    List<WmiEvent> events = new LinkedList<>();
    
    while (events.size() < MAX_EVENTS_PER_POLL)
    {
      // A null from the source means nothing is pending, which ends the poll. With 2500 events
      // queued, three polls take 1000, 1000 and 500.
      SWbemObject next = source.getNextEvent();
      if (next == null)
        break;
      events.add(WmiEvent.from(next));
    }
    
    return events;
  }
}

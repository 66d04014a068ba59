/*
 * Declares a pluggable event sink with a per-event shouldWrite test, a write that may fail with
 * EventHandlingException, and a terminate call.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;

/**
 * Custom event storage: receives every fired event it accepts, in addition to the regular event database.
 */
public interface EventWriter
{
  boolean shouldWrite(Event ev);
  
  void write(Event ev) throws EventHandlingException;
  
  void terminate();
}

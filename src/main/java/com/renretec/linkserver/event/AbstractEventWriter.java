/*
 * Base for event writers: it holds the writer's configuration and decides through shouldWrite
 * whether an event matches it, before a subclass's write stores the event.
 */
package com.renretec.linkserver.event;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.config.EventWriterConfiguration;

public abstract class AbstractEventWriter implements EventWriter
{
  private EventWriterConfiguration configuration;
  
  public AbstractEventWriter(EventWriterConfiguration configuration) throws ContextException
  {
    this.configuration = configuration;
  }
  
  public EventWriterConfiguration getConfiguration()
  {
    return configuration;
  }
  
  @Override
  public String toString()
  {
    return getClass().getName() + " (" + configuration.getName() + ")";
  }
  
  @Override
  public boolean shouldWrite(Event ev)
  {
    // An event passes only if its name equals the configured event name and its context matches
    // the configured mask, so a mismatch on either test returns false.
    if(!Util.equals(configuration.getEvent(), ev.getName()))
      return false;
    if(!ContextUtils.matchesToMask(configuration.getMask(), ev.getContext()))
      return false;
    return true;
  }
}

/*
 * Log4j appender that hands each logging event at INFO or above to the server's log events
 * manager, which is fetched again on every append.
 */
package com.renretec.linkserver.event;

import com.renretec.linkserver.Server;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class AggreGateEventAppender extends AppenderSkeleton
{

  public AggreGateEventAppender()
  {
    setThreshold(Level.INFO);  
  }
  
  @Override
  protected void append(LoggingEvent loggingEvent)
  {
    LogEventsManager lem = Server.getLogEventsManager();
    // When no manager is available, the event is dropped without any error.
    if(lem != null)
      lem.postEvent(loggingEvent);
  }

  @Override
  public void close()
  {
    if (this.closed)
    {
      return;
    }
    this.closed = true;
  }

  @Override
  public boolean requiresLayout()
  {
    return false;
  }
}

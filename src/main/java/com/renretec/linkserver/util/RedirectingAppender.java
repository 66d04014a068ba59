/*
 * Passes events on without formatting them and holds no resource but the target reference.
 */
package com.renretec.linkserver.util;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that hands every event it gets to the appenders of another logger, so that a
 * library's output ends up in one of the server's logs. The target logger's level decides what
 * passes.
 */
public class RedirectingAppender extends AppenderSkeleton {

  private final Logger target;

  public RedirectingAppender(Logger target) {
    this.target = target;
  }

  @Override
  protected void append(LoggingEvent event) {
    if (target.isEnabledFor(event.getLevel())) {
      target.callAppenders(event);
    }
  }

  @Override
  public boolean requiresLayout() {
    // Events go out unformatted, and the target's appenders apply their own layouts.
    return false;
  }

  @Override
  public void close() {
    // Closing only marks this appender closed; the target and its appenders stay open.
    closed = true;
  }
}

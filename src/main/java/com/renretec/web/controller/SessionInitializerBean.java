/*
 * Counter that a desktop page polls: each render call raises it, and the page renders again when
 * it sees a higher count.
 */
package com.renretec.web.controller;

/**
 * Page bean of a session's desktop: the page registers it with its session and polls it, so a
 * render request shows as a higher render count.
 */
public class SessionInitializerBean {

  private volatile long renderCount;

  /**
   * Asks the page to render the session again.
   */
  public synchronized void render() {
    // Synchronized because ++ on a volatile field is a read and a write that two threads could
    // interleave; volatile alone only makes the new count visible to the polling reader.
    renderCount++;
  }

  public long getRenderCount() {
    return renderCount;
  }
}

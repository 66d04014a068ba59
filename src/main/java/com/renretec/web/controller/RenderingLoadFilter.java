/*
 * Coalesces render requests for one session so the session initializer bean renders at most once
 * per SEQUENCE_DELAY milliseconds. render() raises the needsRender flag and renders at once only
 * when the delay has passed; otherwise a timer thread polling at the same period picks up the flag
 * later. Both paths share needsRender and lastTime under the instance lock, and stop() must be
 * called to end the timer thread.
 */
package com.renretec.web.controller;

import com.renretec.aggregate.common.Log;
import com.renretec.web.SessionContext;

import java.util.Timer;
import java.util.TimerTask;

public class RenderingLoadFilter {

  public static int SEQUENCE_DELAY = 500;

  SessionContext sessionContext;
  private Timer timer;
  private RenderTask renderTask = new RenderTask();
  boolean needsRender;
  private long lastTime = System.currentTimeMillis();

  private int renderCallCounter = 0;
  private int counterMaxValue = 0;

  public RenderingLoadFilter(SessionContext sessionContext) {
    if (sessionContext == null) {
      throw new NullPointerException();
    }
    this.sessionContext = sessionContext;
    timer = new Timer("RenderingLoadFilter");
    timer.schedule(renderTask, SEQUENCE_DELAY, SEQUENCE_DELAY);
  }

  public synchronized void render() {
    long diff = System.currentTimeMillis() - lastTime;
    needsRender = true;
    if (diff > SEQUENCE_DELAY) {
      // Runs on the caller's thread; the task then re-enters this object's lock, which Java
      // monitors allow.
      renderTask.run();
    } else {
      // Calls arriving within the delay are left to the timer task
      renderCallCounter++;
      if (counterMaxValue < renderCallCounter) {
        counterMaxValue = renderCallCounter;
        Log.WEB.debug("Render max calls: " + counterMaxValue);
      }
    }
  }

  public void stop() {
    timer.cancel();
  }

  class RenderTask extends TimerTask {

    public void run() {

      synchronized (RenderingLoadFilter.this) {
        if (!needsRender) {
          return;
        }

        if (System.currentTimeMillis() - lastTime < SEQUENCE_DELAY) {
          return;
        }

        // needsRender stays set, so a later timer tick retries once the bean exists.
        if (sessionContext.getSessionInitializerBean() == null) {
          return;
        }

        needsRender = false;
        lastTime = System.currentTimeMillis();
      }

      sessionContext.getSessionInitializerBean().render();
      renderCallCounter = 0;
    }
  }
}

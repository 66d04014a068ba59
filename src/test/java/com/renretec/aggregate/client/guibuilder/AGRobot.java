/*
 * Extends the Abbot robot so that waiting for idle uses only public AWT calls: off the event
 * thread it first lets an AWT robot flush pending native input, then queues empty tasks until
 * everything queued before them has run.
 */
package com.renretec.aggregate.client.guibuilder;

import java.awt.Component;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import abbot.tester.Robot;

/**
 * The GUI test robot, letting the tests ask whether a component is ready for input. It waits for
 * the event queue to empty by posting to it, without the toolkit internals the base robot tries
 * first (absent from this Java).
 */
public class AGRobot extends Robot
{
  @Override
  public boolean isReadyForInput(Component c)
  {
    return super.isReadyForInput(c);
  }

  private java.awt.Robot awtRobot;

  /**
   * Creates the AWT robot on first use under the instance lock; the AWTException it throws where
   * low-level input is unavailable, as on a headless display, becomes an IllegalStateException.
   */
  private synchronized java.awt.Robot awtRobot()
  {
    if (awtRobot == null)
    {
      try
      {
        awtRobot = new java.awt.Robot();
      }
      catch (java.awt.AWTException ex)
      {
        throw new IllegalStateException(ex);
      }
    }
    return awtRobot;
  }

  @Override
  public boolean waitForIdle()
  {
    try
    {
      // The AWT robot's wait syncs with the display first, so the input events it made are on the
      // queue before the queue is emptied.
      if (!EventQueue.isDispatchThread())
      {
        awtRobot().waitForIdle();
      }
      // An empty task finishes only after every event queued before it; the second round also
      // covers events posted by the handlers of the first batch.
      for (int i = 0; i < 2; i++)
      {
        EventQueue.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
          }
        });
      }
      return true;
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupt flag so callers still see the interruption, and reports that idle
      // was not reached.
      Thread.currentThread().interrupt();
      return false;
    }
    catch (InvocationTargetException ex)
    {
      return false;
    }
  }
}

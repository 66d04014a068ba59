/*
 * Routes uncaught throwables to the web log at error level, with the thread name and the full
 * stack trace.
 */
package com.renretec.web;

import com.renretec.aggregate.common.Log;

/**
 * Logs exceptions that no code caught, with the thread they ended.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.WEB.error("Uncaught exception in thread '" + thread.getName() + "': " + ex.getMessage(), ex);
  }
}

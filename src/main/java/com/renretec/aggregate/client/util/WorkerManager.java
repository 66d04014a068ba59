/*
 * Keeps the workers it started in one list, guarded by the object's lock. stopped is never
 * cleared, so a manager that has been stopped can't be used again.
 */
package com.renretec.aggregate.client.util;

import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Runs background workers of a window and cancels the unfinished ones when the window closes.
 */
public class WorkerManager
{
  private final List<SwingWorker> workers = new LinkedList<>();
  private boolean stopped;

  /**
   * Starts the worker; after stopWorkers nothing is started any more.
   */
  public synchronized void addWorker(SwingWorker worker)
  {
    if (stopped)
    {
      return;
    }
    // Finished workers are pruned on each add, so the list only grows with live ones.
    workers.removeIf(SwingWorker::isDone);
    workers.add(worker);
    worker.execute();
  }

  /**
   * Cancels every worker still running.
   */
  public synchronized void stopWorkers()
  {
    stopped = true;
    for (SwingWorker worker : workers)
    {
      if (!worker.isDone())
      {
        worker.cancel(true);
      }
    }
    workers.clear();
  }
}

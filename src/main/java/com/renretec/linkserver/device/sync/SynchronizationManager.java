/*
 * Couples a request queue with timers and a single worker. start and setMainSynchronizationPeriod
 * schedule the full-synchronization timer, updatePeriodicSyncTask keeps one timer per id, and each
 * timer tick only calls requestSynchronization. Queue, timers and flags are guarded by the
 * manager's monitor. The synchronization itself runs outside the monitor, under the
 * synchronizable's lock, so a long synchronization never blocks requests or scheduling.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Schedules the synchronizations of one device. Timers on the server's synchronization timers pool
 * request a full synchronization every main period and a synchronization of single settings every
 * period of their own; requests wait in a queue that one worker at a time, running on the server's
 * synchronization threads pool, takes in order, each synchronization run under the lock of the
 * synchronized object. A request equal to one still waiting is dropped. Stopping cancels the
 * timers and drops the waiting requests; a synchronization already running is left to finish.
 */
public class SynchronizationManager {

    private final String name;
    private final Synchronizable<SynchronizationParameters> synchronizable;

    /**
     * FIFO queue of waiting requests, guarded by this manager's monitor.
     */
    private final LinkedList<SynchronizationParameters> requests = new LinkedList<SynchronizationParameters>();
    private final Map<String, ScheduledFuture<?>> periodicTasks = new HashMap<String, ScheduledFuture<?>>();
    private ScheduledFuture<?> mainTask;
    private long mainPeriod;
    /**
     * Gates requests and periodic tasks; stop clears it, so nextRequest ends a running worker
     * after its current synchronization.
     */
    private boolean started;
    /**
     * True while a worker is submitted or running; it clears the flag when it finds the queue empty.
     */
    private boolean working;

    private final Runnable worker = new Runnable() {
        @Override
        public void run() {
            SynchronizationParameters parameters;

            // The loop ends when nextRequest finds the queue empty or the manager stopped.
            // nextRequest clears working while holding the monitor, so a request added just
            // afterwards submits a new worker and is never left waiting.
            while ((parameters = nextRequest()) != null) {
                synchronize(parameters);
            }
        }
    };

    /**
     * @param name name of the synchronized object (the device path), used in logs
     */
    public SynchronizationManager(String name, Synchronizable<SynchronizationParameters> synchronizable) {
        this.name = name;
        this.synchronizable = synchronizable;
    }

    /**
     * Starts the periodic full synchronization: the first one after firstSyncDelay milliseconds,
     * then one every syncPeriod milliseconds.
     */
    public synchronized void start(long syncPeriod, long firstSyncDelay) {
        started = true;
        mainPeriod = syncPeriod;

        // Calling start again replaces the main timer instead of adding a second one; periodic
        // tasks are kept.
        if (mainTask != null)
            mainTask.cancel(false);

        scheduleMainTask(firstSyncDelay);
    }

    public synchronized void stop() {
        // Cancelling with false lets a tick that is already running finish, but its request is
        // then ignored because started is false.
        started = false;

        if (mainTask != null) {
            mainTask.cancel(false);
            mainTask = null;
        }

        for (ScheduledFuture<?> task : periodicTasks.values()) {
            task.cancel(false);
        }

        periodicTasks.clear();
        // A running worker sees the cleared flag and exits after its current synchronization.
        requests.clear();
    }

    /**
     * Changes the period of the full synchronization. A running manager restarts its timer, so the
     * next full synchronization comes one new period from now.
     */
    public synchronized void setMainSynchronizationPeriod(long period) {
        if (period == mainPeriod)
            return;

        mainPeriod = period;

        if (started) {
            if (mainTask != null)
                mainTask.cancel(false);

            // Example: when a 60000 ms period is changed to 30000, the next full synchronization
            // comes 30000 ms after this call and then every 30000.
            scheduleMainTask(period);
        }
    }

    /**
     * Sets the own period of a periodic synchronization: every period milliseconds the given
     * parameters are requested. A null period (or a stopped manager) just removes the task
     * registered under the id.
     */
    public synchronized void updatePeriodicSyncTask(String id, SynchronizationParameters parameters, Long period) {
        // Any old task under the id is cancelled first, so the same id never has two timers.
        ScheduledFuture<?> old = periodicTasks.remove(id);

        if (old != null)
            old.cancel(false);

        // The period is both the first delay and the interval, so the first request comes one
        // period after this call.
        if (period != null && started)
            periodicTasks.put(id, Server.getSyncTimersPool().scheduleAtFixedRate(createRequestTask(parameters), period, period, TimeUnit.MILLISECONDS));
    }

    /**
     * Queues a synchronization; it runs as soon as the synchronizations requested before it have
     * run. Ignored while the manager is stopped.
     */
    public void requestSynchronization(SynchronizationParameters parameters) {
        synchronized (this) {
            if (!started) {
                Log.DEVICE_SYNCHRONIZATION.debug("Synchronization manager of '" + name + "' is stopped, synchronization request ignored");
                return;
            }

            // Only waiting requests are compared; a running synchronization does not count, so an
            // equal request may queue behind it.
            for (SynchronizationParameters waiting : requests) {
                if (isSameRequest(waiting, parameters))
                    return;
            }

            requests.add(parameters);

            // Only the caller that sets working from false to true submits a worker, so each
            // manager has at most one worker.
            if (working)
                return;

            working = true;
        }

        // Submitted outside the monitor: when the pool is saturated the worker runs in this thread.
        try {
            Server.getSyncThreadsPool().execute(worker);
        } catch (RejectedExecutionException ex) {
            synchronized (this) {
                // Resetting working lets the next request submit a new worker; the queued request
                // stays in the queue until then.
                working = false;
            }

            Log.DEVICE_SYNCHRONIZATION.warn("Synchronization of '" + name + "' could not be started", ex);
        }
    }

    private void scheduleMainTask(long delay) {
        // mainPeriod must be positive here, since scheduleAtFixedRate rejects a zero or negative
        // period with IllegalArgumentException.
        mainTask = Server.getSyncTimersPool().scheduleAtFixedRate(createRequestTask(null), delay, mainPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Task requesting the given synchronization, or a full one for null.
     */
    private Runnable createRequestTask(final SynchronizationParameters parameters) {
        return new Runnable() {
            @Override
            public void run() {
                requestSynchronization(parameters != null ? parameters : new SynchronizationParameters());
            }
        };
    }

    private synchronized SynchronizationParameters nextRequest() {
        if (!started || requests.isEmpty()) {
            working = false;
            return null;
        }

        return requests.removeFirst();
    }

    private void synchronize(SynchronizationParameters parameters) {
        ReentrantLock lock = synchronizable.getSynchronizationLock();

        // Blocks until any other holder of the synchronizable's lock releases it.
        lock.lock();

        try {
            SynchronizationResult result = synchronizable.executeSynchronization(parameters);

            if (!result.isSuccessful() && Log.DEVICE_SYNCHRONIZATION.isDebugEnabled())
                Log.DEVICE_SYNCHRONIZATION.debug("Synchronization of '" + name + "' did not succeed: " + result);
        } catch (RuntimeException ex) {
            // Runtime exceptions are logged and swallowed so the worker keeps draining the queue.
            Log.DEVICE_SYNCHRONIZATION.warn("Error synchronizing '" + name + "'", ex);
        } finally {
            lock.unlock();
        }
    }

    private static boolean isSameRequest(SynchronizationParameters first, SynchronizationParameters second) {
        // Example: two full requests from the main timer have the same default flags, direction
        // and variables, so a tick that finds one still waiting adds nothing.
        return first.isConnectOnly() == second.isConnectOnly()
                && first.isShouldReadMetadata() == second.isShouldReadMetadata()
                && first.isShouldPersistStatus() == second.isShouldPersistStatus()
                && first.isShouldUseExtendedStatus() == second.isShouldUseExtendedStatus()
                && first.getDirectionOverride() == second.getDirectionOverride()
                && Util.equals(first.getVariables(), second.getVariables());
    }
}

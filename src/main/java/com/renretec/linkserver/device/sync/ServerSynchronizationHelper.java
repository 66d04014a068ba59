/*
 * Runs single-setting synchronizations on demand. Both public methods call synchronize with a
 * fixed direction. synchronize builds SynchronizationParameters for the one variable with that
 * direction override, takes the device's synchronization lock and calls the context's
 * executeSynchronization while holding it.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reads or writes one device setting at once, as a synchronization of that setting alone in a
 * forced direction, run in the calling thread under the synchronization lock of the device. A
 * {@link SynchronousRequestController} limits the wait for the lock (for a synchronization already
 * running) to its timeout; other requests wait as long as it takes.
 */
public class ServerSynchronizationHelper {

    /**
     * These are the values getDirectionOverride returns; the handlers' own overrides use the same
     * numbers.
     */
    private static final int DEVICE_TO_SERVER = 1;
    private static final int SERVER_TO_DEVICE = 2;

    /**
     * Reads the setting from the device and stores it on the server.
     */
    public static SynchronizationResult readSynchronously(DefaultDeviceContext context, String variable, CallerController caller, RequestController request) {
        return synchronize(context, variable, DEVICE_TO_SERVER, request);
    }

    /**
     * Writes the setting to the device. The value is the one just stored on the server, which the
     * synchronization reads back to write it.
     */
    public static SynchronizationResult writeSynchronously(DefaultDeviceContext context, String variable, CallerController caller, RequestController request, DataTable value) {
        return synchronize(context, variable, SERVER_TO_DEVICE, request);
    }

    private static SynchronizationResult synchronize(DefaultDeviceContext context, String variable, final int direction, RequestController request) {
        // An anonymous subclass carries the direction; only getDirectionOverride differs from
        // parameters built for the single variable.
        SynchronizationParameters parameters = new SynchronizationParameters(variable) {
            @Override
            public int getDirectionOverride() {
                return direction;
            }
        };

        ReentrantLock lock = context.getSynchronizationLock();

        try {
            if (request instanceof SynchronousRequestController) {
                // Example: a timeout of 5000 waits up to 5 seconds for a running synchronization;
                // if the lock is still held then, a failed result with the devAccessNotPossible
                // text is returned instead of an exception.
                if (!lock.tryLock(((SynchronousRequestController) request).getTimeout(), TimeUnit.MILLISECONDS))
                    return new SynchronizationResult(70, Cres.get().getString("devAccessNotPossible"));
            } else
                lock.lockInterruptibly();
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so callers further up still see the interruption; the
            // setting is not synchronized.
            Thread.currentThread().interrupt();
            return new SynchronizationResult(50);
        }

        try {
            return context.executeSynchronization(parameters);
        } finally {
            // Released in finally, so an exception from the synchronization still frees the lock;
            // because the lock is reentrant, a thread that already holds it gets it at once.
            lock.unlock();
        }
    }
}

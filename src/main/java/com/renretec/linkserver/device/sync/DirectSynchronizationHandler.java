/*
 * Synchronization handler that adds a device read before every read of the stored value to the
 * immediate device write it inherits, using ServerSynchronizationHelper for both.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * Direct access: besides writing to the device at once (as {@link DirectWriteSynchronizationHandler}),
 * every read of the setting first reads it from the device to the server and fails if that read
 * fails. Reads made by the synchronization itself, or while the reading thread runs one, use the
 * stored value.
 */
public class DirectSynchronizationHandler extends DirectWriteSynchronizationHandler {

    @Override
    public DataTable readFromCache(CallerController caller, RequestController request) throws ContextException {
        // A synchronous request has already read the device.
        if (request == DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST || request instanceof SynchronousRequestController || context.getSynchronizationLock().isHeldByCurrentThread())
            return null;

        // Reads the device into the server value in this thread. The lock wait is bounded only for
        // SynchronousRequestController requests, which return above, so this waits for any running
        // synchronization to end.
        SynchronizationResult res = ServerSynchronizationHelper.readSynchronously(context, variable, caller, request);

        // A failed device read fails the whole read with the result's text, instead of returning
        // the old value.
        if (!res.isSuccessful())
            throw new ContextException(res.toString());

        // Null supplies no value of its own, so the read returns the value the synchronization has
        // just stored.
        return null;
    }
}

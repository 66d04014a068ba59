/*
 * Synchronization handler that writes a changed setting to the device within the server write
 * itself, through ServerSynchronizationHelper, and reports no pending server update.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;

/**
 * Direct device write: a value written on the server is written to the device at once, and the
 * write fails if the device write fails. Nothing then waits for the device, so synchronizations
 * read the setting from the device.
 */
public class DirectWriteSynchronizationHandler extends NormalSynchronizationHandler {

    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) {
        // Always false: a successful write has already reached the device, so the setting never
        // counts as waiting for it.
        return false;
    }

    /**
     * A synchronous request has already written the value to the device.
     */
    @Override
    public void writeToCache(CallerController caller, RequestController request, DataTable value) throws ContextException {
        if (request instanceof SynchronousRequestController)
            return;

        // Runs a server-to-device synchronization of this setting in the writing thread; if the
        // device write fails, the server write throws ContextException with the result text.
        SynchronizationResult res = ServerSynchronizationHelper.writeSynchronously(context, variable, caller, request, value);

        if (!res.isSuccessful())
            throw new ContextException(res.toString());
    }
}

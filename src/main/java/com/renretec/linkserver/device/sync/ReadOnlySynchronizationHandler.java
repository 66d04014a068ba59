/*
 * Normal handler that forces direction 1, device to server, and reports no pending server update.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;

/**
 * Device to server only: every synchronization reads the setting from the device to the server; a
 * value written on the server is never written to the device (the next synchronization replaces
 * it with the device value), so nothing waits for the device.
 */
public class ReadOnlySynchronizationHandler extends NormalSynchronizationHandler {

    @Override
    public int getDirectionOverride() {
        // 1 matches DEVICE_TO_SERVER in ServerSynchronizationHelper.
        return 1;
    }

    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) {
        // Always false, so a server write never marks the setting as waiting for the device.
        return false;
    }
}

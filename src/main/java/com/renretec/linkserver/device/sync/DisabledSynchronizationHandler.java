/*
 * Normal handler with synchronization switched off; everything else, including reads and writes of
 * the stored value, is inherited.
 */
package com.renretec.linkserver.device.sync;

/**
 * Synchronization disabled: the setting is never synchronized; it keeps the value stored on the
 * server, which may still be read and written there.
 */
public class DisabledSynchronizationHandler extends NormalSynchronizationHandler {

    @Override
    public boolean isSynchronizationEnabled() {
        return false;
    }
}

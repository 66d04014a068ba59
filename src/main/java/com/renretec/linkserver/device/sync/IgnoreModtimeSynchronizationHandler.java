/*
 * Normal handler whose device modification time is always null, so only the server modification
 * time and the updated flag remain for the synchronization to use.
 */
package com.renretec.linkserver.device.sync;

import java.util.Date;

/**
 * Ignores modification times: the direction never depends on when either side changed, only on
 * whether a value written on the server still waits for the device (then it goes to the device,
 * otherwise the device value is read). The server modification time still tells whether the
 * setting was ever synchronized.
 */
public class IgnoreModtimeSynchronizationHandler extends NormalSynchronizationHandler {

    @Override
    public Date getDeviceModificationTime() {
        return null;
    }
}

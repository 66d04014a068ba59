/*
 * Device controller that reports the type "generic" with a localized type name and keeps the
 * device context from install until uninstall; start and stop do nothing.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.linkserver.Lsres;

/**
 * Controller of the default device type, "generic": it adds nothing to the device it is installed
 * into.
 */
public class GenericDeviceController implements ServerDeviceController {

    private DeviceContext deviceContext;

    @Override
    public String getType() {
        return "generic";
    }

    @Override
    public String getTypeName() {
        // The display name comes from the linkserver resource bundle under the key
        // devGenericDevice.
        return Lsres.get().getString("devGenericDevice");
    }

    @Override
    public void install(DeviceContext deviceContext) throws ContextException {
        this.deviceContext = deviceContext;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void uninstall() throws ContextException {
        deviceContext = null;
    }
}

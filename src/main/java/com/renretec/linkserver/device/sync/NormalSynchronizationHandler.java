/*
 * Base synchronization handler for one device setting. initialize binds it to a
 * DefaultDeviceContext, a variable name and the synchronization options, which every other method
 * then uses, so it must run first. Server-side reads and writes go through the device context's
 * default getter and setVariable. The setting status supplies the server modification time and the
 * updated flag. Subclasses change direction, enablement and cache behavior by overriding single
 * methods.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.AbstractValueWriter;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.Date;

/**
 * Normal synchronization of a device setting. The server side is the value stored in the device
 * context; its modification time is the time of the setting's last change or transfer (none while
 * the setting was never changed nor synchronized). The device tells no modification time, so the
 * direction follows the setting's "updated" flag: a value written on the server and not yet written
 * to the device goes to the device, otherwise the device value is read to the server. Reads and
 * writes of the setting use the stored value.
 */
public class NormalSynchronizationHandler implements SynchronizationHandler {

    /**
     * Set in initialize and null before it, so the handler cannot be used until then.
     */
    protected DefaultDeviceContext context;
    protected String variable;
    protected SettingSynchronizationOptions options;

    public NormalSynchronizationHandler() {
    }

    @Override
    public void initialize(DeviceContext context, String variable, SettingSynchronizationOptions options, boolean check) throws ContextException {
        // The cast makes initialize throw ClassCastException for any other DeviceContext
        // implementation.
        this.context = (DefaultDeviceContext) context;
        this.variable = variable;
        this.options = options;
    }

    /**
     * Holds nothing to release.
     */
    @Override
    public void deinitialize() {
    }

    @Override
    public void startSynchronization() throws ContextException {
    }

    @Override
    public boolean isSynchronizationEnabled() {
        return true;
    }

    @Override
    public Date getServerModificationTime() {
        // Example: a status time of 0 milliseconds yields null, as does a null time; any other
        // time is returned as it is.
        Date time = getSettingStatus().getTime();

        // A setting never changed nor synchronized keeps the epoch.
        return time != null && time.getTime() != 0 ? time : null;
    }

    @Override
    public Date getDeviceModificationTime() {
        return null;
    }

    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) {
        // The flag is read from the setting status on each call; the caller is not consulted.
        return getSettingStatus().isUpdated();
    }

    @Override
    public int getDirectionOverride() {
        // 0 forces no direction, unlike the 1 (device to server) and 2 (server to device) returned
        // by subclasses.
        return 0;
    }

    /**
     * Reads the value stored on the server.
     */
    @Override
    public ValueReader createServerReader() {
        return new AbstractValueReader(Lsres.get().getString("devServer")) {
            @Override
            public DataTable read(CallerController caller, RequestController request) throws ContextException {
                // Uses the context's default getter for this variable with the given caller; the
                // request is not passed on.
                return context.executeDefaultGetter(variable, caller);
            }
        };
    }

    /**
     * Stores a value read from the device on the server as a write of the synchronization itself,
     * so update events, change history and statistics follow.
     */
    @Override
    public ValueWriter createServerWriter() {
        return new AbstractValueWriter(Lsres.get().getString("devServer")) {
            @Override
            public void write(DataTable value, CallerController caller, RequestController request) throws ContextException {
                // The incoming request is replaced by DEVICE_CONTROLLER_REQUEST, the marker
                // DirectSynchronizationHandler checks before reading the device.
                context.setVariable(variable, caller, DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST, value);
            }
        };
    }

    @Override
    public VariableStatus getCustomStatus() {
        // Null adds no status of the handler's own.
        return null;
    }

    @Override
    public VariableDefinition getPersistentDefinition(VariableDefinition vd) {
        return vd;
    }

    @Override
    public DataTable readFromCache(CallerController caller, RequestController request) throws ContextException {
        // Null leaves the read to the stored value; DirectSynchronizationHandler overrides this to
        // read the device first.
        return null;
    }

    /**
     * The value is already stored; the device context marks it for writing to the device.
     */
    @Override
    public void writeToCache(CallerController caller, RequestController request, DataTable value) throws ContextException {
    }

    protected DeviceSettingStatus getSettingStatus() {
        // Looked up by variable name on each call, so it always reflects the current status.
        return context.getSettingStatus(variable);
    }

    @Override
    public String toString() {
        // For example "NormalSynchronizationHandler of 'speed'"; subclasses show their own class
        // name.
        return getClass().getSimpleName() + " of '" + variable + "'";
    }
}

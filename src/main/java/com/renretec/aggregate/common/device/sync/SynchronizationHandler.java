package com.renretec.aggregate.common.device.sync;

import java.util.Date;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

/**
 * Synchronizes one setting of a device in one synchronization mode. It tells when the value was
 * last modified on each side and whether the server holds a change not yet written to the device;
 * the device context compares the two to choose the direction. It provides the reader and writer of
 * the server side and may serve or take values of the setting instead of the server cache.
 */
public interface SynchronizationHandler
{
	/**
	 * Binds the handler to a setting of a device context with its synchronization options. check
	 * asks the handler to verify that the options suit it.
	 */
	void initialize(DeviceContext context, String variable, SettingSynchronizationOptions options, boolean check) throws ContextException;
	
	/**
	 * Releases what the handler holds; called when its options are replaced or the device is
	 * removed.
	 */
	void deinitialize();
	
	/**
	 * Called at the start of each synchronization of the setting.
	 */
	void startSynchronization() throws ContextException;
	
	/**
	 * False if the setting is not to be synchronized now.
	 */
	boolean isSynchronizationEnabled();
	
	/**
	 * Time of the last modification of the value on the server, or null if unknown.
	 */
	Date getServerModificationTime();
	
	/**
	 * Time of the last modification of the value on the device, or null if unknown.
	 */
	Date getDeviceModificationTime();
	
	/**
	 * True if the value was changed on the server and not yet written to the device. caller may
	 * be null.
	 */
	boolean isUpdatedOnTheServer(CallerController caller);
	
	/**
	 * Direction the handler forces: 1 device to server, 2 server to device, 0 none.
	 */
	int getDirectionOverride();
	
	/**
	 * Reader of the server-side value, or null if there is none.
	 */
	ValueReader createServerReader();
	
	/**
	 * Writer of the server-side value, or null if the value may not be written on the server.
	 */
	ValueWriter createServerWriter();
	
	/**
	 * Status of the setting that the handler determines itself, or null.
	 */
	VariableStatus getCustomStatus();
	
	/**
	 * The definition to keep in the device's definition cache for the given definition of the
	 * setting.
	 */
	VariableDefinition getPersistentDefinition(VariableDefinition vd);
	
	/**
	 * Value to return when the setting is read, or null to return the value stored on the
	 * server.
	 */
	DataTable readFromCache(CallerController caller, RequestController request) throws ContextException;
	
	/**
	 * Called when a new value of the setting has been stored on the server.
	 */
	void writeToCache(CallerController caller, RequestController request, DataTable value) throws ContextException;
}

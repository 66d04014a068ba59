package com.renretec.aggregate.common.device;

import java.util.concurrent.locks.ReentrantLock;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Server context of a device: it reaches the device through its {@link DeviceDriver} and keeps the
 * device settings (variables of the "remote" group), functions and events, synchronizing setting
 * values between the server and the device.
 */
public interface DeviceContext<C extends ServerContext> extends ServerContext<C>
{
	/**
	 * The driver serving this device.
	 */
	DeviceDriver getDriver();
	
	/**
	 * Caller controller for operations made on behalf of the device: that of the user owning it,
	 * else that of the context manager.
	 */
	CallerController getCallerController();
	
	/**
	 * Primary address of the device, as its driver tells, or null.
	 */
	String getAddress();
	
	/**
	 * True if the device is connected (was reachable on the last connection attempt).
	 */
	boolean isOnline();
	
	/**
	 * Lock held while the device is synchronized; operations that must not interleave with a
	 * synchronization take it too.
	 */
	ReentrantLock getSynchronizationLock();
	
	/**
	 * Registers the handler that synchronizes the setting in custom synchronization mode. If
	 * forceCustomSyncMode is set, the setting's options are switched to that mode.
	 */
	void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode);
}

/*
 * Immutable description of one synchronization request, which the device context passes to
 * DeviceDriver.shouldSynchronize. Public constructors cover full runs, connection-only runs and
 * single-setting runs, and all of them delegate to the private constructor. A null variables
 * collection means all settings, and isFull is derived from it and connectOnly.
 */
package com.renretec.aggregate.common.device.sync;

import java.util.Collection;
import java.util.Collections;

/**
 * What one synchronization of a device should do: connect only, or synchronize all settings or
 * some of them; whether to read metadata, persist the statuses afterwards and show the extended
 * synchronization status; and a forced direction.
 */
public class SynchronizationParameters
{
	private final boolean connectOnly;
	private final boolean shouldReadMetadata;
	private final boolean shouldPersistStatus;
	private final boolean shouldUseExtendedStatus;
	/**
	 * Null means all settings; otherwise the settings to synchronize.
	 */
	private final Collection<String> variables;
	
	/**
	 * A full synchronization: metadata (as the device's metadata mode allows) and all settings,
	 * statuses persisted.
	 */
	public SynchronizationParameters()
	{
		// Passes connectOnly false, metadata true, persist true and extended false, with no
		// variable list.
		this(false, true, true, false);
	}
	
	/**
	 * Synchronization of one setting, without reading metadata.
	 */
	public SynchronizationParameters(String variable)
	{
		// Gives a singleton list, so isFull is false for this instance.
		this(false, false, true, false, Collections.singletonList(variable));
	}
	
	/**
	 * If connectOnly is set, a synchronization that just connects to the device; else a full
	 * one.
	 */
	public SynchronizationParameters(boolean connectOnly)
	{
		// Metadata is read exactly when the request is not connection-only; for example, true
		// gives no metadata with statuses persisted.
		this(connectOnly, !connectOnly, true, false);
	}
	
	/**
	 * A synchronization of all settings, or just a connection if connectOnly is set.
	 */
	public SynchronizationParameters(boolean connectOnly, boolean shouldReadMetadata, boolean shouldPersistStatus, boolean shouldUseExtendedStatus)
	{
		this(connectOnly, shouldReadMetadata, shouldPersistStatus, shouldUseExtendedStatus, null);
	}
	
	private SynchronizationParameters(boolean connectOnly, boolean shouldReadMetadata, boolean shouldPersistStatus, boolean shouldUseExtendedStatus, Collection<String> variables)
	{
		this.connectOnly = connectOnly;
		this.shouldReadMetadata = shouldReadMetadata;
		this.shouldPersistStatus = shouldPersistStatus;
		this.shouldUseExtendedStatus = shouldUseExtendedStatus;
		this.variables = variables;
	}
	
	/**
	 * True for a synchronization of all settings (not a connection only nor some settings).
	 */
	public boolean isFull()
	{
		// For example, new SynchronizationParameters("x") has a variable list and new
		// SynchronizationParameters(true) is connection-only, so both return false.
		return !connectOnly && variables == null;
	}
	
	public boolean isConnectOnly()
	{
		return connectOnly;
	}
	
	public boolean isShouldReadMetadata()
	{
		return shouldReadMetadata;
	}
	
	public boolean isShouldPersistStatus()
	{
		return shouldPersistStatus;
	}
	
	public boolean isShouldUseExtendedStatus()
	{
		return shouldUseExtendedStatus;
	}
	
	/**
	 * Names of the settings to synchronize, or null for all.
	 */
	public Collection<String> getVariables()
	{
		return variables;
	}
	
	/**
	 * Forced direction of the synchronization of every setting: 1 device to server, 2 server to
	 * device, 0 none (each setting's handler and modification times decide). These parameters
	 * force none.
	 */
	public int getDirectionOverride()
	{
		// Always 0 here, so each setting's handler and modification times decide the direction.
		return 0;
	}
}

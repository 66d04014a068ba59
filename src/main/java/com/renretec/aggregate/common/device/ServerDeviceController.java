/*
 * Plug-in for one device type; its instance moves through install, start, stop and uninstall in
 * that order, and a new instance is made whenever the type changes.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.ContextException;

/**
 * Controller of a device of one type ("generic" being the default type), chosen in the generic
 * properties of the device. Implementations have a public no-argument constructor; a device
 * creates one, installs it into itself and starts it, and stops and uninstalls it when the type
 * changes or the device is removed.
 */
public interface ServerDeviceController
{
	/**
	 * Type identifier, e.g. "generic".
	 */
	String getType();
	
	/**
	 * Human-readable name of the type.
	 */
	String getTypeName();
	
	/**
	 * The first call, which binds the controller to its device before start.
	 */
	void install(DeviceContext deviceContext) throws ContextException;
	
	void start();
	
	void stop();
	
	/**
	 * The last call, made after stop.
	 */
	void uninstall() throws ContextException;
}

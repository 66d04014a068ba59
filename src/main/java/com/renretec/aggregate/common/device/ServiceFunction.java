/*
 * Pairs a function definition with the code that runs it, so a service can publish and execute
 * device functions together.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * A function that a device service offers: its definition and the code that executes it on the
 * device.
 */
public interface ServiceFunction
{
	/**
	 * The definition whose input and output formats execute keeps to.
	 */
	FunctionDefinition getFunctionDefinition();
	
	/**
	 * Executes the function on the device with input of the definition's input format and returns
	 * output of its output format.
	 */
	DataTable execute(DataTable parameters) throws DeviceException;
}

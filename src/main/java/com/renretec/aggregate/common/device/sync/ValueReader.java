/*
 * Declares the read half of one synchronization side. Its signature mirrors ValueWriter.write:
 * both take the caller and request controllers and may fail with a ContextException or a
 * DeviceException.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;

/**
 * Reads the value of one device setting from one side of a synchronization (the device or the
 * server cache).
 */
public interface ValueReader
{
	DataTable read(CallerController caller, RequestController request) throws ContextException, DeviceException;
}

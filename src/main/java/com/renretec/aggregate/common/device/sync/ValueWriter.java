/*
 * Declares the write half of one synchronization side. The value is the same DataTable type that a
 * ValueReader returns, and the caller and request controllers are passed alongside it.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;

/**
 * Writes the value of one device setting to one side of a synchronization (the device or the
 * server cache).
 */
public interface ValueWriter
{
	void write(DataTable value, CallerController caller, RequestController request) throws ContextException, DeviceException;
}

package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Reacts to a new value of one access setting of a device (a variable of the "access" group),
 * after the value has been stored.
 */
public interface AccessSettingReinitializer
{
	/**
	 * Applies the new value. Returns true if the device should then be reconnected and fully
	 * resynchronized, false to skip that.
	 */
	boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException;
}

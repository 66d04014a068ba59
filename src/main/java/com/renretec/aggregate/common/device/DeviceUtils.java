/*
 * Holds the two field formats shared by every device-creation table, with validators attached once
 * in the static block. As a result, each such table checks names and descriptions the same way.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.validator.LimitsValidator;
import com.renretec.aggregate.common.datatable.validator.ValidatorHelper;

/**
 * Fields shared by the tables that create devices.
 */
public class DeviceUtils
{
	/**
	 * Name of the new device ("name", string), a valid context name.
	 */
	public static final FieldFormat<String> NAME_FIELD = FieldFormat.create("<name><S><D=" + Cres.get().getString("devDeviceName") + "><H=" + Cres.get().getString("devDeviceNameHelp") + ">");
	
	/**
	 * Description of the new device ("description", string, at most 100 characters).
	 */
	public static final FieldFormat<String> DESCRIPTION_FIELD = FieldFormat.create("<description><S><D=" + Cres.get().getString("devDeviceDesc") + "><H=" + Cres.get().getString("devDeviceDescHelp") + ">");
	
	static
	{
		// The syntax pattern alone accepts an empty name, so the length validator adds a lower
		// bound of 1 and an upper bound of 50.
		NAME_FIELD.addValidator(ValidatorHelper.NAME_SYNTAX_VALIDATOR);
		NAME_FIELD.addValidator(ValidatorHelper.NAME_LENGTH_VALIDATOR);
		
		// Limits of 0 to 100 characters, unlike the shared 1-to-200 description validator, so a
		// new device may have an empty description.
		DESCRIPTION_FIELD.addValidator(new LimitsValidator(0, 100));
		DESCRIPTION_FIELD.addValidator(ValidatorHelper.DESCRIPTION_SYNTAX_VALIDATOR);
	}
}

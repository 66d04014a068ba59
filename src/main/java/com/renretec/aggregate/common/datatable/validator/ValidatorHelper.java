/*
 * Shared validator instances that field formats attach; the same object can serve many fields.
 */
package com.renretec.aggregate.common.datatable.validator;

/**
 * Shared validators of common fields.
 */
public class ValidatorHelper
{
	/**
	 * Names are letters, digits and underscores.
	 */
	public static final FieldValidator NAME_SYNTAX_VALIDATOR = new RegexValidator("\\w*", null);
	
	/**
	 * Names from 1 to 50 characters long.
	 */
	public static final FieldValidator NAME_LENGTH_VALIDATOR = new LimitsValidator(1, 50);
	
	/**
	 * Descriptions may hold any text except control characters other than tab and line breaks.
	 */
	public static final FieldValidator DESCRIPTION_SYNTAX_VALIDATOR = new RegexValidator("[^\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]*", null);
	
	/**
	 * Descriptions from 1 to 200 characters long.
	 */
	public static final FieldValidator DESCRIPTION_LENGTH_VALIDATOR = new LimitsValidator(1, 200);
	
	/**
	 * A dotted IPv4 address, or nothing.
	 */
	public static final FieldValidator IP_ADDRESS_VALIDATOR = new RegexValidator("|((25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3})", null);
	
	/**
	 * Port 0 is rejected because the lower limit is 1.
	 */
	public static final FieldValidator PORT_VALIDATOR = new LimitsValidator(1, 65535);
	
	/**
	 * At least one: text must not be empty, numbers must be positive.
	 */
	public static final FieldValidator NON_ZERO_LENGTH_VALIDATOR = new LimitsValidator(1, Integer.MAX_VALUE);
}

/*
 * Checked failure raised by validators when a value or table breaks its format's rules.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when a value or a table breaks a rule of its format.
 */
public class ValidationException extends AggreGateException
{
	/**
	 * The message is the text shown for the broken rule.
	 */
	public ValidationException(String message)
	{
		super(message);
	}
}

package com.renretec.aggregate.common.datatable.validator;

/**
 * Rule that a non-null field value must follow.
 */
public interface FieldValidator
{
	/**
	 * Throws ValidationException if the value breaks the rule. Null values are not checked.
	 */
	void validate(Object value) throws ValidationException;
}

/*
 * Checks a value's text against a pattern compiled once, when the validator is made. An invalid
 * expression therefore fails at construction with PatternSyntaxException rather than on each
 * check.
 */
package com.renretec.aggregate.common.datatable.validator;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import com.renretec.aggregate.common.Cres;

/**
 * Requires the text form of a value to match a regular expression as a whole. The optional message
 * replaces the standard one when the value does not match. In format strings the validator is
 * written as "<R=regex^^message>".
 */
public class RegexValidator implements FieldValidator
{
	public static final String MESSAGE_SEPARATOR = "^^";
	
	private final String regex;
	private final String message;
	private final Pattern pattern;
	
	public RegexValidator(String regex, String message)
	{
		this.regex = regex;
		this.message = message;
		this.pattern = Pattern.compile(regex);
	}
	
	public String getRegex()
	{
		return regex;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	@Override
	public void validate(Object value) throws ValidationException
	{
		if (value == null)
		{
			return;
		}
		
		// matches requires the whole text to match, so "\d+" accepts "123" but not "12a".
		if (!pattern.matcher(value.toString()).matches())
		{
			throw new ValidationException(message != null ? message : MessageFormat.format(Cres.get().getString("dtInvalidSyntax"), value, regex));
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof RegexValidator))
		{
			return false;
		}
		RegexValidator other = (RegexValidator) obj;
		// Two validators are equal only when both the expression and the message match, with two
		// null messages counting as equal.
		return regex.equals(other.regex) && (message == null ? other.message == null : message.equals(other.message));
	}
	
	@Override
	public int hashCode()
	{
		// Hashing on the expression alone stays consistent with equals, because equal validators
		// always share it.
		return regex.hashCode();
	}
	
	@Override
	public String toString()
	{
		return "RegexValidator [" + regex + "]";
	}
}

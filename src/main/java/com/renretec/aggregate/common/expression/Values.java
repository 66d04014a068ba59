/*
 * Gives the typed behaviour behind the expression operators of Node: conversion to boolean and
 * number, arithmetic with integral or floating results, ordering, loose equality and
 * regular-expression matching. Each operator first normalises its operands through toNumber or
 * toBooleanOrNull. It then works on longs when both operands are integral, and on doubles
 * otherwise. Null mostly carries through: arithmetic and negation return null, toBoolean treats
 * null as false, and equality treats only two nulls as equal.
 */
package com.renretec.aggregate.common.expression;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.renretec.aggregate.common.util.Util;

/**
 * Conversions and operators of the expression language. Numbers keep an integral type while both
 * operands are integral (Integer while the result fits, Long otherwise); a division that does not
 * come out even gives a Double. Text joined with '+' to anything gives text.
 */
class Values
{
	static boolean toBoolean(Object value) throws EvaluationException
	{
		Boolean res = toBooleanOrNull(value);
		// Null counts as false. A value that cannot be converted still throws.
		return res != null && res;
	}
	
	/**
	 * Booleans as they are, numbers as non-zero, the texts "true" and "false" (in any case), null as
	 * null. Anything else throws.
	 */
	static Boolean toBooleanOrNull(Object value) throws EvaluationException
	{
		if (value == null || value instanceof Boolean)
		{
			return (Boolean) value;
		}
		
		if (value instanceof Number)
		{
			// Compared as doubles, so 0, 0L and 0.0 are false. NaN is true, because NaN != 0.
			return ((Number) value).doubleValue() != 0;
		}
		
		if (value instanceof String)
		{
			String s = ((String) value).trim();
			
			if ("true".equalsIgnoreCase(s))
			{
				return Boolean.TRUE;
			}
			
			if ("false".equalsIgnoreCase(s))
			{
				return Boolean.FALSE;
			}
		}
		
		throw new EvaluationException("Not a boolean value: " + value);
	}
	
	/**
	 * Number form of a value (see Util.convertToNumber), null for null. A value with no number form
	 * throws.
	 */
	static Number toNumber(Object value) throws EvaluationException
	{
		if (value == null)
		{
			return null;
		}
		
		// A non-null value that Util.convertToNumber cannot turn into a number becomes an
		// evaluation error instead of a null.
		Number res = Util.convertToNumber(value, false, true);
		
		if (res == null)
		{
			throw new EvaluationException("Not a number: " + value);
		}
		
		return res;
	}
	
	static int toInt(Object value) throws EvaluationException
	{
		Number n = toNumber(value);
		
		if (n == null)
		{
			throw new EvaluationException("Number expected instead of null");
		}
		
		// intValue truncates, so 2.9 gives 2, and a Long outside the int range wraps.
		return n.intValue();
	}
	
	private static boolean isFloating(Number n)
	{
		// BigDecimal counts as floating, so it is computed as a double.
		return n instanceof Double || n instanceof Float || n instanceof BigDecimal;
	}
	
	private static boolean isSmall(Number n)
	{
		return n instanceof Integer || n instanceof Short || n instanceof Byte;
	}
	
	private static Number integral(long value, Number first, Number second)
	{
		// An Integer is returned only when both operands are Integer, Short or Byte and the result
		// fits. Integer.MAX_VALUE + 1 gives Long 2147483648, and Long 2 + Integer 3 gives Long 5.
		// A null second is how negate passes a single operand.
		if (isSmall(first) && (second == null || isSmall(second)) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
		{
			return Integer.valueOf((int) value);
		}
		
		return Long.valueOf(value);
	}
	
	static Object add(Object first, Object second) throws EvaluationException
	{
		if (first instanceof String || second instanceof String)
		{
			// Text on either side means concatenation, and String.valueOf turns null into "null",
			// so "a" + null gives "anull".
			return String.valueOf(first) + String.valueOf(second);
		}
		
		return arithmetic('+', first, second);
	}
	
	/**
	 * Applies + - * / % to the number forms of the operands; a null operand gives null.
	 */
	static Object arithmetic(char operator, Object first, Object second) throws EvaluationException
	{
		Number x = toNumber(first);
		Number y = toNumber(second);
		
		// A null operand makes the result null instead of raising an error.
		if (x == null || y == null)
		{
			return null;
		}
		
		if (isFloating(x) || isFloating(y))
		{
			double a = x.doubleValue();
			double b = y.doubleValue();
			
			switch (operator)
			{
				case '+':
					return a + b;
				case '-':
					return a - b;
				case '*':
					return a * b;
				case '/':
					// Floating division by zero follows double rules: 1.0 / 0 gives Infinity, with
					// no exception.
					return a / b;
				default:
					return a % b;
			}
		}
		
		long a = x.longValue();
		long b = y.longValue();
		
		switch (operator)
		{
			case '+':
				return integral(a + b, x, y);
			case '-':
				return integral(a - b, x, y);
			case '*':
				return integral(a * b, x, y);
			case '/':
				if (b == 0)
				{
					throw new EvaluationException("Division by zero");
				}
				// A division that is not even gives a Double: 7 / 2 gives 3.5, while 6 / 2 gives
				// Integer 3.
				if (a % b != 0)
				{
					return (double) a / b;
				}
				return integral(a / b, x, y);
			default:
				if (b == 0)
				{
					throw new EvaluationException("Division by zero");
				}
				// The remainder takes the sign of the dividend, as in Java: -7 % 3 gives -1.
				return integral(a % b, x, y);
		}
	}
	
	static Object negate(Object value) throws EvaluationException
	{
		Number n = toNumber(value);
		
		if (n == null)
		{
			return null;
		}
		
		if (isFloating(n))
		{
			return -n.doubleValue();
		}
		
		// -(-2147483648) is 2147483648 as a long, which does not fit, so negating
		// Integer.MIN_VALUE gives a Long.
		return integral(-n.longValue(), n, null);
	}
	
	private static int compareNumbers(Number x, Number y)
	{
		if (!isFloating(x) && !isFloating(y))
		{
			// When both operands are integral they are compared as longs, so large Longs keep
			// their precision that doubles would lose.
			return Long.compare(x.longValue(), y.longValue());
		}
		
		return Double.compare(x.doubleValue(), y.doubleValue());
	}
	
	/**
	 * Orders two non-null values: numbers (and anything compared with a number) by value, dates by
	 * time, texts alphabetically, other comparable values of one class by their own order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object first, Object second) throws EvaluationException
	{
		if (first instanceof Number || second instanceof Number)
		{
			// If either side is a number, the other side is converted too. "10" < 9 compares 10
			// with 9 and is false, while "10" < "9" compares texts and is true. A non-numeric text
			// here throws.
			return compareNumbers(toNumber(first), toNumber(second));
		}
		
		if (first instanceof Date && second instanceof Date)
		{
			return ((Date) first).compareTo((Date) second);
		}
		
		// Requires the exact same class; mixed number classes were already handled above.
		if (first instanceof Comparable && first.getClass().equals(second.getClass()))
		{
			return ((Comparable) first).compareTo(second);
		}
		
		throw new EvaluationException("Cannot compare " + first + " with " + second);
	}
	
	/**
	 * Equality of the == operator: numbers by value (a text holding a number equals that number),
	 * booleans also to their text, anything else by equals.
	 */
	static boolean equal(Object first, Object second)
	{
		if (first == null || second == null)
		{
			// Only two nulls are equal.
			return first == second;
		}
		
		if (first instanceof Number && second instanceof Number)
		{
			return compareNumbers((Number) first, (Number) second) == 0;
		}
		
		if (first instanceof Number && second instanceof String || first instanceof String && second instanceof Number)
		{
			Number x = Util.convertToNumber(first, false, true);
			Number y = Util.convertToNumber(second, false, true);
			// Text that is not a number never equals a number, so "abc" == 1 is false with no
			// error, unlike compare, which throws.
			return x != null && y != null && compareNumbers(x, y) == 0;
		}
		
		if (first instanceof Boolean && second instanceof String || first instanceof String && second instanceof Boolean)
		{
			// Compared as trimmed text, ignoring case, so true == " TRUE " holds.
			return first.toString().trim().equalsIgnoreCase(second.toString().trim());
		}
		
		// Other mixes, such as a Date with a String, fall back to the first value's equals.
		return first.equals(second);
	}
	
	/**
	 * True if the whole text form of the value matches the regular expression.
	 */
	static boolean matches(Object value, Object regex) throws EvaluationException
	{
		if (value == null || regex == null)
		{
			// A null on either side never matches and raises no error.
			return false;
		}
		
		try
		{
			// The pattern is compiled on every call and must match the whole text: "abc" ~= "b" is
			// false, and "abc" ~= ".*b.*" is true.
			return Pattern.matches(regex.toString(), value.toString());
		}
		catch (PatternSyntaxException ex)
		{
			throw new EvaluationException("Illegal regular expression: " + regex, ex);
		}
	}
}

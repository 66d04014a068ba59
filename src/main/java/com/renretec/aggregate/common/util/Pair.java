/*
 * Immutable holder of two values of possibly different types, both set once in the constructor.
 */
package com.renretec.aggregate.common.util;

/**
 * Two values kept together.
 */
public class Pair<F, S>
{
	private final F first;
	private final S second;
	
	public Pair(F first, S second)
	{
		this.first = first;
		this.second = second;
	}
	
	public F getFirst()
	{
		return first;
	}
	
	public S getSecond()
	{
		return second;
	}
}
